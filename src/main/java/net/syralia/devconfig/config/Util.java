package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.IPAddress;

/** 
 * Some utilities to be used for devconfig files. 
 */
class Util {
	
  // This is an all zeros IPAddress, and indicates no IP address.
  private static final IPAddress ALL_ZEROS_IP_ADDRESS = new IPAddress("0.0.0.0");
  
  /**
   * Only static helpers, so no instances.
   */
  private Util() {
    
  }

  /** 
   * The maximum length of a string to be stored with a one byte length 
   * field.
   */
  public static final int MAX_ONE_BYTE_STRING_LENGTH = 255;

  /** The length of a boolean field inside the configuration file system. */
  public static final int BOOLEAN_LENGTH = 1;

  /** 
   * Encodes s as a length field of the given number of bytes followed by
   * the bytes of the string.
   */
  public static byte[] putString(final int length, final String s) {  
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      writeString(out, length, s);
      return out.toByteArray();
    } catch (IOException e) {
      // Should never happen with this writer.
      throw new Error();
    }
  }

  /**
   * A null string is written as a zero length field with no bytes, so readString returns an empty
   * string for it, not null.
   */
  public static void writeString(final OutputStream out, final int lengthField, final String s) 
  throws IOException {
    
    if (lengthField < 1 || lengthField > 4) {
      throw new IllegalArgumentException("Length must be between 1 and 4 inclusive.");
    }
    
    if (s == null) {
      out.write(new byte[lengthField]);
    }
    else {
      byte[] bytes = s.getBytes();
      int length = bytes.length;
      // The limit is on encoded bytes, not characters. With lengthField 1, 1 << 8 = 256, so at
      // most 255 bytes, which matches MAX_ONE_BYTE_STRING_LENGTH. The shift is done in long so
      // that a 4-byte field (1 << 32) does not wrap to 1.
      if (length >= 1L << (8 * lengthField)) {
        throw new IllegalArgumentException("String too long (" + length + ").");
      }
      
      ByteUtil.writeMultiByte(out, lengthField, length);
      out.write(bytes);
    }
  }

  public static String getString(final byte[] from, final int lengthField) throws Exception {
    ByteArrayInputStream in = new ByteArrayInputStream(from);
    try {
      return readString(in, lengthField);
    } catch (IOException e) {
      throw new Exception(e.getMessage());
    }
  }

  /**
   * Each part is taken with a single read call. If the stream returns fewer bytes than asked,
   * ProtocolException is thrown, even before end of data. A zero length gives an empty string.
   */
  public static String readString(final InputStream in, final int lengthField) throws IOException {
    
    if (lengthField < 1 || lengthField > 4) {
      throw new IllegalArgumentException("Length must be between 1 and 4 inclusive.");
    }
    
    byte[] inBuf = new byte[lengthField];
    int len = in.read(inBuf);
    if (len != inBuf.length) {
      throw new ProtocolException("Not enough data to read length.");
    }
    inBuf = new byte[ByteUtil.getMultiByte(inBuf, 0, lengthField)];
    len = in.read(inBuf);
    if (len != inBuf.length) {
      throw new ProtocolException("Not enough data to read string.");
    }
    return new String(inBuf);
  }

  /** 
   * Places the boolean b at index in the array arrayOut. This uses one byte to store the
   * value. 
   */
  public static void setBoolean(final byte[] arrayOut, final int index, final boolean b) {
    if (b) arrayOut[index] = (byte)1;
    else arrayOut[index] = (byte)0;
  }

  public static void writeBoolean(final OutputStream out, final boolean b) throws IOException {
    if (b) out.write(1);
    else out.write(0);
  }

  /** 
   * Gets a true or false at index in the array arrayIn. This expects to retrieve
   * only one byte. 
   */
  public static boolean getBoolean(final byte[] arrayIn, final int index) throws Exception {
    
    // Only 0 and 1 are accepted, the same values setBoolean and writeBoolean produce.
    if (arrayIn[index] == 1) return true;
    else if (arrayIn[index] == 0) return false;
    else throw new ProtocolException("Unexpected boolean value of " + arrayIn[index] + ".");
  }

  public static boolean readBoolean(final InputStream in) throws Exception {
    
    // This holds the byte value, not a length. -1 means end of stream.
    int len = in.read();
    if (len == -1) throw new EOFException();
    
    if (len == 1) return true;
    else if (len == 0) return false;
    else throw new ProtocolException("Unexpected boolean value of " + len + ".");
  }

  public static void writeIPAddress(final OutputStream out, IPAddress ip) throws Exception {
    
    if (ip == null) ip = ALL_ZEROS_IP_ADDRESS;
    
    out.write(ip.getBytes());
  }
  
  public static IPAddress readIPAddress(final InputStream in) throws Exception {
    byte[] b = new byte[4];
    if (in.read(b) != b.length) throw new EOFException();
    IPAddress ip = new IPAddress(b);
    if (ip.equals(ALL_ZEROS_IP_ADDRESS)) ip = null;
    return ip;
  }
}
