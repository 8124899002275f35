package net.syralia.util.net;

import java.util.Arrays;

/**
 * An Ethernet (MAC) address of 6 bytes.
 */
public class EtherAddress {
    private final byte[] address;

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
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < address.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", address[i] & 0xff));
        }
        return sb.toString();
    }
}
