package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;

/**
 * Encapsulation of 802.11b Network Profile parameters. A profile holds four
 * WEP keys, all of which start out with an undefined type and no key.
 * 
 * Setters and the file reader validate their input and throw
 * IllegalArgumentExceptions for values that are out of range.
 */
public class W802Dot11BProfile extends InternetProfile {
    
    /** Constants representing versions of the wireless file content. */
    public static final int VERSION_WITH_MULTIPLE_WEP_KEYS = 2;
    /**
     * Version 2 adds the default key ID and all four keys, and version 3 adds a trailing
     * protocol-mode byte. Anything below 2 is read and written in the single-key legacy layout.
     */
    public static final int VERSION_WITH_PROTOCOL_MODE = 3;
    
    /** For channel configuration to 'any' */
    public static final int ANY_CHANNEL = 0;
    
    // Valid channel range
    private static final int CHANNEL_MIN = 1;
    /**
     * ANY_CHANNEL (0) sits below this range, so validateChannel accepts it as a separate case.
     */
    private static final int CHANNEL_MAX = 14;
    private static final int CHANNEL_LENGTH = 2;
    
    private static final int DEFAULT_CHANNEL = ANY_CHANNEL;
    
    // SSID
    private static final int MAX_SSID_LENGTH = 32;
    private static final String DEFAULT_SSID = "";
    
    // WEP
    public static final int MAX_NUM_WEP_KEYS = 4;
    public static final int DEFAULT_WEP_KEY_ID = 0;
    /**
     * These must equal the W802Dot11BWepKey constants, because readFile checks types against both
     * sets.
     */
    public static final int WEP_64_BIT = 0;
    public static final int WEP_128_BIT = 1;
    public static final int WEP_KEY_TYPE_UNDEFINED = 0xFF;
    
    private static final boolean DEFAULT_USE_WEP = false;
    /**
     * 5 bytes is a 40-bit secret and 13 bytes a 104-bit one; adding WEP's 24-bit IV gives the 64-
     * and 128-bit names.
     */
    private static final int WEP_KEY_LENGTH_64_BIT = 5;
    private static final int WEP_KEY_LENGTH_128_BIT = 13;
    private static final int[] WEP_KEY_LENGTH = {WEP_KEY_LENGTH_64_BIT, WEP_KEY_LENGTH_128_BIT};
    
    
    // Protocol Mode
    private static final int PROTOCOL_MODE_MIN = 0;
    private static final int PROTOCOL_MODE_MAX = 2;
    /**
     * Each mode is stored as one byte. validateProtocolMode accepts only
     * PROTOCOL_MODE_MIN..PROTOCOL_MODE_MAX, so a new mode also needs PROTOCOL_MODE_MAX raised.
     */
    public static final int PROTOCOL_MODE_AD_HOC = 0;
    public static final int PROTOCOL_MODE_INFRASTRUCTURE = 1;
    public static final int PROTOCOL_MODE_AD_HOC_NO_GROUP = 2;
    
    
    private int channel;
    
    private String ssid;
    
    // When WEP is used, the default WEP key ID selects which of the four keys is the default.
    private boolean useWep;
    private int defaultWepKeyId;
    private List wepKeys;
    
    // One of the PROTOCOL_MODE_* values
    private int protocolMode;
    
    
    /**
     * Constructs a W802Dot11BProfile object with default parameter settings.
     */
    public W802Dot11BProfile() {
        setType(W802DOT11B_TYPE);
        init();
    }
    
    /**
     * Constructs a W802Dot11BProfile object with the given profile name and default
     * parameter settings.
     */
    public W802Dot11BProfile(String profileName) {
        super(profileName);
        setType(W802DOT11B_TYPE);
        init();
    }
    
    /**
     * Builds four separate key objects, each with an undefined type and no key. Every loop and
     * index check in this class assumes the list holds exactly MAX_NUM_WEP_KEYS entries.
     */
    private void init() {
        channel = DEFAULT_CHANNEL;
        ssid = DEFAULT_SSID;
        
        useWep = DEFAULT_USE_WEP;
        defaultWepKeyId = DEFAULT_WEP_KEY_ID;
        
        wepKeys = new ArrayList();
        for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
            wepKeys.add(new W802Dot11BWepKey());
        }
    }
    
    /**
     * Constructs a W802Dot11BProfile object as a deep copy of the given
     * profile.
     */
    public W802Dot11BProfile(W802Dot11BProfile profile) {
        super(profile);
        setType(W802DOT11B_TYPE);
        // init() gives the copy its own key objects, so later key changes here never reach the
        // source profile.
        init();
        
        this.channel = profile.channel;
        this.ssid = profile.ssid;
        this.useWep = profile.useWep;
        this.defaultWepKeyId = profile.defaultWepKeyId;
        this.protocolMode = profile.protocolMode;
        
        W802Dot11BWepKey key;
        W802Dot11BWepKey otherKey;
        for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
            key = (W802Dot11BWepKey) this.wepKeys.get(i);
            otherKey = (W802Dot11BWepKey) profile.wepKeys.get(i);
            // The type is set before the key because setWepKey checks the key length against the
            // key's current type.
            key.setWepType(otherKey.getWepType());
            key.setWepKey(otherKey.getWepKey());
        }
    }
    
    /**
     * Note: invalid channel value will throw IllegalArgumentException.
     * @see W802Dot11BProfile#ANY_CHANNEL
     */
    public void setChannel(int channel) {
        validateChannel(channel);
        this.channel = channel;
    }
    
    public int getChannel() {
        return this.channel;
    }
    
    
    public void setUseWep(boolean useWep) {
        this.useWep = useWep;
    }
    
    public boolean isUseWep() {
        return this.useWep;
    }
    
    
    public void setDefaultWepKeyId(int defaultWepKeyId) {
        validateDefaultWepKeyId(defaultWepKeyId);
        this.defaultWepKeyId = defaultWepKeyId;
    }
    
    public int getDefaultWepKeyId() {
        return this.defaultWepKeyId;
    }
    
    
    /**
     * Convenience method for when only one WEP key is involved. It is
     * equivalent to <code>setWepType(W802Dot11BProfile.DEFAULT_WEP_KEY_ID, wepType);</code>
     */
    public void setWepType(int wepType) {
        setWepType(DEFAULT_WEP_KEY_ID, wepType);
    }
    
    /**
     * Only the type changes and a stored key is not rechecked, so set the type first and then the
     * key.
     */
    public void setWepType(int keyId, int wepType) {
        validateWepKeyIndex(keyId);
        W802Dot11BWepKey key = (W802Dot11BWepKey) this.wepKeys.get(keyId);
        W802Dot11BWepKey.validateWepType(wepType);
        key.setWepType(wepType);
    }
    
    public int getWepType() {
        return getWepType(DEFAULT_WEP_KEY_ID);
    }
    
    public int getWepType(int keyId) {
        validateWepKeyIndex(keyId);
        W802Dot11BWepKey key = (W802Dot11BWepKey) this.wepKeys.get(keyId);
        return key.getWepType();
    }
    
    
    /**
     * See <code>setWepType(int wepType)</code> for documentation regarding this
     * convenience method, which is equivalent to: 
     * <code>setWepKey(W802Dot11BProfile.DEFAULT_WEP_KEY_ID, wepKey);</code>
     */
    public void setWepKey(byte[] wepKey) {
        setWepKey(DEFAULT_WEP_KEY_ID, wepKey);
    }
    
    /**
     * Sets the key at the given index; its length must match the key's WEP type.
     */
    public void setWepKey(int keyIndex, byte[] wepKey) {
        validateWepKeyIndex(keyIndex);
        W802Dot11BWepKey key = (W802Dot11BWepKey) this.wepKeys.get(keyIndex);
        
        // The key must be 5 bytes for a 64-bit type and 13 bytes for a 128-bit type.
        W802Dot11BWepKey.validateWepKey(wepKey, key.getWepType());
        key.setWepKey(wepKey);
    }
    
    public byte[] getWepKey() {
        return getWepKey(DEFAULT_WEP_KEY_ID);
    }
    
    /**
     * Note: will throw an IllegalArgumentException if keyIndex is invalid.
     * May return <code>null</code> if no key set.
     */
    public byte[] getWepKey(int keyIndex) {
        validateWepKeyIndex(keyIndex);
        W802Dot11BWepKey key = (W802Dot11BWepKey) this.wepKeys.get(keyIndex);
        
        return key.getWepKey();
    }
    
    
    public void setSsid(String ssid) {
        // This check comes first because validateSsid calls ssid.length().
        if (ssid == null) {
            throw new IllegalArgumentException("SSID must not be null.");
        }
        
        // The limit counts characters, at most 32.
        validateSsid(ssid);
        this.ssid = ssid;
    }
    
    public String getSsid() {
        return this.ssid;
    }
    
    public void setProtocolMode(int protocolMode) {
        validateProtocolMode(protocolMode);
        this.protocolMode = protocolMode;
    }
    
    public int getProtocolMode() {
        return this.protocolMode;
    }
    
    
    /**
     * Converts the profile to the <code>byte</code> array and returns the resulting
     * value. The given version number determines which file format is used.
     * 
     * @param version the version number for which the <code>byte</code> array is created
     * @return   the <code>byte</code> array version of the profile
     * @throws Exception
     */
    @Override
    byte[] writeFile(int version) throws Exception {
        W802Dot11BWepKey key;
        int wepType;
        byte[] wepKey;
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        // Include the base class Network Profile first
        bos.write(super.writeFile(version));
        
        // The byte order here must match readFile field for field. The channel is written as one
        // byte (0 to 14).
        bos.write(channel);
        Util.writeString(bos, 1, ssid);
        Util.writeBoolean(bos, useWep);
        
        // Each key is a type byte followed by its 5 or 13 key bytes; an undefined key is only its
        // 0xFF type byte. Example: 64-bit, 128-bit, undefined, undefined gives 1 + 6 + 14 + 1 + 1
        // = 23 bytes, counting the default ID.
        if (version >= VERSION_WITH_MULTIPLE_WEP_KEYS) {
            bos.write(defaultWepKeyId);
            
            for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
                key = (W802Dot11BWepKey) wepKeys.get(i);
                wepType = key.getWepType();
                wepKey = key.getWepKey();
                
                bos.write(wepType);
                if ((wepType == WEP_64_BIT) || (wepType == WEP_128_BIT)) { // skip undefined
                    bos.write(wepKey);
                }
            }
            
            if (version >= VERSION_WITH_PROTOCOL_MODE) {
                bos.write(protocolMode);
            }
            
        } else { // Version 1 legacy

            // The legacy layout carries only key 0: one type byte, then a fixed 13-byte key slot,
            // 14 bytes in all.
            bos.write(getWepType());
            
            // If no wep key is present, then write all zeros.
            if (getWepKey() == null) {
                bos.write(new byte[WEP_KEY_LENGTH_128_BIT]);
            }
            
            // If 64 bit, then need the 8 padding zeros so it's aligned.
            else if (getWepType() == WEP_64_BIT) {
                // 13 - 5 = 8 zero bytes fill the slot after a 64-bit key.
                byte[] padding = new byte[WEP_KEY_LENGTH_128_BIT - WEP_KEY_LENGTH_64_BIT];
                bos.write(getWepKey());
                bos.write(padding);
            }
            
            // 128 bit, so just directly write the key.
            else {
                bos.write(getWepKey());
            }
        }
        
        return bos.toByteArray();
    }
    
    
    /**
     * Verifies that this profile can be used by the device for its specified type.
     * If the profile is not valid, an exception describing the problem will be thrown.
     */
    @Override
    public void verifySettings() throws Exception {
        super.verifySettings();
        
        // With static addressing all four values are needed, so DHCP profiles skip this check.
        if (!isDynamicInfo()) {        
            if ((this.getAddress() == null)
                    || (this.getNetmask() == null)
                    || (this.getGateway() == null)
                    || (this.getPrimaryDns() == null)) {

                String errorMsg = "The '" + this.getName() + "' Network Profile "
                + "does not use DHCP. An IP Address, Net Mask, Gateway, and "
                + "Primary DNS must be specified.";
                throw new Exception(errorMsg);
            }
        }
    }
    
    /**
     * Initializes the profile from a <code>byte</code> array in the format of
     * the given version.
     */
    @Override
    void readFile(int version, byte[] data) throws Exception {
        super.readFile(version, data);
        
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        // The fields of this type start at typeDataOffset. The reads below must keep the same
        // order as writeFile.
        bis.skip(typeDataOffset);
        
        channel = bis.read();
        validateChannel(channel);
        ssid = Util.readString(bis, 1); // zero-padded
        // The decoded SSID is held to the same 32-character limit as setSsid.
        validateSsid(ssid);
        useWep = Util.readBoolean(bis);
        
        if (version >= VERSION_WITH_MULTIPLE_WEP_KEYS) {
            // read() returns -1 at the end of the data, and the range check turns that into an
            // IllegalArgumentException.
            defaultWepKeyId = bis.read();
            validateDefaultWepKeyId(defaultWepKeyId);
            
            W802Dot11BWepKey key;
            byte[] wepKey;
            int wepType;
            
            for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
                key = (W802Dot11BWepKey) wepKeys.get(i);
                wepType = bis.read();
                validateWepType(wepType);
                // The type is stored before the key so that setWepKey checks the key length
                // against it.
                key.setWepType(wepType);
                if (wepType == WEP_64_BIT) {
                    wepKey = new byte[WEP_KEY_LENGTH_64_BIT];
                    bis.read(wepKey);
                    key.setWepKey(wepKey);
                } else if (wepType == WEP_128_BIT) {
                    wepKey = new byte[WEP_KEY_LENGTH_128_BIT];
                    bis.read(wepKey);
                    key.setWepKey(wepKey);
                } else if (wepType == W802Dot11BWepKey.WEP_KEY_TYPE_UNDEFINED) {
                    // An undefined key has no key bytes in the stream, so only its type byte was
                    // consumed.
                    key.setWepKey(null);
                } else {
                    throw new IllegalArgumentException("Bad WEP type.");
                }
                
            }
            
            if (version >= VERSION_WITH_PROTOCOL_MODE) {
                protocolMode = bis.read();
                validateProtocolMode(protocolMode);
            } else {
                // Files older than version 3 carry no protocol mode, so infrastructure is assumed.
                protocolMode = PROTOCOL_MODE_INFRASTRUCTURE; // set to default infrastructure
            }
            
        } else { // Version 1 legacy

            // Version 1 carries only key 0, which therefore becomes the default key.
            setDefaultWepKeyId(DEFAULT_WEP_KEY_ID);
            
            // Read the default wep key type, then the fixed-length key
            // (how long it is depends on the key type).
            int wepType = bis.read();
            validateWepType(wepType);
            setWepType(wepType);
            
            byte[] wepKey;
            if (wepType == WEP_64_BIT) {
                wepKey = new byte[WEP_KEY_LENGTH_64_BIT];
            } else if (wepType == WEP_128_BIT) {
                wepKey = new byte[WEP_KEY_LENGTH_128_BIT];
            } else {
                // The undefined type (0xFF, the only other value validateWepType lets through)
                // means no key; its 13-byte slot, all zeros, is passed over.
                wepKey = null;
                bis.skip(WEP_KEY_LENGTH_128_BIT);
            }
            if (wepKey != null) {
                bis.read(wepKey);
            }
            setWepKey(wepKey);
            
            protocolMode = PROTOCOL_MODE_INFRASTRUCTURE; // default infrastructure
        }
    }
    

    /**
     * Accepts 0 (ANY_CHANNEL) or 1 to 14; for example, -1 and 15 are rejected.
     */
    private static void validateChannel(int channel) {
        if ((channel != W802Dot11BProfile.ANY_CHANNEL)
                && ((channel < W802Dot11BProfile.CHANNEL_MIN)
                || (channel > W802Dot11BProfile.CHANNEL_MAX))) {

            String errorMsg = "Bad channel value '" + channel + "' - channel "
                    + "must be ANY_CHANNEL, or between " + W802Dot11BProfile.CHANNEL_MIN
                    + " and " + W802Dot11BProfile.CHANNEL_MAX + " inclusive.";
            throw new IllegalArgumentException(errorMsg);
        }
    }
    
    private static void validateSsid(String ssid) {
        if (ssid.length() > W802Dot11BProfile.MAX_SSID_LENGTH) {
            String errorMsg = "Bad SSID length '" + ssid.length() + "' - SSID "
                    + "length must be less than or equal to " 
                    + W802Dot11BProfile.MAX_SSID_LENGTH + ".";
            throw new IllegalArgumentException(errorMsg);
        }
    }
    
    /**
     * Valid IDs are 0 to 3, one per key slot.
     */
    private static void validateDefaultWepKeyId(int defWepKeyId) {
        if (defWepKeyId < 0 || defWepKeyId > MAX_NUM_WEP_KEYS - 1) {
            throw new IllegalArgumentException("Bad Default WEP Key ID.");
        }        
    }
    
    private static void validateWepKeyIndex(int keyIndex) {
        if (keyIndex < 0 || keyIndex > MAX_NUM_WEP_KEYS - 1) {
            throw new IllegalArgumentException("Bad WEP Key Index.");
        }
    }
    
    private static void validateWepType(int wepType) {
        W802Dot11BWepKey.validateWepType(wepType);
    }
    
    private static void validateWepKey(byte[] wepKey, int wepType) {
        W802Dot11BWepKey.validateWepKey(wepKey, wepType);
    }
    
    private static void validateProtocolMode(int protocolMode) {
        if ((protocolMode < PROTOCOL_MODE_MIN)
                || (protocolMode > PROTOCOL_MODE_MAX)) {
            String errorMsg = "Bad protocol mode value '" + protocolMode + "' - "
                    + "protocol mode must be between " + PROTOCOL_MODE_MIN
                    + " and " + PROTOCOL_MODE_MAX + " inclusive.";
            throw new IllegalArgumentException(errorMsg);
        }        
    }
    
    
    /**
     * Returns a string representation of the profile data of this object.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append(super.toString());
        sb.append("\n");
        
        sb.append("Channel:  ");
        if (this.channel == W802Dot11BProfile.ANY_CHANNEL) {
            sb.append("Any");
        } else {
            sb.append(this.channel);
        }
        sb.append("\n");
        
        sb.append("SSID:     \"").append(this.ssid).append("\"\n");
        
        sb.append("Use WEP:  ").append(this.useWep).append("\n");
        
        sb.append("Default WEP Key ID:  ").append(this.defaultWepKeyId).append("\n");
        
        W802Dot11BWepKey key;
        byte[] wepKey;
        int wepType;
        
        for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
            key = (W802Dot11BWepKey) this.wepKeys.get(i);
            wepType = key.getWepType();
            wepKey = key.getWepKey();
            
            // Version 1 holds only key 0, so keys 1 to 3 are listed under the version 2 heading.
            if (i == 1) {
                sb.append("\n// Parameters introduced in Version 2").append("\n");
            }
            
            sb.append("WEP Key " + i + ": ");
            if (wepType == WEP_64_BIT) {
                sb.append("64-bit:  ");
            } else if (wepType == WEP_128_BIT) {
                sb.append("128-bit: ");
            } else {
                sb.append("Undefined key");
            }
            
            if (wepKey != null) {
                sb.append(ByteUtil.dump(wepKey));
            }
            
            sb.append("\n");
        }
        
        sb.append("\n// Parameters introduced in Version 3").append("\n");
        sb.append("Protocol Mode:  ").append(this.protocolMode);
        if (this.protocolMode == PROTOCOL_MODE_AD_HOC) {
            sb.append(" // Join or Create an Ad Hoc Group (IBSS)");
        } else if (this.protocolMode == PROTOCOL_MODE_INFRASTRUCTURE) {
            sb.append(" // Join a network in Infrastructure mode");
        } else if (this.protocolMode == PROTOCOL_MODE_AD_HOC_NO_GROUP) {
            sb.append(" // Only join an Ad Hoc group, don't create group");
        } else {
            sb.append(" // Illegal value");
        }
        sb.append("\n");
        
        return sb.toString();
    }
    
    
    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so null is never equal.
        if (!(other instanceof W802Dot11BProfile)) {
            return false;
        }
        if (!super.equals(other)) {
            return false;
        }
        
        W802Dot11BProfile that = (W802Dot11BProfile)other;
        
        if (this.channel != that.channel) {
            return false;
        }
        if (!TestUtil.refEquals(this.ssid, that.ssid)) {
            return false;
        }
        if (this.protocolMode != that.protocolMode) {
            return false;
        }
        if (this.defaultWepKeyId != that.defaultWepKeyId) {
            return false;
        }
        
        if (this.useWep != that.useWep) {
            return false;
        }
        if (this.getWepType() != that.getWepType()) {
            return false;
        }
        W802Dot11BWepKey key;
        W802Dot11BWepKey otherKey;
        byte[] wepKey;
        byte[] otherWepKey;
        for (int i = 0; i < MAX_NUM_WEP_KEYS; i++) {
            key = (W802Dot11BWepKey) this.wepKeys.get(i);
            otherKey = (W802Dot11BWepKey) that.wepKeys.get(i);
            wepKey = key.getWepKey();
            otherWepKey = otherKey.getWepKey();
            // Two keys match when both are null or when both hold equal bytes.
            if ((wepKey == null && otherWepKey != null)
                    || (wepKey != null && otherWepKey == null)
                    || (wepKey != null && otherWepKey != null
                            && !TestUtil.byteArraysEqual(wepKey, otherWepKey))) {
                return false;
            }
        }
        
        return true;
    }
    
}
