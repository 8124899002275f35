package net.syralia.util.security;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KeyHelper {

    private KeyHelper() {
    }

    /**
     * The 32-byte key stratified from key for data: HMAC-SHA256 of data under key.
     */
    public static byte[] getStratifiedKey(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Couldn't derive key: " + e.getMessage());
        }
    }
}
