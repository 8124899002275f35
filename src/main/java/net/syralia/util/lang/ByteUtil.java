package net.syralia.util.lang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HexFormat;

/**
 * Multi-byte numbers in big-endian (no suffix) and little-endian (L suffix) order, of 1 to 4
 * bytes, and a few helpers for byte records and zero-terminated strings.
 */
public class ByteUtil {

    private static final HexFormat HEX = HexFormat.ofDelimiter(" ");

    private ByteUtil() {
    }

    /**
     * 1 to 3 bytes give an unsigned number (0x8000 in two bytes is 32768); 4 bytes give the plain
     * 32-bit int.
     */
    public static int getMultiByte(byte[] data, int index, int length) {
        checkLength(length);
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[index + i] & 0xff);
        }
        return value;
    }

    public static int getMultiByteL(byte[] data, int index, int length) {
        checkLength(length);
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[index + i] & 0xff);
        }
        return value;
    }

    /**
     * Stores the low length bytes of value; a negative value is kept as its two's complement bits.
     */
    public static void setMultiByte(byte[] data, int index, int length, int value) {
        checkLength(length);
        for (int i = length - 1; i >= 0; i--) {
            data[index + i] = (byte) value;
            value >>>= 8;
        }
    }

    public static void setMultiByteL(byte[] data, int index, int length, int value) {
        checkLength(length);
        for (int i = 0; i < length; i++) {
            data[index + i] = (byte) value;
            value >>>= 8;
        }
    }

    public static void writeMultiByte(OutputStream out, int length, int value) throws IOException {
        byte[] buf = new byte[length];
        setMultiByte(buf, 0, length, value);
        out.write(buf);
    }

    public static void writeMultiByteL(ByteArrayOutputStream out, int length, int value) {
        byte[] buf = new byte[length];
        setMultiByteL(buf, 0, length, value);
        out.write(buf, 0, length);
    }

    /**
     * Hex text of the bytes, 16 to a line, lines joined by a newline.
     */
    public static String dump(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 16) {
            if (i > 0) {
                sb.append("\n");
            }
            sb.append(HEX.formatHex(data, i, Math.min(i + 16, data.length)));
        }
        return sb.toString();
    }

    /**
     * Cuts data into records of size bytes; bytes after the last whole record are left out.
     */
    public static byte[][] getArray(byte[] data, int size) {
        byte[][] records = new byte[data.length / size][size];
        for (int i = 0; i < records.length; i++) {
            System.arraycopy(data, i * size, records[i], 0, size);
        }
        return records;
    }

    /**
     * The string from offset up to its zero byte, or to the end of data when there is none.
     */
    public static String getString(byte[] data, int offset) {
        int end = offset;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset);
    }

    /**
     * Writes the bytes of s followed by a zero byte.
     */
    public static void writeString(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes();
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    private static void checkLength(int length) {
        if (length < 1 || length > 4) {
            throw new IllegalArgumentException("Length must be between 1 and 4 inclusive.");
        }
    }
}
