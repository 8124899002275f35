package net.syralia.util.lang.exception;

/**
 * Thrown when an entry would repeat one that must be unique.
 */
public class DuplicateException extends RuntimeException {
    public DuplicateException(String message) {
        super(message);
    }
}
