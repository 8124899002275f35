/*
 * Keeps an IPv4 address in a fixed 4-byte array filled from dotted text or from a byte array, and
 * gives it back as a copy, into a caller's buffer or as dotted decimal text; equality and hash
 * follow the four bytes.
 */
package net.syralia.util.net;

import java.util.Arrays;

/**
 * An IPv4 address of 4 bytes.
 */
public class IPAddress {
    private static final int LENGTH = 4;

    private final byte[] address = new byte[LENGTH];

    /**
     * From dotted text such as "10.0.0.1".
     */
    public IPAddress(String dotted) {
        // The -1 limit keeps trailing empty parts, so "10.0.0.1." splits into five parts and is
        // refused by the count check instead of being read as four.
        String[] parts = dotted.split("\\.", -1);
        if (parts.length != LENGTH) {
            throw new IllegalArgumentException("Bad IP address \"" + dotted + "\".");
        }
        for (int i = 0; i < LENGTH; i++) {
            // An empty or non-numeric part makes parseInt throw NumberFormatException, itself an
            // IllegalArgumentException.
            int part = Integer.parseInt(parts[i]);
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("Bad IP address \"" + dotted + "\".");
            }
            // Values 128 to 255 are stored as negative bytes; toString undoes this with & 0xff, so
            // 255 prints as 255, not -1.
            address[i] = (byte) part;
        }
    }

    public IPAddress(byte[] data) {
        this(data, 0);
    }

    /**
     * Exactly 4 bytes are copied from offset, so data must hold at least offset + 4 bytes or
     * arraycopy throws.
     */
    public IPAddress(byte[] data, int offset) {
        System.arraycopy(data, offset, address, 0, LENGTH);
    }

    public byte[] getBytes() {
        return address.clone();
    }

    /**
     * Writes the 4 bytes into buf at offset.
     */
    public void getBytes(byte[] buf, int offset) {
        System.arraycopy(address, 0, buf, offset, LENGTH);
    }

    public boolean equals(Object o) {
        return o instanceof IPAddress && Arrays.equals(address, ((IPAddress) o).address);
    }

    public int hashCode() {
        return Arrays.hashCode(address);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(address[i] & 0xff);
        }
        return sb.toString();
    }
}
