/*
 * Wraps a serial line's stop-bit count as a value object whose equality, hash and text all come
 * from that one int; SB1 is a shared instance for one bit.
 */
package net.syralia.util.comm;

/**
 * The number of stop bits of a serial line.
 */
public class StopBits {
    public static final StopBits SB1 = new StopBits(1);

    private final int value;

    /**
     * Any int is accepted with no range check, so zero or negative counts can be built.
     */
    public StopBits(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof StopBits && ((StopBits) o).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return Integer.toString(value);
    }
}
