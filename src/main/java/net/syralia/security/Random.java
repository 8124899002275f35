package net.syralia.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The one shared pseudo-random generator, which must be seeded before it gives bytes.
 */
public class Random {
    private static SecureRandom generator;

    private Random() {
    }

    /**
     * A seed derived from the given randomness (its SHA-256 digest).
     */
    public static byte[] genKseed(byte[] randomness) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(randomness);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Couldn't derive seed: " + e.getMessage());
        }
    }

    /**
     * (Re)seeds the generator with kseed, and with extra as well when it is not null.
     */
    public static synchronized void seedSr(byte[] kseed, byte[] extra) {
        try {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            sr.setSeed(kseed);
            if (extra != null) {
                sr.setSeed(extra);
            }
            generator = sr;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Couldn't seed generator: " + e.getMessage());
        }
    }

    /**
     * @throws IllegalStateException while the generator has never been seeded
     */
    public static synchronized void nextBytes(byte[] bytes) {
        if (generator == null) {
            throw new IllegalStateException("Generator has not been seeded.");
        }
        generator.nextBytes(bytes);
    }
}
