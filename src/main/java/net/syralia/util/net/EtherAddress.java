/*
 * Holds an Ethernet address as a private copy of its bytes, compared and hashed by content and
 * printed as colon-separated lowercase hex pairs.
 */
package net.syralia.util.net;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * An Ethernet (MAC) address of 6 bytes.
 */
public class EtherAddress {
    private final byte[] address;

    /**
     * The array is cloned here and in getBytes, so callers never share the stored bytes; its
     * length is not checked.
     */
    public EtherAddress(byte[] address) {
        this.address = address.clone();
    }

    public byte[] getBytes() {
        return address.clone();
    }

    public boolean equals(Object o) {
        return o instanceof EtherAddress && Arrays.equals(address, ((EtherAddress) o).address);
    }

    public int hashCode() {
        return Arrays.hashCode(address);
    }

    /**
     * As 00:11:22:33:44:55.
     */
    public String toString() {
        return HexFormat.ofDelimiter(":").formatHex(address);
    }
}
