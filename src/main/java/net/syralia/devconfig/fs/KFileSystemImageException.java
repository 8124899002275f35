package net.syralia.devconfig.fs;

/**
 * Thrown by KFileSystem(byte[]) for an image it cannot read.
 */
public class KFileSystemImageException extends Exception {
    public KFileSystemImageException(String message) {
        super(message);
    }
}
