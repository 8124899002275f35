package net.syralia.util.comm;

/**
 * The parity of a serial line.
 */
public enum Parity {
    NONE, EVEN, ODD, MARK, SPACE
}
