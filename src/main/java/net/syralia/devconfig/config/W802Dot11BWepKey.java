package net.syralia.devconfig.config;

/**
 * A single WEP key of an 802.11b profile, consisting of its type and key bytes.
 */
public class W802Dot11BWepKey {
    
    // Allowed bit versions of WEP
    public static final int WEP_64_BIT = 0;
    public static final int WEP_128_BIT = 1;
    /**
     * 0xFF marks a slot with no key, and it is also the type byte written for such a slot in the
     * profile file.
     */
    public static final int WEP_KEY_TYPE_UNDEFINED = 0xFF;
    
    // Key length info
    private static final int WEP_KEY_LENGTH_64_BIT = 5;
    /**
     * 5 bytes gives a 40-bit secret and 13 bytes a 104-bit one; with the 24-bit IV these are the
     * 64- and 128-bit variants.
     */
    private static final int WEP_KEY_LENGTH_128_BIT = 13;
    private static final int[] WEP_KEY_LENGTH = {WEP_KEY_LENGTH_64_BIT, WEP_KEY_LENGTH_128_BIT};
    
    private int wepType;
    private byte[] wepKey;
    
    
    /**
     * Constructs a new WepKey object with default parameter settings.
     */
    public W802Dot11BWepKey() {
        // A new key stays undefined and empty until a type and then a key are set.
        setWepType(WEP_KEY_TYPE_UNDEFINED);
        setWepKey(null);
    }
    
    
    /**
     * Note: Be sure to use 'setWepKey' to make sure key is consistent with wepType.
     */
    public void setWepType(int wepType) {
        // This setter does no validation; the profile calls validateWepType before it.
        this.wepType = wepType;
    }
    
    public int getWepType() {
        return this.wepType;
    }
    
    
    /**
     * Note: Setting this attribute to 'null' will clear the key, but does not
     * change the type. A key whose length does not match a 64-bit or 128-bit
     * type produces an IllegalArgumentException.
     */
    public void setWepKey(byte[] wepKey) {
        if (wepKey == null) {
            this.wepKey = null;
            return;
        }
        
        validateWepKey(wepKey, this.wepType);
        // A copy is stored, so later changes to the caller's array do not reach this key.
        this.wepKey = new byte[wepKey.length];
        System.arraycopy(wepKey, 0, this.wepKey, 0, wepKey.length);
    }
    
    /**
     * Returns a copy of the WEP key.
     * Note: this value may return 'null' if no key is set.
     */
    public byte[] getWepKey() {
        if (this.wepKey == null) {
            return null;
        }
        byte[] keyCopy = new byte[this.wepKey.length];
        System.arraycopy(this.wepKey, 0, keyCopy, 0, this.wepKey.length);
        return keyCopy;
    }

    
    public static void validateWepType(int wepType) {
        // Accepts exactly 0, 1 and 0xFF.
        if ((wepType != WEP_KEY_TYPE_UNDEFINED) && (wepType != WEP_64_BIT) && (wepType != WEP_128_BIT)) {
            throw new IllegalArgumentException("Bad WEP type.");
        }
    }
    
    public static void validateWepKey(byte[] wepKey, int wepType) {
        if ((wepType == WEP_64_BIT)
                && (wepKey.length != W802Dot11BWepKey.WEP_KEY_LENGTH_64_BIT)) {

            String errorMsg = "Bad key length '" + wepKey.length + "' - for "
                    + "64-bit WEP key length must be "
                    + W802Dot11BWepKey.WEP_KEY_LENGTH_64_BIT + ".";
            throw new IllegalArgumentException(errorMsg);            
        }
        if ((wepType == WEP_128_BIT)
                && (wepKey.length != W802Dot11BWepKey.WEP_KEY_LENGTH_128_BIT)) {

            String errorMsg = "Bad key length '" + wepKey.length + "' - for "
                    + "128-bit WEP key length must be "
                    + W802Dot11BWepKey.WEP_KEY_LENGTH_128_BIT + ".";
            throw new IllegalArgumentException(errorMsg);            
        }
    }
    
}
