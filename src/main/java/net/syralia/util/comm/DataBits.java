/*
 * Wraps a serial line's data-bit count as a value object whose equality, hash and text all come
 * from that one int; DB8 is a shared instance for eight bits.
 */
package net.syralia.util.comm;

/**
 * The number of data bits of a serial line.
 */
public class DataBits {
    public static final DataBits DB8 = new DataBits(8);

    private final int value;

    /**
     * Any int is accepted with no range check, so zero or negative counts can be built.
     */
    public DataBits(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof DataBits && ((DataBits) o).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return Integer.toString(value);
    }
}
