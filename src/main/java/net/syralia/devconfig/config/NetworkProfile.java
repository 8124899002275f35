package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;

/**
 * An abstract network profile.  Network profile types extend this class to
 * implement profile-specific fields.
 * The fields common to all network profiles are ID, flags, type, name, and comport.
 */
public abstract class NetworkProfile {

    /**
     * This is a preferred default ID for the network profile.
     */
    public static final int DEFAULT_ID = 0xf000;

    /*
     * Masks for reading and writing flags.
     */
    private static final int DISPLAY_ON_DEVICE_FLAG = 0x8000;
    /**
     * Both flags live in the two-byte flags field: display-on-device is the top bit (0x8000) and
     * use-only the next (0x4000). Other bits are ignored on read and written as zero.
     */
    private static final int USE_ONLY_FLAG = 0x4000;

    /*
     * The byte indexes and lengths used when writing data to / reading data
     * from files.
     */
    private static final int ID_INDEX = 0x00;
    /**
     * File layout: ID in bytes 0-1, flags in bytes 2-3, type in byte 4. After these come the name
     * and the comport, each written by Util.writeString with a one-byte length argument.
     */
    private static final int ID_LENGTH = 2;
    private static final int FLAGS_INDEX = ID_INDEX + ID_LENGTH;
    private static final int FLAGS_LENGTH = 2;
    private static final int TYPE_INDEX = FLAGS_INDEX + FLAGS_LENGTH;
    private static final int TYPE_LENGTH = 1;

    /**
     * 0xff = 255 is the largest value one byte holds. It bounds the type code and the comport
     * length.
     */
    private static final int ONE_BYTE_LENGTH = 0xff;

    public static final int MIN_NAME_LENGTH = 1;
    public static final int MAX_NAME_LENGTH = 16;

    /**
     * The comport is written with a one-byte length, so at most 255 characters.
     */
    private static final int MAX_COMPORT_LENGTH = ONE_BYTE_LENGTH;

    /**
     * Type codes as stored in the type byte. Any other value makes create() throw.
     */
    static final int MODEMPPP_TYPE = 0x00;
    static final int ETHERNET_TYPE = 0x01;
    static final int W802DOT11B_TYPE = 0x02;
    static final int SEQUENCE_TYPE = 0x80;
    
    /*
     * Whether this profile should be displayed on the device.
     */
    private boolean displayOnDevice;
    /*
     * Whether this profile is marked use-only.
     */
    private boolean useOnly;

    /*
     * The profile type.  This is written to the device when the profile is written.
     */
    private int type;
    
    /*
     * The number that this profile is referred to by on the device.
     */
    private int id;
    /*
     * This is the name that will be displayed on the device. 
     */
    private String name;
    /*
     * The comport used by this profile.
     */
    private String comport;

    /*
     * This is set by NetworkProfiles.add(NetworkProfile) and when profiles are
     * read from the file system.
     */
    protected ProfilePool profilePool;
    
    /*
     * This is a byte offset that is used when reading from the file; after the
     * common fields are read it points at the type-specific data.
     */
    int typeDataOffset;

    /**
     * This constructor is used internally among the network profile classes.
     */
    NetworkProfile() {
        // The cast picks the String constructor. A bare null would match the copy constructor too
        // and not compile.
        this((String) null);
    }

    /**
     * Creates a new network profile with the specified name.
     * @param name the name of the network profile
     */
    NetworkProfile(String name) {
        // Type is not set here and stays 0 (MODEMPPP_TYPE) unless a subclass sets it. Comport
        // stays null. A null name is accepted now but fails verifySettings() at write time.
        setId(DEFAULT_ID);
        setDisplayOnDevice(true);
        setUseOnly(false);
        setName(name);
    }

    /**
     * Creates a new network profile from another network profile.  The newly created
     * profile will have the same properties as the old profile, including its
     * profile pool.
     */
    NetworkProfile(NetworkProfile orig) {
        // Copying goes through the setters, so the copy obeys the same name, comport and type
        // limits as the original.
        setId(orig.id);
        setDisplayOnDevice(orig.displayOnDevice);
        setUseOnly(orig.useOnly);
        setName(orig.name);
        setType(orig.type);
        setComport(orig.comport);
        setProfilePool(orig.profilePool);
    }

    /**
     * Creates the appropriate instance of a
     * network profile class to match the file data.
     */
    static NetworkProfile create(byte[] profileFile, int profileVer) throws Exception {
        return create(profileFile, profileVer, null);
    }
    
    /**
     * Creates the appropriate instance of a network profile class to match the file data.
     * @param profileFile the contents of the network profile file
     * @param profileVer the version of the network profile file
     * @param profilePool the profile pool that the new profile is attached to
     */
    static NetworkProfile create(byte[] profileFile, int profileVer, ProfilePool profilePool) throws Exception {
        NetworkProfile profile = null;
        /*
         * Version 0 files are always read as modem/PPP profiles.
         */
        if (profileVer == 0) {
            // A version 0 file is never checked for its type byte.
            profile = new ModemPppProfile();
            profile.setProfilePool(profilePool);
            profile.readFile(profileVer, profileFile);
            return profile;
        }
        // Reads the single byte at offset 4 (TYPE_INDEX).
        int profType = readType(profileFile);
        switch ( profType ) {
        case MODEMPPP_TYPE:
            profile = new ModemPppProfile();
            break;
        case ETHERNET_TYPE:
            profile = new EthernetProfile();
            break;
        case W802DOT11B_TYPE:
            profile = new W802Dot11BProfile();
            break;
        case SEQUENCE_TYPE:
            profile = new SequenceProfile();
            break;
        default:
            // readProfile() wraps this message with the file number.
            throw new Exception("Profile type " + profType + " is unknown.");
        }
        // The pool is attached before readFile() so it is already in place while the file is read.
        profile.setProfilePool(profilePool);
        profile.readFile(profileVer, profileFile);
        return profile;
    }

    /**
     * Reads the profile type from the profile file data.
     */
    static int readType(byte[] profileFile) {
        return ByteUtil.getMultiByte(profileFile, TYPE_INDEX, TYPE_LENGTH);
    }
    
    /**
     * Returns the profile type
     */
    public int getType() { return type; }

    /**
     * Sets the profile type.
     * @param profType the type, between 0 and 255
     */
    void setType(int profType) {
        // The type is written with a single bout.write(), which keeps only one byte. Hence the
        // 0-255 range.
        if (profType < 0 || profType > ONE_BYTE_LENGTH) {
            throw new IllegalArgumentException("Invalid type.");
        }
        
        type = profType;
    }
    
    /**
     * Returns the profile id.
     * @see #DEFAULT_ID
     */
    public int getId() { return id; }

    /**
     * Sets the profile id.
     * @see #DEFAULT_ID
     */
    public void setId(int id) {
        this.id = id;
    }
    
    /**
     * Returns the name of this profile.
     */
    public String getName() { return name; }

    /**
     * Sets the name of this profile.
     * @throws IllegalArgumentException if <code>name</code> is shorter than
     * <code>MIN_NAME_LENGTH</code> or longer than <code>MAX_NAME_LENGTH</code>
     */
    public void setName(String name) {
        // Null is allowed here. An empty string is not: names are 1 to 16 characters.
        if (name != null && name.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("The name must be at most " + MAX_NAME_LENGTH + " characters.");
        }
        if (name != null && name.length() < MIN_NAME_LENGTH) {
            throw new IllegalArgumentException("The name must be at least " + MIN_NAME_LENGTH + " character.");
        }
        this.name = name;
    }
    
    /**
     * Returns the comport used by this profile.  This may be <code>null</code>.
     */
    public String getComport() { return comport; }

    /**
     * Sets the comport used by this profile.
     * @see #getComport()
     */
    public void setComport(String comport) {
        // Null means no comport. readFile() turns an empty comport into null.
        if (comport != null && comport.length() > MAX_COMPORT_LENGTH) {
            throw new IllegalArgumentException("Comport too long.");
        }
        this.comport = comport;
    }

    /**
     * Returns <code>true</code> if this profile should be displayed on devices.
     */
    public boolean isDisplayOnDevice() { return displayOnDevice; }

    /**
     * Sets whether or not this profile should be displayed on devices.
     */
    public void setDisplayOnDevice(boolean displayOnDevice) {
        this.displayOnDevice = displayOnDevice;
    }
    
    /**
     * Returns <code>true</code> if this profile is marked use-only, otherwise
     * returns <code>false</code>.
     */
    public boolean isUseOnly() { return useOnly; }

    /**
     * Sets whether or not this profile is marked use-only.
     * @see #isUseOnly()
     */
    public void setUseOnly(boolean useOnly) {
        this.useOnly = useOnly;
    }
    
    /**
     * Returns the on-device file data for this profile.
     */
    byte[] writeFile(int profileFileVer) throws Exception {
        // Runs first, so no bytes are produced for a profile that fails verification, for example
        // one with no name.
        verifySettings();
        
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        
        /*
         * Write profile id.
         */
        ByteUtil.writeMultiByte(bout, ID_LENGTH, id);

        /*
         * Write flags.
         */
        int flags = 0;
        if (displayOnDevice) { flags |= DISPLAY_ON_DEVICE_FLAG; }
        if (useOnly) { flags |= USE_ONLY_FLAG; }
        // Example: display on and use-only off gives flags 0x8000.
        ByteUtil.writeMultiByte(bout, FLAGS_LENGTH, flags);

        /*
         * Write type.
         */
        bout.write(type);

        /*
         * Write name.
         */
        Util.writeString(bout, 1, name);

        /*
         * Write comport.
         */
        Util.writeString(bout, 1, comport);

        return bout.toByteArray();
    }

    /**
     * This should be overridden to make sure that all the settings for a
     * certain type of profile have appropriate values
     * before writing the data to the device.  Remember to call
     * <code>super.verifySettings()</code>.
     */
    public void verifySettings() throws Exception {
        /*
         * Make sure a name was specified.
         */
        if (name == null) {
            throw new Exception("No name specified.");
        }
    }

    /**
     * Reads data from the on-device file data into the settings for this
     * profile.
     */
    void readFile(int profileFileVer, byte[] profileFile) throws Exception {
        // Only the common header is read here. Subclasses continue from typeDataOffset.
        ByteArrayInputStream bi = new ByteArrayInputStream(profileFile);

        // Reset on every read so a re-read does not add to the previous offset.
        typeDataOffset = 0;
        
        /*
         * Read id.
         */
        byte[] id = new byte[ID_LENGTH];
        bi.read(id);
        typeDataOffset += id.length;
        setId(ByteUtil.getMultiByte(id, 0, id.length));
        
        /*
         * Read flags.
         */
        byte[] flagNum = new byte[FLAGS_LENGTH];
        bi.read(flagNum);
        typeDataOffset += flagNum.length;
        int flags = ByteUtil.getMultiByte(flagNum, 0, flagNum.length);
        boolean displayOnDevice = (flags & DISPLAY_ON_DEVICE_FLAG) != 0;
        setDisplayOnDevice(displayOnDevice);
        boolean useOnly = (flags & USE_ONLY_FLAG) != 0;
        setUseOnly(useOnly);

        /*
         * Read type.
         */
        type = bi.read();
        // One byte for the type. The type is assigned directly, without the setType() range check.
        ++typeDataOffset;

        /*
         * Read name.
         */
        String name = Util.readString(bi, 1);
        // The +1 counts the one-byte length in front of the string. Example: name "Office" (6) and
        // comport "COM1" (4) give 2 + 2 + 1 + 7 + 5 = 17.
        typeDataOffset += name.length() + 1;
        // An empty stored name becomes null. setName() accepts that, but verifySettings() rejects
        // it before the next write.
        if (name.length() == 0) {
            name = null;
        }
        setName(name);
        
        /*
         * Read comport.
         */
        String comport = Util.readString(bi, 1);
        typeDataOffset += comport.length() + 1;
        // An empty stored comport becomes null, the "no comport" state of getComport().
        if (comport.length() == 0) {
            comport = null;
        }
        setComport(comport);
    }
    
    /**
     * NetworkProfiles sets this on add and read, and sets it to null on remove and clear.
     */
    void setProfilePool(ProfilePool profilePool) {
        this.profilePool = profilePool;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ID: ");
        sb.append(id);
        sb.append("\n");
        sb.append("Flags:\n");
        sb.append("    Display on device: ");
        sb.append(displayOnDevice);
        sb.append("\n");
        sb.append("    Use only: ");
        sb.append(useOnly);
        sb.append("\n");
        sb.append("Type: ");
        switch (type) {
        case MODEMPPP_TYPE:
            sb.append("Modem/PPP");
            break;
        case ETHERNET_TYPE:
            sb.append("Ethernet");
            break;
        case W802DOT11B_TYPE:
            sb.append("802.11b");
            break;
        case SEQUENCE_TYPE:
            sb.append("sequence");
            break;
        default:
            sb.append("Unknown type ");
            sb.append(type);
            break;
        }
        sb.append("\n");
        sb.append("Name: ");
        sb.append(name);
        sb.append("\n");
        sb.append("Comport: ");
        sb.append(comport);
        sb.append("\n");
        
        return sb.toString();
    }
    
    /**
     * Compares only the common fields: id, both flags, type, name and comport. The profile pool
     * and any subclass fields take no part.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof NetworkProfile)) {
            return false;
        }
        NetworkProfile other = (NetworkProfile)obj;
        if (this.id != other.id) {
            return false;
        }
        if (this.displayOnDevice != other.displayOnDevice) {
            return false;
        }
        if (this.useOnly != other.useOnly) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        if (!TestUtil.refEquals(this.name, other.name)) {
            return false;
        }
        if (!TestUtil.refEquals(this.comport, other.comport)) {
            return false;
        }
        return true;
    }
}
