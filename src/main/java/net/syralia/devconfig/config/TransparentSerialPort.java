/*
 * Holds the line settings of one serial port (speed, framing, parity, flow control and send
 * timing) and converts them to and from two byte layouts. writeFile and readFile use the
 * configuration-file layout: enabled flag, speed, data bits, stop bits, parity and flow control,
 * plus three two-byte timing and buffer fields when the version is 4 or higher. writeTransvals and
 * readTransvals use a shorter layout with a port number and a different field order, where a null
 * array stands for a disabled port. Parity and flow control are stored as small codes whose
 * positions in the object arrays must equal the bytes in the value maps.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import net.syralia.util.comm.DataBits;
import net.syralia.util.comm.FlowControl;
import net.syralia.util.comm.Parity;
import net.syralia.util.comm.StopBits;
import net.syralia.util.lang.ByteUtil;

public class TransparentSerialPort  {
  
  // Lengths and offsets present in all versions.
  private static final int ENABLED_INDEX			= 0;
  private static final int ENABLED_LENGTH			= 1;
  
  private static final int SPEED_INDEX				= 1;
  private static final int SPEED_LENGTH				= 4;
  
  private static final int DATABITS_INDEX			= 5;
  private static final int DATABITS_LENGTH			= 1;
  
  private static final int STOPBITS_INDEX			= 6;
  private static final int STOPBITS_LENGTH			= 1;
  
  private static final int PARITY_INDEX				= 7;
  private static final int PARITY_LENGTH			= 1;

  private static final int FLOWCONTROL_INDEX		= 8;
  private static final int FLOWCONTROL_LENGTH		= 1;
  
  // Version 4 lengths and offsets.
  private static final int SENDIDLEWAIT_LENGTH		= 2;
  /**
   * The version 4 fields follow flow control: send idle wait at offset 9, max send delay at 11 and
   * max buffer size at 13, which makes LENGTH 15.
   */
  private static final int SENDIDLEWAIT_INDEX		= FLOWCONTROL_INDEX + FLOWCONTROL_LENGTH;
  
  private static final int MAXSENDDELAY_LENGTH		= 2;
  private static final int MAXSENDDELAY_INDEX		= SENDIDLEWAIT_INDEX + SENDIDLEWAIT_LENGTH;
  
  private static final int MAXBUFSZ_LENGTH			= 2;
  private static final int MAXBUFSZ_INDEX			= MAXSENDDELAY_INDEX + MAXSENDDELAY_LENGTH;
  
  private static final int LENGTH					= MAXBUFSZ_INDEX + MAXBUFSZ_LENGTH;
  
  private static final int VERSION_4 				= 4;
  
  // Values to indicate the parity.
  private static final Parity[] PARITY_OBJECTS = { Parity.NONE, Parity.EVEN, Parity.ODD, Parity.MARK, Parity.SPACE };
  /**
   * Maps each Parity to the byte written for it. Each byte must equal that Parity's index in
   * PARITY_OBJECTS, because reading indexes the array with the stored byte; ODD, for example, is 2
   * in both directions.
   */
  private static final Map PARITY_VALUES = new HashMap();
  
  static {
    PARITY_VALUES.put(Parity.NONE, new Byte((byte)0));
    PARITY_VALUES.put(Parity.EVEN, new Byte((byte)1));
    PARITY_VALUES.put(Parity.ODD, new Byte((byte)2));
    PARITY_VALUES.put(Parity.MARK, new Byte((byte)3));
    PARITY_VALUES.put(Parity.SPACE, new Byte((byte)4));
  }
  
  // The values to indicate the type of flow control.
  private static final FlowControl[] FLOWCONTROL_OBJECTS = { FlowControl.NONE, FlowControl.SOFTWARE, FlowControl.HARDWARE };
  /**
   * Same pairing as for parity: each byte here must equal the index of its FlowControl in
   * FLOWCONTROL_OBJECTS, so HARDWARE is written as 2 and read back from index 2.
   */
  private static final Map FLOWCONTROL_VALUES = new HashMap();
  
  static {
    FLOWCONTROL_VALUES.put(FlowControl.NONE, new Byte((byte)0));
    FLOWCONTROL_VALUES.put(FlowControl.SOFTWARE, new Byte((byte)1));
    FLOWCONTROL_VALUES.put(FlowControl.HARDWARE, new Byte((byte)2));
  }
  
  /**
   * The defaults describe a disabled port at speed 9600 with 8 data bits, 1 stop bit, no parity
   * and no flow control. portNum changes only through setPortNum, since neither layout reads or
   * writes it.
   */
  private boolean enabled = false;
  private int portNum;
  private int speed = 9600;
  private DataBits dataBits = DataBits.DB8;
  private StopBits stopBits = StopBits.SB1;
  private Parity parity = Parity.NONE;
  private FlowControl flowControl = FlowControl.NONE;
  private int	sendIdleWait				= 20;
  private int	maxSendDelay				= 200;
  private int	maxBufferSize				= 0;

  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean isEnabled() { return enabled; }
  
  public void setPortNum(int portNum) { this.portNum = portNum; }
  public int getPortNum() { return portNum; }
  
  public void setSpeed(int speed) { this.speed = speed; }
  public int getSpeed() { return speed; }
  
  public void setDataBits(DataBits dataBits) { this.dataBits = dataBits; }
  public DataBits getDataBits() { return dataBits; }
  
  public void setStopBits(StopBits stopBits) { this.stopBits = stopBits; }
  public StopBits getStopBits() { return stopBits; }
  
  public void setParity(Parity parity) { this.parity = parity; }
  public Parity getParity() { return parity; }
  
  public void setFlowControl(FlowControl flowControl) { this.flowControl = flowControl; }
  public FlowControl getFlowControl() { return flowControl; }
  
  public void setSendIdleWait (int idle) { sendIdleWait = idle; }
      
  public int getSendIdleWait () {return sendIdleWait;}
      
  public void setMaxSendDelay (int delay) { maxSendDelay = delay; }
      
  public int getMaxSendDelay () {return maxSendDelay;}
      
  public void setMaxBufferSize (int size) { maxBufferSize = size; }
      
  public int getMaxBufferSize () {return maxBufferSize;}
    
  /**
   * Writes the fields in the same order as the *_INDEX constants so that readFile can find them at
   * fixed offsets. The result is 9 bytes below version 4 and 15 bytes from version 4 on.
   */
  byte[] writeFile(int version) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    
    // Write enabled - 1 byte.
    Util.writeBoolean(out, enabled);
    
    // Write speed - 4 bytes.
    ByteUtil.writeMultiByte(out, SPEED_LENGTH, speed);
    
    // Write data bits - 1 byte.
    out.write(dataBits.intValue());
    
    // Write stop bits - 1 byte.
    out.write(stopBits.intValue());
    
    // Write parity  1 byte.
    out.write(((Byte)PARITY_VALUES.get(parity)).byteValue());
    
    // Write flow control  - 1 byte.
    out.write(((Byte)FLOWCONTROL_VALUES.get(flowControl)).byteValue());
    
    // 		Version 4 additions
    if (version >= VERSION_4)
    {
        ByteUtil.writeMultiByte(out, SENDIDLEWAIT_LENGTH, sendIdleWait);
        ByteUtil.writeMultiByte(out, MAXSENDDELAY_LENGTH, maxSendDelay);
        ByteUtil.writeMultiByte(out, MAXBUFSZ_LENGTH, maxBufferSize);
    }
    
    return out.toByteArray();
  }

  /**
   * Reads at fixed offsets, so data needs at least 9 bytes, or 15 when the version is 4 or higher,
   * or an ArrayIndexOutOfBoundsException is thrown. The parity and flow-control bytes index the
   * object arrays directly, so a parity byte outside 0 to 4 or a flow-control byte outside 0 to 2
   * throws the same exception. Below version 4 the three timing fields keep their current values.
   */
  void readFile(int version, byte[] data) throws Exception {
    
    // Any byte other than 0 or 1 throws ProtocolException.
    enabled = Util.getBoolean(data, ENABLED_INDEX);
    
    // Speed, 4 bytes.
    speed = ByteUtil.getMultiByte(data, SPEED_INDEX, SPEED_LENGTH);
    
    // DataBits, 1 byte
    dataBits = new DataBits(data[DATABITS_INDEX]);
    
    // Stop bits, 1 byte 
    stopBits = new StopBits(data[STOPBITS_INDEX]);
    
    // Parity, 1 byte.
    parity = PARITY_OBJECTS[data[PARITY_INDEX]];
    
    // Flow control, 1 byte.
    flowControl = FLOWCONTROL_OBJECTS[data[FLOWCONTROL_INDEX]];
    
    if (version >= VERSION_4)
    {
        sendIdleWait = ByteUtil.getMultiByte(data, SENDIDLEWAIT_INDEX, SENDIDLEWAIT_LENGTH);
        maxSendDelay = ByteUtil.getMultiByte(data, MAXSENDDELAY_INDEX, MAXSENDDELAY_LENGTH);
        maxBufferSize = ByteUtil.getMultiByte(data, MAXBUFSZ_INDEX, MAXBUFSZ_LENGTH);
    }
  }
  
  // Port number 		2 bytes
  private static final int TRANS_PORT_INDEX             = 0;
  private static final int TRANS_PORT_LENGTH            = 2;
  
  // Baud rate   		4 bytes
  private static final int TRANS_BAUD_INDEX             = TRANS_PORT_INDEX      + TRANS_PORT_LENGTH;
  private static final int TRANS_BAUD_LENGTH            = 4;

  // Parity         	1 bytes
  private static final int TRANS_PARITY_INDEX       	= TRANS_BAUD_INDEX      + TRANS_BAUD_LENGTH;	
  private static final int TRANS_PARITY_LENGTH      	= 1;
  
  // Data bits    	1 bytes
  private static final int TRANS_DATABITS_INDEX       	= TRANS_PARITY_INDEX    + TRANS_PARITY_LENGTH;
  private static final int TRANS_DATABITS_LENGTH      	= 1;
  
  // Stop bits   		1 byte
  private static final int TRANS_STOPBITS_INDEX       	= TRANS_DATABITS_INDEX  + TRANS_DATABITS_LENGTH;
  private static final int TRANS_STOPBITS_LENGTH      	= 1;
  
  /**
   * The transparent values total 9 bytes: port at 0–1, baud at 2–5, parity at 6, data bits at 7
   * and stop bits at 8. Parity comes before data bits here, unlike the file layout.
   */
  private static final int TRANS_TRANS_SIZE      		= TRANS_STOPBITS_INDEX  + TRANS_STOPBITS_LENGTH;
      
  /**
   * Returns null for a disabled port, which readTransvals turns back into enabled false. No flow
   * control or timing fields are written.
   */
  byte[] writeTransvals() throws Exception {
      if (!enabled)
          return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    
    // Write port number - 2 bytes.
    // The port number is always written as 0.
    ByteUtil.writeMultiByte(out, TRANS_PORT_LENGTH, 0);
    
    // Write speed - 4 bytes.
    ByteUtil.writeMultiByte(out, TRANS_BAUD_LENGTH, speed);
    
    // Write parity  1 byte.
    out.write(((Byte)PARITY_VALUES.get(parity)).byteValue());
    
    // Write data bits - 1 byte.
    out.write(dataBits.intValue());
    
    // Write stop bits - 1 byte.
    out.write(stopBits.intValue());
    
    return out.toByteArray();
  }

  /**
   * Reverses writeTransvals. A null array means disabled and leaves every other field as it was.
   * Otherwise the port-number bytes are skipped, so portNum does not change, and the timing fields
   * also keep their values.
   */
  void readTransvals(byte[] data) throws Exception {
      if (data == null)
          enabled = false;
      else
      {
	enabled = true;
    
    // Baud rate, 4 bytes.
    speed = ByteUtil.getMultiByte(data, TRANS_BAUD_INDEX, TRANS_BAUD_LENGTH);
    
    // Parity, 1 byte.
    parity = PARITY_OBJECTS[data[TRANS_PARITY_INDEX]];
    
    // DataBits, 1 byte
    dataBits = new DataBits(data[TRANS_DATABITS_INDEX]);
    
    // Stop bits, 1 byte 
    stopBits = new StopBits(data[TRANS_STOPBITS_INDEX]);
    
    // Flow control is not part of the transparent values.
    flowControl = FlowControl.NONE;
      }
  }
  
  /**
   * Lists the settings one per line. Flow control and the port number are not included.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Enabled: ");
    sb.append(enabled);
    sb.append("\nSpeed: ");
    sb.append(speed);
    sb.append("\nData bits: ");
    sb.append(dataBits);
    sb.append("\nStop bits: ");
    sb.append(stopBits);
    sb.append("\nParity: ");
    sb.append(parity);
    sb.append("\nSend Idle Wait: ");
    sb.append(sendIdleWait);
    sb.append("\nMax Send Delay: ");
    sb.append(maxSendDelay);
    sb.append("\nMax Buffer Size: ");
    sb.append(maxBufferSize);
    return sb.toString();
  }
  
  /**
   * Compares every setting except portNum, so two ports that differ only in number are equal.
   */
  public boolean equals(Object o) {
    
    if (!(o instanceof TransparentSerialPort)) return false;
    
    TransparentSerialPort comparedTo = (TransparentSerialPort)o;
    
    if (enabled != comparedTo.enabled) return false;
    if (speed != comparedTo.speed) return false;
    if (!dataBits.equals(comparedTo.dataBits)) return false;
    if (!stopBits.equals(comparedTo.stopBits)) return false;
    if (!parity.equals(comparedTo.parity)) return false;
    if (!flowControl.equals(comparedTo.flowControl)) return false;
      if (sendIdleWait != comparedTo.sendIdleWait) return false;
      if (maxSendDelay != comparedTo.maxSendDelay) return false;
      if (maxBufferSize != comparedTo.maxBufferSize) return false;
      return true;
  }

}
