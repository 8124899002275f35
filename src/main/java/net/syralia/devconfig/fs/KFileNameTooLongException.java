package net.syralia.devconfig.fs;

/**
 * Thrown for a file name longer than KFileName allows.
 */
public class KFileNameTooLongException extends RuntimeException {
    public KFileNameTooLongException(String message) {
        super(message);
    }
}
