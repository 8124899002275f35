package net.syralia.devconfig.fs;

/**
 * Thrown by putFile when the file would make the image larger than its maximum size.
 */
public class KFileSystemFullException extends RuntimeException {
    public KFileSystemFullException(String message) {
        super(message);
    }
}
