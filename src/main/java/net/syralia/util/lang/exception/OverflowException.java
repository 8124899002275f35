package net.syralia.util.lang.exception;

/**
 * Thrown when a collection already holds as many entries as it may.
 */
public class OverflowException extends RuntimeException {
    public OverflowException(String message) {
        super(message);
    }
}
