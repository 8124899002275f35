package net.syralia.devconfig.config;

import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

import net.syralia.util.lang.ByteUtil;

/**
 * One fixed-size record of SIZE (40) bytes in an array file. Its four string fields are stored as
 * 4-byte offsets into a separate data file. The layout by offset is: name pointer 0, pname pointer
 * 4, Imask 8, Iaddr 12, Eaddr 16 to 21, flags 22, pad 23, lprotoc 24, dprotoc 28, adapter 32,
 * params pointer 36. write() emits the fields in exactly this order, so the offsets and the write
 * order must change together.
 */
class NetDataElement {
  public static final String LOCALHOST_NAME = "loc";
          
  private static final int POINTER_SIZE = 4;  // 32-bit
  
  private static final int MAX_NAME_LENGTH = 4;
  private static final int MAX_PNAME_LENGTH = 4;
  private static final int MAX_PARAMS_LENGTH = 51;
  
  /** Length of the Iaddr and Imask of a NetDataElement */
  public static final int I_LEN = 4;
  /** Length of the Eaddr of a NetDataElement */
  private static final int E_LEN = 6;

  /* The offsets of different fields in the NetDataElement */
  private static final int NAME_OFFSET = 0;
  private static final int PNAME_OFFSET = 4;
  private static final int IMASK_OFFSET = 8;
  private static final int IADDR_OFFSET = 12;
  private static final int EADDR_OFFSET = 16;
  private static final int FLAGS_OFFSET = 22;
  private static final int FLAGPAD_OFFSET = 23;
  private static final int LPROTOC_OFFSET = 24;
  private static final int DPROTOC_OFFSET = 28;
  private static final int ADAPTER_OFFSET = 32;
  private static final int PARAMS_OFFSET = 36;

  /**
   * Must equal PARAMS_OFFSET + POINTER_SIZE (36 + 4). The bytes write() emits per element add up
   * to it: 4+4+4+4+6+1+1+4+4+4+4 = 40.
   */
  public static final int SIZE = 40;
  
  /* The flags for the NetDataElement */
  private static final byte NOTUSED = (byte)(1 << 0);
  private static final byte BOOTSERVER = (byte)(1 << 1);
  private static final byte TIMESERVER = (byte)(1 << 2);
  private static final byte ROUTER = (byte)(1 << 3);
  private static final byte LOCALHOST = (byte)(1 << 4);
  private static final byte NODE = (byte)(1 << 5);
  private static final byte DIAL = (byte)(1 << 6);
  /**
   * As a byte, bit 7 is negative (-128). The flag decoding still handles it correctly.
   */
  private static final byte DNSVER = (byte)(1 << 7);

  /**
   * These shared arrays seed new elements. This class never hands them out or writes into them:
   * getters return copies and setters swap in a fresh array.
   */
  public static final byte[] EMPTY_IADDR = new byte[I_LEN];
  public static final byte[] EMPTY_IMASK = new byte[I_LEN];
  public static final byte[] EMPTY_EADDR = new byte[E_LEN];
  
  // Constants for Lprotoc
  public static final int LPROTOC_NONE = 0;
  public static final int LPROTOC_ETHERNET = 1;
  public static final int LPROTOC_PPP = 2;
  public static final int LPROTOC_WIRELESS = 3;
  /**
   * The setter range checks are bounded by this maximum, so adding a protocol constant means
   * moving it too.
   */
  private static final int MAX_LPROTOC = LPROTOC_WIRELESS;

  // Constants for Dprotoc
  public static final int DPROTOC_NONE = 0;
  public static final int DPROTOC_AMD961 = 1;
  public static final int DPROTOC_AM186 = 2;
  public static final int DPROTOC_PICOMAC = 3;
  public static final int DPROTOC_WIRELESS = 4;

  private static final int MAX_DPROTOC = DPROTOC_WIRELESS;

  // Constants for Adapter
  public static final int ADAPTER_NONE = 0;
  /**
   * With MAX_ADAPTER equal to ADAPTER_NONE, setAdapter accepts only 0.
   */
  private static final int MAX_ADAPTER = ADAPTER_NONE;

  private String name;          // zero terminated up to 4 bytes
  private String pname;          // zero terminated up to 4 bytes
  private byte Imask[];         // length is 4 bytes
  private byte Iaddr[];         // length is 4 bytes
  private byte Eaddr[];         // length is 6 bytes
  private boolean notUsed;      // boolean
  private boolean bootServer;   // boolean
  private boolean timeServer;   // boolean
  private boolean router;       // boolean
  private boolean localhost;    // boolean
  private boolean node;         // boolean
  private boolean dial;         // boolean
  private boolean dnsVer;       // boolean
  private int lprotoc;          // [none/Ethernet/PPP/Wireless]
  private int dprotoc;          // [none/AMD961/AM186/PicoMac/Wireless]
  private int adapter;          // [none]
  private String params;        // zero terminated up to 51 chars
  
  /** Creates new NetDataElement with variables missing */
  public NetDataElement() {
    // name and pname stay null, so write() refuses this element until both are set.
    Iaddr = EMPTY_IADDR;
    Imask = EMPTY_IMASK;
    Eaddr = EMPTY_EADDR;
    notUsed = false;
    bootServer = false;
    timeServer = false;
    router = false;
    localhost = false;
    node = false;
    dial = false;
    dnsVer = false;
    lprotoc = LPROTOC_NONE;
    dprotoc = DPROTOC_NONE;
    adapter = ADAPTER_NONE;
    // An empty params writes an empty string and makes getParam return null for every tag.
    params = new String();
  }

  /** Creates new NetDataElement by decoding it
    * @param arrayByte byte array containing NetDataElement to decode
    * @param dataByte byte array containing strings
    * @throws Exception Exception if processing fails
    */
  public NetDataElement(byte[] arrayByte, byte[] dataByte) throws Exception {
    createNetDataElement(arrayByte, 0, dataByte);
  }
  
  /**
   * offset is where this record starts in arrayByte. String pointers are relative to the start of
   * dataByte, not to offset.
   */
  public NetDataElement(byte[] arrayByte, int offset, byte[] dataByte) throws Exception {
    createNetDataElement(arrayByte, offset, dataByte);
  }

  /** Decodes a NetDataElement */
  private void createNetDataElement(byte[] arrayByte, int offset, byte[] dataByte) 
    throws Exception {

    int flags, pointer;
    
    // zero terminated up to 4 bytes
    pointer = ByteUtil.getMultiByteL(arrayByte, offset + NAME_OFFSET, POINTER_SIZE);  
    // The 4-byte value is an offset into dataByte where the string starts. Length limits are
    // checked in characters only after the string is read, and a failure aborts the whole decode.
    name = ByteUtil.getString(dataByte, pointer);
    if (name.length() > MAX_NAME_LENGTH)
      throw new Exception("Length of name exceeds MAX_NAME_LENGTH! (" +
        name.length() + " > " + MAX_NAME_LENGTH + ")");
        
    // zero terminated up to 4 bytes
    pointer = ByteUtil.getMultiByteL(arrayByte, offset + PNAME_OFFSET, POINTER_SIZE);
    pname = ByteUtil.getString(dataByte, pointer);
    if (pname.length() > MAX_PNAME_LENGTH)
      throw new Exception("Length of pname exceeds MAX_PNAME_LENGTH! (" +
        pname.length() + " > " + MAX_PNAME_LENGTH + ")");
    
    // Length of Imask is I_LEN bytes
    Imask = new byte[I_LEN];
    System.arraycopy(arrayByte, offset + IMASK_OFFSET, Imask, 0, I_LEN);

    // Length of Iaddr is I_LEN bytes 
    Iaddr = new byte[I_LEN];
    System.arraycopy(arrayByte, offset + IADDR_OFFSET, Iaddr, 0, I_LEN);

    // Length of Eaddr is E_LEN bytes 
    Eaddr = new byte[E_LEN];
    System.arraycopy(arrayByte, offset + EADDR_OFFSET, Eaddr, 0, E_LEN);

    // The byte is sign-extended to int, and so is each flag constant in the &, so bit 7 still
    // tests correctly. Example: flag byte 0x82 gives flags = -126, which makes bootServer (bit 1) and
    // dnsVer (bit 7) true and every other flag false.
    flags = arrayByte[offset + FLAGS_OFFSET];
    notUsed = (flags & NOTUSED) != 0;
    bootServer = (flags & BOOTSERVER) != 0;
    timeServer = (flags & TIMESERVER) != 0;
    router = (flags & ROUTER) != 0;
    localhost = (flags & LOCALHOST) != 0;
    node = (flags & NODE) != 0;
    dial = (flags & DIAL) != 0;
    dnsVer = (flags & DNSVER) != 0;
    
    // lprotoc, dprotoc and adapter are kept as read, with none of the setters' range checks.
    lprotoc = ByteUtil.getMultiByteL(arrayByte, offset + LPROTOC_OFFSET, POINTER_SIZE);

    dprotoc = ByteUtil.getMultiByteL(arrayByte, offset + DPROTOC_OFFSET, POINTER_SIZE);

    adapter = ByteUtil.getMultiByteL(arrayByte, offset + ADAPTER_OFFSET, POINTER_SIZE);
        
    // up to 51 characters
    pointer = ByteUtil.getMultiByteL(arrayByte, offset + PARAMS_OFFSET, POINTER_SIZE);  
    params = ByteUtil.getString(dataByte, pointer);
    if (params.length() > MAX_PARAMS_LENGTH)
      throw new Exception("Length of params exceeds MAX_PARAMS_LENGTH! (" +
        params.length() + " > " + MAX_PARAMS_LENGTH + ")");
  }
  
  /** Sets the NetDataElement's Name. 
    * @param name NetDataElement's Name
    * @throws IllegalArgumentException If input variable exceeds MAX_NAME_LENGTH.
    */
  public void setName(String name) throws IllegalArgumentException {
    // Length is counted in chars, the same rule the decoder applies. A null argument throws
    // NullPointerException here.
    if (name.length() > MAX_NAME_LENGTH) {
      String msg = "NetDataElement name \"" + name + "\" exceeds " +
                   "MAX_NAME_LENGTH characters " + 
                   "(" + name.length() + " > " + MAX_NAME_LENGTH + ").";
      throw new IllegalArgumentException(msg);
    }
    this.name = name;
  }
  
  /** Returns the NetDataElement's Name
    * @return the NetDataElement's Name
    */
  public String getName() {
    return name;
  }

  /** Sets the NetDataElement's PName
    * @param pname NetDataElement's PName
    * @throws IllegalArgumentException If input variable exceeds MAX_PNAME_LENGTH.
    */
  public void setPname(String pname) throws IllegalArgumentException {
    if (pname.length() > MAX_PNAME_LENGTH) {
      
      String msg = "NetDataElement pname \"" + pname + "\" exceeds " +
                   "MAX_PNAME_LENGTH characters " + 
                   "(" + pname.length() + " > " + MAX_PNAME_LENGTH + ").";
      throw new IllegalArgumentException(msg);
    }
    this.pname = pname;
  }
  
  /** Returns the NetDataElement's PName
    * @return the NetDataElement's Pname
    */
  public String getPname() {
    return pname;
  }

  /** Sets the NetDataElement's Imask
    * @param mask NetDataElement's Imask as byte array
    * @throws IllegalArgumentException If input variable's length doesn't equal I_LEN.
    */
  public void setImask(byte[] mask) throws IllegalArgumentException {
    // The array is copied, so later changes to the caller's array do not reach this element.
    if (mask.length != I_LEN) {
      String msg = "NetDataElement Imask is incorrect length " + 
                   "(is " + mask.length + ", should be " + I_LEN + ").";
      throw new IllegalArgumentException(msg);
    }
    Imask = new byte[I_LEN];
    System.arraycopy(mask, 0, Imask, 0, I_LEN);
  }
  
  /** Returns the NetDataElement's Imask
    * @return the NetDataElement's Imask as a byte array.
    * Return value is null if value unset.
    */
  public byte[] getImask() {
    if (Imask == null)
      return null;
    else {
      // Returns a copy so callers cannot change the stored bytes.
      byte[] copy = new byte[I_LEN];
      System.arraycopy(Imask, 0, copy, 0, I_LEN);
      return copy;
    }
  }
  
  /** Sets the NetDataElement's Iaddr
    * @param addr NetDataElement's Iaddr as byte array
    * @throws IllegalArgumentException If input variable's length doesn't equal I_LEN.
    */
  public void setIaddr(byte[] addr) throws IllegalArgumentException {
    if (addr.length != I_LEN) {
      String msg = "NetDataElement Iaddr is incorrect length " + 
                   "(is " + addr.length + ", should be " + I_LEN + ").";
      throw new IllegalArgumentException(msg);
    }
    Iaddr = new byte[I_LEN];
    System.arraycopy(addr, 0, Iaddr, 0, I_LEN);
  }
  
  /** Returns the NetDataElement's Iaddr.
    * @return the NetDataElement's Iaddr as a byte array.
    * Return value is null if value unset.
    */
  public byte[] getIaddr() {
    if (Iaddr == null)
      return null;
    else {
      byte[] copy = new byte[I_LEN];
      System.arraycopy(Iaddr, 0, copy, 0, I_LEN);
      return copy;
    }
  }
  
  /** Sets the NetDataElement's Eaddr
    * @param addr NetDataElement's Eaddr as a byte array
    * @throws IllegalArgumentException If input variable's length doesn't equal E_LEN.
    */
  public void setEaddr(byte[] addr) throws IllegalArgumentException {
    if (addr.length != E_LEN) {
      String msg = "NetDataElement Eaddr is incorrect length " + 
                   "(is " + addr.length + ", should be " + E_LEN + ").";
      throw new IllegalArgumentException(msg);
    }
    Eaddr = new byte[E_LEN];
    System.arraycopy(addr, 0, Eaddr, 0, E_LEN);
  }
  
  /** Returns the NetDataElement's Eaddr.
    * @return the NetDataElement's Eaddr as a byte array.
    * Return value is null if value unset.
    */
  public byte[] getEaddr() {
    if (Eaddr == null)
      return null;
    else {
      byte[] copy = new byte[E_LEN];
      System.arraycopy(Eaddr, 0, copy, 0, E_LEN);
      return copy;
    }
  }

  /** Sets the NetDataElement's NotUsed.
    * @param notUsed NetDataElement's NotUsed
    */
  public void setNotUsed(boolean notUsed) {
    this.notUsed = notUsed;
  }
  
  /** Returns the NetDataElement's NotUsed.
    * @return the NetDataElement's NotUsed
    */
  public boolean getNotUsed() {
    return notUsed;
  }
  
  /** Sets the NetDataElement's BootServer
    * @param bootServer Sets the NetDataElement's BootServer
    */
  public void setBootServer(boolean bootServer) {
    this.bootServer = bootServer;
  }
  
  /** Returns the NetDataElement's BootServer
    * @return the NetDataElement's BootServer
    */
  public boolean getBootServer() {
    return bootServer;
  }

  /** Sets the NetDataElement's TimeServer
    * @param timeServer Sets the NetDataElement's TimeServer
    */
  public void setTimeServer(boolean timeServer) {
    this.timeServer = timeServer;
  }
  
  /** Returns the NetDataElement's TimeServer
    * @return the NetDataElement's TimeServer
    */
  public boolean getTimeServer() {
    return timeServer;
  }
  
  /** Sets the NetDataElement's Router
    * @param router Sets the NetDataElement's Router
    */
  public void setRouter(boolean router) {
    this.router = router;
  }

  /** Returns the NetDataElement's Router
    * @return the NetDataElement's Router
    */
  public boolean getRouter() {
    return router;
  }
  
  /** Sets the NetDataElement's Localhost
    * @param localhost Sets the NetDataElement's Localhost
    */
  public void setLocalhost(boolean localhost) {
    this.localhost = localhost;
  }

  /** Returns the NetDataElement's Localhost
    * @return the NetDataElement's Localhost
    */
  public boolean getLocalhost() {
    return localhost;
  }

  /** Sets the NetDataElement's Node
    * @param node Sets the NetDataElement's Node
    */
  public void setNode(boolean node) {
    this.node = node;
  }

  /** Returns the NetDataElement's Node
    * @return the NetDataElement's Node
    */
  public boolean getNode() {
    return node;
  }

  /** Sets the NetDataElement's Dial
    * @param dial Sets the NetDataElement's Dial
    */
  public void setDial(boolean dial) {
    this.dial = dial;
  }

  /** Returns the NetDataElement's Dial
    * @return the NetDataElement's Dial
    */
  public boolean getDial() {
    return dial;
  }

  /** Sets the NetDataElement's DNSVer
    * @param dnsVer Sets the NetDataElement's DNSVer
    */
  public void setDnsVer(boolean dnsVer) {
    this.dnsVer = dnsVer;
  }

  /** Returns the NetDataElement's DNSVer
    * @return the NetDataElement's DNSVer
    */
  public boolean getDnsVer() {
    return dnsVer;
  }

  /** Sets the NetDataElement's Lprotoc
    * @param lprotoc Sets the NetDataElement's Lprotoc
    * @throws IllegalArgumentException If lprotoc out of range
    */
  public void setLprotoc(int lprotoc) throws IllegalArgumentException {
    // Accepts LPROTOC_NONE through MAX_LPROTOC inclusive, i.e. 0 to 3.
    if (lprotoc < LPROTOC_NONE || lprotoc > MAX_LPROTOC)
      throw new IllegalArgumentException("NetDataElement lprotoc is invalid.");
      
    this.lprotoc = lprotoc;
  }

  /** Returns the NetDataElement's Lprotoc
    * @return the NetDataElement's Lprotoc
    */
  public int getLprotoc() {
    return lprotoc;
  }

  /** Sets the NetDataElement's Dprotoc
    * @param dprotoc Sets the NetDataElement's Dprotoc
    * @throws IllegalArgumentException If dprotoc out of range
    */
  public void setDprotoc(int dprotoc) throws IllegalArgumentException {
    // Accepts DPROTOC_NONE through MAX_DPROTOC inclusive, i.e. 0 to 4.
    if (dprotoc < DPROTOC_NONE || dprotoc > MAX_DPROTOC)
      throw new IllegalArgumentException("NetDataElement dprotoc is invalid.");
    this.dprotoc = dprotoc;
  }

  /** Returns the NetDataElement's Dprotoc
    * @return the NetDataElement's Dprotoc
    */
  public int getDprotoc() {
    return dprotoc;
  }

  /** Sets the NetDataElement's Adapter
    * @param adapter Sets the NetDataElement's Adapter
    * @throws Exception If adapter out of range
    */
  public void setAdapter(int adapter) throws Exception {
    // Throws a checked Exception, unlike the other range setters.
    if (adapter < ADAPTER_NONE || adapter > MAX_ADAPTER)
      throw new Exception("NetDataElement adapter is invalid.");
    this.adapter = adapter;
  }
  
  /** Returns the NetDataElement's Adapter
    * @return the NetDataElement's Adapter
    */
  public int getAdapter() {
    return adapter;
  }

  /** Sets the NetDataElement's Params
    * @param params Sets the NetDataElement's Params
    * @throws IllegalArgumentException If input variable exceeds MAX_PARAMS_LENGTH.
    */
  public void setParams(String params) throws IllegalArgumentException {
    if (params.length() > MAX_PARAMS_LENGTH) {
      String msg = "NetDataElement params \"" + params + "\" exceeds " +
                   "MAX_PARAMS_LENGTH characters " + 
                   "(" + params.length() + " > " + MAX_PARAMS_LENGTH + ").";
      throw new IllegalArgumentException(msg);
    }
    this.params = params;
  }
  
  /** Returns the NetDataElement's Params
    * @return the NetDataElement's Params
    */
  public String getParams() {
    return params;
  }

  /** Returns a sub-parameter of the NetDataElement's Params.
    * This is a convenience function to obtain the value of a sub-parameter of this 
    * NetDataElement Params string.  Sub-parameters are of the form <tag>=<value>,
    * and the value substring is returned.  If <tag> appears more than once, the 
    * first found is returned.  The returned string is null if <tag> is not found.
    * @param tag the tag of the desired sub-parameter
    * @return the value of the sub-parameter, or null if <tag> not found
    */
  public String getParam(String tag) {
    // Tokens are split on whitespace only, the StringTokenizer default. Tokens without '=' are
    // skipped. The tag is everything before the first '=', so for tag "mode", "mode=a=b" gives
    // "a=b" and "mode=" gives "". The match is case-sensitive.
    StringTokenizer st = new StringTokenizer(params);
    String token, key;
    int eq;
    
    while (st.hasMoreTokens()) {
      token = st.nextToken();
      if ((eq = token.indexOf('=')) != -1) {
        key = token.substring(0, eq);
        if (tag.equals(key))
          return token.substring(eq+1, token.length());
      }
    }
    return null;
  }

  /** Writes NetDataElement to given ByteArrayOutputStreams
    * @param arrayStream ByteArrayOutputStream containing the array and non-string data 
    * @param dataStream ByteArrayOutput containing the strings and string data
    * @throws Exception If Exception is thrown
    */
  public void write(ByteArrayOutputStream arrayStream, ByteArrayOutputStream dataStream) 
    throws Exception {
    
    // Checked before any byte is written, so an element that fails leaves both streams unchanged.
    checkVariables();
    // Each pointer is the data stream's size just before its string is written, which is the
    // string's start offset that the decoder later passes to ByteUtil.getString. The pointer must
    // be written before the string, or it would point past it. If dataStream starts empty, the
    // name pointer is 0.
    ByteUtil.writeMultiByteL(arrayStream, POINTER_SIZE, dataStream.size());
    ByteUtil.writeString(dataStream, name);
    ByteUtil.writeMultiByteL(arrayStream, POINTER_SIZE, dataStream.size());
    ByteUtil.writeString(dataStream, pname);
    
    arrayStream.write(Imask, 0, I_LEN);

    arrayStream.write(Iaddr, 0, I_LEN);

    arrayStream.write(Eaddr, 0, E_LEN);
    
    // Compound |= narrows the result back to byte. write(int) emits only the low 8 bits, so
    // DNSVER's -128 goes out as 0x80.
    byte flags = 0;
    if (notUsed) flags |= NOTUSED;
    if (bootServer) flags |= BOOTSERVER;
    if (timeServer) flags |= TIMESERVER;
    if (router) flags |= ROUTER;
    if (localhost) flags |= LOCALHOST;
    if (node) flags |= NODE;
    if (dial) flags |= DIAL;
    if (dnsVer) flags |= DNSVER;
    arrayStream.write(flags);
    
    // Pad byte at FLAGPAD_OFFSET, which keeps lprotoc at offset 24.
    arrayStream.write(0);
    
    ByteUtil.writeMultiByteL(arrayStream, POINTER_SIZE, lprotoc);
    ByteUtil.writeMultiByteL(arrayStream, POINTER_SIZE, dprotoc);
    ByteUtil.writeMultiByteL(arrayStream, POINTER_SIZE, adapter);
    // params is written to the data stream last for this element, after name and pname.
    ByteUtil.writeMultiByteL(arrayStream, POINTER_SIZE, dataStream.size());
    ByteUtil.writeString(dataStream, params);
  }
  
  /** Verifies that the required NetDataElement values have been set.  It throws an 
    * Exception if they haven't.
    * @throws Exception Exception if Exception thrown
    */
  private void checkVariables() throws Exception {
    // Only name, pname and Iaddr are checked. Every other field gets a value at construction.
    if (name == null)
      throw new Exception("NetDataElement name is missing.");
    
    if (pname == null)
      throw new Exception("NetDataElement pname is missing.");

    if (Iaddr == null)
      throw new Exception("NetDataElement Iaddr is missing.");
  }
}
