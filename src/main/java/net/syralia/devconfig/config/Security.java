package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.security.KeyMgmt;
import net.syralia.security.Random;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.security.KeyHelper;

/**
 * Security configuration information.
 * 
 */
public class Security extends ConfigItem {

    /**
     * Stored key files carry this fixed layout: KEK, then KGK, then seed. The options file holds
     * one byte per option.
     */
    private static final int LATEST_VERSION          = 1;
    private static final String FLAT_LOCAL_VERSION_FILENAME = "secver";
    private static final String FLAT_OPTIONS_FILENAME       = "secopts";
    private static final String FLAT_KEYS_FILENAME          = "keys";
    
    
    private static final String FILENAME_PREFIX      = "sec-";
    private static final String OPTIONS_FILENAME     = FILENAME_PREFIX + "opts";
    private static final String KEYS_FILENAME        = FILENAME_PREFIX + "keys";
    private static final String KEYSIZE_FILENAME     = FILENAME_PREFIX + "key-size";
    
    // Default settings:
    private static final int DEFAULT_LOCAL_VERSION   = 0;
    private static final int DEFAULT_IVF             = 0;           // simple verification
    private static final int DEFAULT_DFCS            = 0;           // no coding
    private static final int DEFAULT_MPCS            = 0;           // no coding
    
    // Convenience predefined constants
    private static final int IVF_INDEX               = 0;
    private static final int DFCS_INDEX              = 1;
    private static final int MPCS_INDEX              = 2;
    /**
     * One byte each for ivf, dfcs and mpcs, at offsets 0, 1 and 2.
     */
    private static final int OPTIONS_LENGTH          = 3;           // sum of the above
        
    private static final int KEY_LENGTH              = 32;          // bytes for Key Encrypting Key, Key Generating Key
    private static final int SEED_LENGTH             = 16;          // bytes for PRNG seed
    
    /**
     * setMasterKey accepts an encrypted master key only at exactly this length.
     */
    private static final int MASTER_KEY_LENGTH       = 272;         // bytes for an encrypted Master Key
    
    private static final int KEK_INDEX               = 0;
    /**
     * Keys file layout: KEK at bytes 0-31, KGK at 32-63 and seed at 64-79, giving 80 bytes in all.
     */
    private static final int KGK_INDEX               = KEY_LENGTH;
    private static final int SEED_INDEX              = 2 * KEY_LENGTH;
    private static final int KEYS_LENGTH             = 2 * KEY_LENGTH + SEED_LENGTH;    // for all keys and seed combined
    
    // This is the minimum length for the randomness passed to the library for initializing the PRNG.
    private static final int MIN_RANDOMNESS_LENGTH  = 30;
    // The following is to store what encryption key size to use.
    private static final int KEYSIZE_LENGTH         = 1;
    private static final int KEYSIZE_INDEX          = 0;
    
    // Initialized configuration information
    int ivf = DEFAULT_IVF;
    int dfcs = DEFAULT_DFCS;
    int mpcs = DEFAULT_MPCS;
    
    private byte[] kek;         // Key Encrypting Key
    private byte[] kgk;         // Key Generating Key
    private byte[] seed;        // Initial seed for PRNG
    /**
     * While true, getKeyEncryptingKey derives the KEK from mk and ignores any KEK set directly.
     * readItemsFromFileSys clears this flag so that the KEK read from the file is used.
     */
    private boolean useMK = true;
    private byte[] mk;
             
    private Identity identity;
    
    private int keySize;
    
    private static final int MAX_ENCR_KEY_BYTES  = 272;
    
    public Security() {
        super("Security");
    }
    
    public void setIdentity(Identity identity) {
        this.identity = identity;
    }
    

    /**
     * Set the form of Identity Verification (IV) that the device expects.  The default is 0 (Simple).
     * 
     * @param ivf 0 (Simple) or 1.
     */
    public void setIdentityVerificationForm(int ivf) {
        if (ivf < 0 || ivf > 1) {
            throw new IllegalArgumentException("Invalid form.");
        }
        this.ivf = ivf;
    }
    
    public int getIdentityVerificationForm() {
        return ivf;
    }
    
    
    /**
     * Set the Discovery Broadcast and Facility Broadcast coding scheme for the usage.
     * 
     * @param dfcs 0 (none), 1 or 2.
     */
    public void setDiscoveryFacilityCodingScheme(int dfcs) {
        if (dfcs < 0 || dfcs > 2) {
            throw new IllegalArgumentException("Invalid coding scheme.");
        }
        this.dfcs = dfcs;
    }
    
    public int getDiscoveryFacilityCodingScheme() {
        return dfcs;
    }
    
    
    /**
     * Set the coding scheme for the message passing usage.
     * 
     * @param mpcs 0 (none), 1 or 2.
     */
    public void setMessagePassingCodingScheme(int mpcs) {
        if (mpcs < 0 || mpcs > 2) {
            throw new IllegalArgumentException("Invalid coding scheme.");
        }
        this.mpcs = mpcs;
    }
    
    public int getMessagePassingCodingScheme() {
        return mpcs;
    }
    
    
    public void setUseMasterKey(boolean useMK) {
        this.useMK = useMK;
    }
    
    public boolean isUseMasterKey() {
        return useMK;
    }
    
    
    /**
     * Null clears the master key. Otherwise the input must be exactly MASTER_KEY_LENGTH bytes, and
     * the decrypted result is kept rather than the input.
     */
    public void setMasterKey(byte[] encrMasterKey) {
        if (encrMasterKey == null) {
            mk = null;
        } else {
            if (encrMasterKey.length != MASTER_KEY_LENGTH) {
                throw new IllegalArgumentException("Encrypted master key is incorrect length.");
            }
            mk = KeyMgmt.decryptMasterKey(encrMasterKey);
        }
    }
    
    
    public boolean isMasterKeySet() {
        return mk != null;
    }
    
    
    // Refers to KEY_LENGTH.
    public void setKeyEncryptingKey(byte[] keyEncryptingKey) {
        // Null is accepted and clears the KEK. Any other value must be exactly KEY_LENGTH bytes.
        if (keyEncryptingKey != null && keyEncryptingKey.length != KEY_LENGTH) {
            throw new IllegalArgumentException("Key must be " + KEY_LENGTH 
                                               + " bytes (not " + keyEncryptingKey.length + " bytes).");
        }
        kek = keyEncryptingKey;
    }
    
    
    /**
     * With useMK set, this returns null until a master key is present. Once one is present, it
     * recomputes the KEK from the master key and the device ID on every call and overwrites the
     * kek field. identity must be set before that happens.
     */
    public byte[] getKeyEncryptingKey() {
        if (useMK) {
            if (mk == null) {
                return null;
            } else {
                byte[] id = identity.getDeviceID().getBytes();
                byte[] strKey = KeyHelper.getStratifiedKey(mk, id);
                kek = new byte[KEY_LENGTH];
                // Only the first KEY_LENGTH bytes of the stratified key are used, so it must be at
                // least 32 bytes long.
                System.arraycopy(strKey, 0, kek, 0, kek.length);
            }
        }
        return kek;
    }
    
    
    /**
     * Seeds the shared PRNG, which addItemsToFileSys later uses to fill in a missing KGK or seed.
     * Input shorter than 30 bytes is rejected.
     */
    public void setRandomness(byte[] randomness) {
        if (randomness.length < MIN_RANDOMNESS_LENGTH) {
            throw new IllegalArgumentException("Randomness must be at least " 
                                               + MIN_RANDOMNESS_LENGTH + " bytes long.");
        }
        Random.seedSr(Random.genKseed(randomness), null);
    }
    
    
    // Refers to KEY_LENGTH.
    public void setKeyGeneratingKey(byte[] keyGeneratingKey) {
        if (keyGeneratingKey != null && keyGeneratingKey.length != KEY_LENGTH) {
            throw new IllegalArgumentException("Key must be " + KEY_LENGTH 
                                               + " bytes (not " + keyGeneratingKey.length + " bytes).");
        }
        kgk = keyGeneratingKey;
    }
    
    
    public byte[] getKeyGeneratingKey() {
        return kgk;
    }
    
    
    // Refers to SEED_LENGTH.
    public void setInitialPRNGSeed(byte[] prngSeed) {
        if (prngSeed != null && prngSeed.length != SEED_LENGTH) {
            throw new IllegalArgumentException("Seed must be " + SEED_LENGTH 
                                               + " bytes (not " + prngSeed.length + " bytes).");
        }
        seed = prngSeed;
    }
    
    
    public byte[] getInitialPRNGSeed() {
        return seed;
    }
    
    public void setKeySize(int keySize) {
        // Only these four sizes are allowed, and each fits in the single byte written to the
        // key-size file.
        if ((keySize != 0) && (keySize != 16) && (keySize != 24) && (keySize != 32))
            throw new IllegalArgumentException("Encryption Key Size must be 0, 16, 24, or 32 (not " + 
                    Integer.toString(keySize) + ")");
        this.keySize = keySize;
    }
    
    public int getKeySize() {
        return keySize;
    }
    
    
    /**
     * The options file is always written. The keys and key-size files are written only when ivf is
     * nonzero or a KEK is available.
     */
    void addItemsToFileSys(KFileSystem fs) throws Exception {
        // Top-level (always performed)
        // Validate options.
        validateOptions();
        // Flatten all the options into an array of bytes.
        byte[] flatOptions = new byte[OPTIONS_LENGTH];
        // Each value has already passed its setter's range check (at most 2), so it fits in one
        // byte.
        ByteUtil.setMultiByte(flatOptions, IVF_INDEX, 1, ivf);
        ByteUtil.setMultiByte(flatOptions, DFCS_INDEX, 1, dfcs);
        ByteUtil.setMultiByte(flatOptions, MPCS_INDEX, 1, mpcs);
        // Write these options out to the file system.
        fs.putFile(getOptionsFilename(), flatOptions);
        
        // Subordinate-level (performed only if there are keys and seed to write)
        if (ivf != 0 || getKeyEncryptingKey() != null) {
            // Reaching this point with no KEK means ivf is nonzero, and that form requires a key.
            if (getKeyEncryptingKey() == null) {
                throw new Exception("KEK (or master key) is needed.");
            }
            // If the KGK or seed is not given, generate it from the PRNG.
            if (kgk == null) {
                // A generated KGK or seed stays in its field, so a later write reuses it instead
                // of drawing new bytes. An IllegalStateException from the PRNG leaves the field
                // unset and is reported as a missing KGK or missing randomness.
                kgk = new byte[KEY_LENGTH];
                try {
                    Random.nextBytes(kgk);
                } catch (IllegalStateException e) {
                    kgk = null;
                    throw new Exception("Either KGK needs to be supplied or randomness provided"
                                        + " to generate it.");
                }
            }
            if (seed == null) {
                seed = new byte[SEED_LENGTH];
                try {
                    Random.nextBytes(seed);
                } catch (IllegalStateException e) {
                    seed = null;
                    throw new Exception("Either the seed needs to be supplied or randomness provided"
                                        + " to generate it.");
                }
            }
            
            byte[] flatKeys = new byte[KEYS_LENGTH];
            // This call runs the derivation again when useMK is set.
            System.arraycopy(getKeyEncryptingKey(), 0, flatKeys, KEK_INDEX, KEY_LENGTH);
            System.arraycopy(getKeyGeneratingKey(), 0, flatKeys, KGK_INDEX, KEY_LENGTH);
            System.arraycopy(getInitialPRNGSeed(), 0, flatKeys, SEED_INDEX, SEED_LENGTH);
            // Write these keys out to the file system.
            fs.putFile(getKeysFilename(), flatKeys);
            
            byte[] keySizeBytes = new byte[KEYSIZE_LENGTH];
            ByteUtil.setMultiByte(keySizeBytes, KEYSIZE_INDEX, KEYSIZE_LENGTH, keySize);
            
            // Written only in this branch. Without keys there is no key-size file, and readers
            // treat that as size 0.
            fs.putFile(KEYSIZE_FILENAME, keySizeBytes);
        }
    }
    
    
    /**
     * The options file must exist and be exactly 3 bytes. The keys file is required only when ivf
     * is nonzero. When the keys file is absent, kek, kgk and seed keep their previous values.
     */
    void readItemsFromFileSys(KFileSystem fs) throws Exception {
        // Top-level
        // Read the flat options.
        byte[] flatOptions = fs.getFile(getOptionsFilename());
        if (flatOptions == null) {
            throw new Exception("Options file not present.");
        }
        // Validate length.
        if (flatOptions.length != OPTIONS_LENGTH) {
            throw new Exception("Options file is incorrect length.");
        }
        ivf = ByteUtil.getMultiByte(flatOptions, IVF_INDEX, 1);
        dfcs = ByteUtil.getMultiByte(flatOptions, DFCS_INDEX, 1);
        mpcs = ByteUtil.getMultiByte(flatOptions, MPCS_INDEX, 1);
        // Validate the options.
        validateOptions();
        
        // Subordinate-level
        // Read the flat keys.
        byte[] flatKeys = fs.getFile(getKeysFilename());
        if (flatKeys == null) {
            if (ivf != 0) {
                throw new Exception("Keys file needed and not present.");
            }
        } else {
            // Validate length
            if (flatKeys.length != KEYS_LENGTH) {
                throw new Exception("Keys file is incorrect length.");
            }
            kek = new byte[KEY_LENGTH];
            System.arraycopy(flatKeys, KEK_INDEX, kek, 0, KEY_LENGTH);
            kgk = new byte[KEY_LENGTH];
            System.arraycopy(flatKeys, KGK_INDEX, kgk, 0, KEY_LENGTH);
            seed = new byte[SEED_LENGTH];
            System.arraycopy(flatKeys, SEED_INDEX, seed, 0, SEED_LENGTH);
        }
        
        // From here on, getKeyEncryptingKey returns the KEK loaded from the file instead of
        // deriving one from a master key.
        useMK = false;
        
        // If later version gets keysize, set it properly
        int localVersion = (new Version(fs)).get();
        // The key size is read only when the local version is 4 or higher. Older versions, or a
        // missing file, give 0.
        if(localVersion >= 4) {
            byte[] keySizeBytes = fs.getFile(KEYSIZE_FILENAME);
            if(keySizeBytes != null){
                keySize = ByteUtil.getMultiByte(keySizeBytes, KEYSIZE_INDEX, KEYSIZE_LENGTH);
            } else {
                keySize = 0x00;
            }
        } else {
            keySize = 0x00;
        }
    }
    
    
    /**
     * The KEK, KGK, seed and master key are secret, so only whether each is set is printed. kek is
     * reported as last stored, without running the derivation again.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(); 
        sb.append("Identity Verification Form:       ");
        sb.append(ivf);
        sb.append("\n");
        sb.append("Discovery/Facility Coding Scheme: ");
        sb.append(dfcs);
        sb.append("\n");
        sb.append("Message Passing Coding Scheme:    ");
        sb.append(mpcs);
        sb.append("\n");  
        sb.append("Client Key Size:                  ");
        sb.append(keySize);
        sb.append("\n");
        sb.append("Key Encrypting Key:               ");
        if (kek == null) {
            sb.append("(empty)");
        } else {
            sb.append("(set)");
        }
        sb.append("\n");
        sb.append("Key Generating Key:               ");
        if (kgk == null) {
            sb.append("(empty)");
        } else {
            sb.append("(set)");
        }
        sb.append("\n");
        sb.append("Seed:                             ");
        if (seed == null) {
            sb.append("(empty)");
        } else {
            sb.append("(set)");
        }
        sb.append("\n");
        sb.append("Use Master Key:                   ");
        sb.append(useMK);
        sb.append("\n");
        sb.append("Master Key:                       ");
        if (mk == null) {
            sb.append("(empty)");
        } else {
            sb.append("(set)");
        }
        sb.append("\n");
        return sb.toString();
    }
    
    
    // Convenience method for getting the pathname of the options file (constant)
    private String getOptionsFilename() {
        return OPTIONS_FILENAME;
    }
    
    
    // Convenience method for getting the pathname of the keys file (constant)
    private String getKeysFilename() {
        return KEYS_FILENAME;
    }
    
    
    // Simple identity verification (IVF = 0) only allows coding scheme 'none':
    //         DFCS = 0
    //         MPCS = 0
    private void validateOptions() throws Exception {
        if (ivf == 0) {
            if (dfcs != 0 || mpcs != 0) {
                throw new Exception("Illegal combination of options: Identity verification is set"
                                    + " to simple, but a coding scheme other than 'none' has been"
                                    + " used.");
            }
        }
    }

}
