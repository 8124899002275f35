package net.syralia.protocol.common;

import java.util.Arrays;

/**
 * The identifier of a device, kept as its bytes.
 */
public class DeviceID {
    private final byte[] id;

    public DeviceID(byte[] id) {
        this.id = id.clone();
    }

    public byte[] getBytes() {
        return id.clone();
    }

    public boolean equals(Object o) {
        return o instanceof DeviceID && Arrays.equals(id, ((DeviceID) o).id);
    }

    public int hashCode() {
        return Arrays.hashCode(id);
    }

    /**
     * The bytes as hex digits.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < id.length; i++) {
            sb.append(String.format("%02x", id[i] & 0xff));
        }
        return sb.toString();
    }
}
