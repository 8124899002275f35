package net.syralia.util;

import java.util.Arrays;

/**
 * Equality helpers used by the equals methods of the configuration classes.
 */
public class TestUtil {

    private TestUtil() {
    }

    /**
     * a.equals(b), and true when both are null.
     */
    public static boolean refEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean byteArraysEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
