/*
 * STAND-IN for the maker's key management, whose transport key cannot be had. It decrypts an
 * encrypted master key with a transport key taken from the system property
 * net.syralia.security.transportKey (AES-128, 32 hex digits).
 */
package net.syralia.security;

import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyMgmt {
    private static final String TRANSPORT_KEY_PROPERTY = "net.syralia.security.transportKey";

    private static final int IV_LENGTH = 16;

    private KeyMgmt() {
    }

    /**
     * encryptedMasterKey is a 16-byte IV followed by the master key encrypted with
     * AES/CBC/NoPadding under the transport key; returns the decrypted master key.
     */
    public static byte[] decryptMasterKey(byte[] encryptedMasterKey) {
        String transportKey = System.getProperty(TRANSPORT_KEY_PROPERTY);
        if (transportKey == null) {
            throw new IllegalStateException("No transport key: set " + TRANSPORT_KEY_PROPERTY + ".");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(HexFormat.of().parseHex(transportKey), "AES"),
                        new IvParameterSpec(encryptedMasterKey, 0, IV_LENGTH));
            return cipher.doFinal(encryptedMasterKey, IV_LENGTH, encryptedMasterKey.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Couldn't decrypt master key: " + e.getMessage());
        }
    }
}
