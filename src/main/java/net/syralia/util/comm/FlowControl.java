package net.syralia.util.comm;

/**
 * The flow control of a serial line.
 */
public enum FlowControl {
    NONE, SOFTWARE, HARDWARE
}
