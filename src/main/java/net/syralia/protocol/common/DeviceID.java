package net.syralia.protocol.common;

import java.util.Arrays;
import java.util.HexFormat;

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
        return HexFormat.of().formatHex(id);
    }
}
