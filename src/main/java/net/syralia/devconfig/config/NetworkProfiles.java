package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.lang.exception.DuplicateException;
import net.syralia.util.lang.exception.OverflowException;

/**
 * Represents all configuration for network profiles.
 */
public class NetworkProfiles extends ConfigItem {
    /**
     * The version that a new network profile group starts with.
     */
    private static final int DEFAULT_VERSION = 1;
    /*
     * The highest known version.
     */
    private static final int LATEST_VERSION = 2;
    
    /*
     * All network profile names must begin with this String.
     */
    private static final String NETWORK_PROFILES_FILENAME_PREFIX = "np-";
    /*
     * This file contains general info about the network profiles, like how many
     * there are.
     */
    private static final String INFO_FILENAME = NETWORK_PROFILES_FILENAME_PREFIX +
            "info";
    /*
     * This file contains the default network profile's index among all the
     * profiles.
     */
    private static final String DEFAULT_FILENAME = NETWORK_PROFILES_FILENAME_PREFIX +
            "def";

    /*
     * The default filename prefix for all network profiles.
     */
    private static final String PROFILE_FILENAME_PREFIX = NETWORK_PROFILES_FILENAME_PREFIX + "p-";
    /*
     * The maximum number of profiles this group can contain.
     */
    private static final int MAX_NUMBER_OF_PROFILES = 0x10000;

    /*
     * The byte indexes and lengths used when writing data to / reading data
     * from files.
     */
    private static final int NUMBER_OF_PROFILES_INDEX = 0x00;
    private static final int NUMBER_OF_PROFILES_LENGTH = 2;
    
    /**
     * Info file layout: profile count in bytes 0-1, server-managed flag in byte 2, 3 bytes in
     * total.
     */
    private static final int SERVER_MANAGED_PROFILES_INDEX =
            NUMBER_OF_PROFILES_INDEX + NUMBER_OF_PROFILES_LENGTH;
    private static final int SERVER_MANAGED_PROFILES_LENGTH = 1;
    
    private static final int INFO_LENGTH = NUMBER_OF_PROFILES_LENGTH +
            SERVER_MANAGED_PROFILES_LENGTH;
    
    /**
     * The default file holds the default profile's list index, using the same two-byte width as
     * the count.
     */
    private static final int DEFAULT_INDEX = 0x00;
    private static final int DEFAULT_LENGTH = NUMBER_OF_PROFILES_LENGTH;
    
    /*
     * The list of all the network profiles in the order they are written.
     * Profile 0 is written first, then 1, etc.
     */
    private List networkProfiles = new ArrayList();
    /*
     * This is a set of all the network profile names, and facilitates the
     * checking of name duplicates.
     */
    private Set networkProfileNames = new HashSet();
    
    /*
     * This may be null if there are no network profiles.
     */
    private NetworkProfile defaultProfile = null;
    
    /**
     * A live view of this group's list and name set, handed to every profile it holds. Index
     * lookups follow the current order, so reorder() changes what get() and getIndex() return.
     */
    private ProfilePool profilePool = new ProfilePool() {
        public
        boolean contains(NetworkProfile profile) {
            return networkProfiles.contains(profile);
        }

        public
        boolean contains(String name) {
            return networkProfileNames.contains(name);
        }

        public
        NetworkProfile get(int index) {
            return (NetworkProfile)networkProfiles.get(index);
        }

        public
        int getIndex(NetworkProfile profile) {
            return networkProfiles.indexOf(profile);
        }
    };
    
    /*
     * Whether the profiles are managed by the server.
     */
    private boolean serverManagedProfiles = true;

    /**
     * Creates an empty network profile group.
     */
    public NetworkProfiles() {
        super("Network Profile");
    }

    /**
     * Adds a new network profile to this group.  The first profile added becomes
     * the default network profile.
     * @throws NullPointerException if <code>np</code> is <code>null</code>
     * @throws DuplicateException if the name of <code>np</code> matches a profile
     * already in this group.
     * @throws OverflowException if this group already contains the maximum number
     * of network profiles {@link #maxSize()}
     */
    public void add(NetworkProfile np) {
        // The size check comes before the null check. A full group reports overflow even for a
        // null argument.
        if (networkProfiles.size() == MAX_NUMBER_OF_PROFILES) {
            throw new OverflowException("Too many network profiles.");
        }
        if (np == null) {
            throw new NullPointerException("Network profile may not be null.");
        }
        // Names must be unique. HashSet holds null, so a second profile with a null name is also
        // rejected as a duplicate.
        if (networkProfileNames.contains(np.getName())) {
            throw new DuplicateException("There is already a network profile " +
                    "with \"" + np.getName() + "\" as its name.");
        }
        networkProfiles.add(np);
        networkProfileNames.add(np.getName());
        // Only the first profile added becomes the default. Later adds leave it unchanged.
        if (networkProfiles.size() == 1) {
            defaultProfile = np;
        }
        // The pool is attached only after the list and name set both hold the profile.
        np.setProfilePool(profilePool);
    }

    /**
     * Returns <code>true</code> if a profile named
     * profileName exists in this group.
     * @param profileName The name to search for.
     */
    public boolean getNetworkProfileNames(String profileName) {
        if(networkProfileNames.contains(profileName)){
        	return true;
        }
        else{
            return false;
        }
    }
    
    
    /**
     * Removes <code>np</code> from this group.
     * @throws NullPointerException if <code>np</code> is <code>null</code>
     * @throws NoSuchElementException if <code>np</code> is not in this group.
     */
    public void remove(NetworkProfile np) {
        if (np == null) {
            throw new NullPointerException("Network profile may not be null.");
        }
        if (!networkProfiles.contains(np)) {
            throw new NoSuchElementException("Network profile is not in the " +
                    "list of network profiles.");
        }
        networkProfiles.remove(np);
        networkProfileNames.remove(np.getName());
        // No sequence left in the group may refer to the removed profile.
        for (Iterator iter = networkProfiles.iterator(); iter.hasNext();) {
            Object profile = iter.next();
            if (profile instanceof SequenceProfile) {
                ((SequenceProfile) profile).removed(np);
            }
        }
        // The first profile left becomes the default, or none when the group is empty.
        if (np.equals(defaultProfile)) {
            defaultProfile = networkProfiles.isEmpty() ? null : (NetworkProfile) networkProfiles.get(0);
        }
        // Detaches the profile so it no longer sees this group through its pool.
        np.setProfilePool(null);
    }

    /**
     * Removes all network profiles.
     */
    public void clear() {
        // Every profile is detached before the collections are emptied.
        for (Iterator iter = networkProfiles.iterator(); iter.hasNext();) {
            NetworkProfile np = (NetworkProfile) iter.next();
            np.setProfilePool(null);
        }
        networkProfiles.clear();
        networkProfileNames.clear();
        // An empty group has no default.
        defaultProfile = null;
    }

    /**
     * Each member of <code>newOrder</code> must be in this group and their order should
     * be the order you want them saved in.  Subsequently, the order of the network profiles
     * in this group matches that ordering.
     * @param newOrder the new order for the network profiles.
     * @throws NullPointerException if <code>newOrder</code> is <code>null</code>
     * @throws IllegalArgumentException if its size is different than the group
     * or if it contains different profiles than this group.
     */
    public void reorder(List newOrder) {
        if (newOrder == null) {
            throw new NullPointerException("New order may not be null.");
        }
        // Names are unique, so no two members are equal. Equal size plus equal sets therefore
        // means newOrder is a permutation with no repeats.
        if (newOrder.size() != networkProfiles.size()) {
            throw new IllegalArgumentException("New order is a different " +
                    "length than the old order.");
        }
        if (!new HashSet(newOrder).equals(new HashSet(networkProfiles))) {
            throw new IllegalArgumentException("New order contains different " +
                    "network profiles than the old order.");
        }
        // The name set and the default need no update, since the members are unchanged.
        networkProfiles.clear();
        networkProfiles.addAll(newOrder);
    }
    
    /**
     * Returns an iterator over a copy of the network profiles in this group.
     */
    public Iterator iterator() {
        // Returns a copy, so callers cannot change the list and add() or remove() during iteration
        // does not disturb it.
        return new ArrayList(networkProfiles).iterator();
    }
    
    public int size() {
        return networkProfiles.size();
    }
    
    public
    int maxSize() {
        return MAX_NUMBER_OF_PROFILES;
    }
    
    /**
     * Returns the default network profile.
     */
    public NetworkProfile getDefault() {
        return defaultProfile;
    }

    /**
     * Sets <code>defaultProfile</code> as the default network profile.
     * @throws NullPointerException if defaultProfile is null
     * @throws NoSuchElementException if defaultProfile is not
     * in this group
     */
    public void setDefault(NetworkProfile defaultProfile) {
        if (defaultProfile == null) {
            throw new NullPointerException("Default may not be null.");
        }
        if (!networkProfiles.contains(defaultProfile)) {
            throw new NoSuchElementException("Default is not in the list of " +
                "network profiles.");
        }
        this.defaultProfile = defaultProfile;
    }

    /**
     * Returns <code>true</code> if the profiles of this group are managed by
     * the server.
     */
    public
    boolean isServerManagedProfiles() {
        return serverManagedProfiles;
    }
    
    public
    void setServerManagedProfiles(boolean serverManagedProfiles) {
        this.serverManagedProfiles = serverManagedProfiles;
    }
    
    void addItemsToFileSys(KFileSystem fileSys)
            throws Exception {

        byte[] info = new byte[INFO_LENGTH];
        ByteUtil.setMultiByte(info, NUMBER_OF_PROFILES_INDEX,
                NUMBER_OF_PROFILES_LENGTH, networkProfiles.size());
        Util.setBoolean(info, SERVER_MANAGED_PROFILES_INDEX, serverManagedProfiles);
        fileSys.putFile(INFO_FILENAME, info);

        int index = 0;
        // Profiles are written as np-p-0, np-p-1, ... in list order. The number is the profile's
        // position.
        for (Iterator iter = networkProfiles.iterator(); iter.hasNext(); ++index) {
            NetworkProfile np = (NetworkProfile) iter.next();
            byte[] profileData = np.writeFile(version.get());
            fileSys.putFile(PROFILE_FILENAME_PREFIX + index, profileData);
            
            // Matching is by equals(). Names are unique, so at most one profile matches. An empty
            // group writes no default file, and reading needs none when the count is 0.
            if (np.equals(defaultProfile)) {
                byte[] defaultProfileData = new byte[DEFAULT_LENGTH];
                ByteUtil.setMultiByte(defaultProfileData, DEFAULT_INDEX,
                        DEFAULT_LENGTH, index);
                fileSys.putFile(DEFAULT_FILENAME, defaultProfileData);
            }
        }
    }

    void readItemsFromFileSys(KFileSystem fileSys)
            throws Exception {
        
        byte[] info = fileSys.getFile(INFO_FILENAME);
        if (info == null) {
            throw new Exception("File " + INFO_FILENAME + " missing from " +
                    "file system.");
        }
        int profCount = ByteUtil.getMultiByte(info,
                NUMBER_OF_PROFILES_INDEX, NUMBER_OF_PROFILES_LENGTH);
        if (profCount > MAX_NUMBER_OF_PROFILES) {
            throw new Exception("Too many network profiles (" + profCount + ").");
        }
        serverManagedProfiles = Util.getBoolean(info, SERVER_MANAGED_PROFILES_INDEX);
        
        // Pre-filled with nulls so each profile can be set into its file's slot, even though the
        // two passes read out of order. After both passes every slot is filled.
        networkProfiles = new ArrayList(Collections.nCopies(profCount, null));
        networkProfileNames = new HashSet();
        defaultProfile = null;
        
        /*
         * Non-sequence profiles are read first, then sequence profiles.
         */
        for (int profileFileId = 0; profileFileId < profCount; ++profileFileId) {
            // First pass: non-sequence profiles. Each file is fetched in both passes, and a
            // missing file fails in this first one.
            readProfile(fileSys, PROFILE_FILENAME_PREFIX, profileFileId, new Condition() {
                public boolean eval(byte[] profileFile) {
                    return NetworkProfile.readType(profileFile) != NetworkProfile.SEQUENCE_TYPE;
                }
            });
            
        }
        
        // Second pass: sequence profiles. By now every other profile already sits in its slot and
        // is visible through profilePool.
        for (int profileFileId = 0; profileFileId < profCount; ++profileFileId) {
            readProfile(fileSys, PROFILE_FILENAME_PREFIX, profileFileId, new Condition() {
                public boolean eval(byte[] profileFile) {
                    return NetworkProfile.readType(profileFile) == NetworkProfile.SEQUENCE_TYPE;
                }
            });
        }
            
        if (profCount > 0) {
            byte[] defaultProfileData = fileSys.getFile(DEFAULT_FILENAME);
            if (defaultProfileData == null) {
                throw new Exception("No default profile is specified.");
            }
            int index = ByteUtil.getMultiByte(defaultProfileData,
                    DEFAULT_INDEX, DEFAULT_LENGTH);
            // The index must point inside the profiles just read. Example: with 3 profiles only 0,
            // 1 and 2 are accepted.
            if (index < 0 || index >= networkProfiles.size()) {
                throw new Exception("Illegal default specificiation.");
            }
            this.defaultProfile = (NetworkProfile)networkProfiles.get(index);
        }
    }
    
    private
    void readProfile(KFileSystem fileSys, String profileFilenamePrefix, int profileFileId, Condition readThisProfile)
    throws Exception {
        // Reads file PROFILE_FILENAME_PREFIX + profileFileId and creates the profile only if the
        // condition accepts its raw bytes.
        byte[] profileData = fileSys.getFile(profileFilenamePrefix + profileFileId);
        if (profileData == null) {
            throw new Exception("Couldn't find profile " + profileFileId + ".");
        }
        if (readThisProfile.eval(profileData)) {
            NetworkProfile np = null;
            try {
                // Only the message of the cause is carried into the new exception.
                np = NetworkProfile.create(profileData, version.get(), profilePool);
            }
            catch (Exception e) {
                throw new Exception("Could not create profile #" + profileFileId + ": " +
                        e.getMessage());
            }
            // Duplicate names across files are rejected, the same rule add() enforces.
            if (networkProfileNames.contains(np.getName())) {
                throw new DuplicateException("There is already a network profile " +
                        "with \"" + np.getName() + "\" as its name.");
            }
            // Stored at the file's own index, not appended, so list order matches file numbering.
            networkProfiles.set(profileFileId, np);
            networkProfileNames.add(np.getName());
        }
    }

    void verifySettings()
            throws Exception {
        // Stops at the first profile that fails. Profiles after it are not checked.
        for (Iterator iter = iterator(); iter.hasNext();) {
            NetworkProfile np = (NetworkProfile) iter.next();
            np.verifySettings();
        }
    }

    /**
     * Returns <code>true</code> if <code>profile</code> is in this group and
     * is not a sequence profile.
     */
    public
    boolean contains(NetworkProfile profile) {
        // Unlike the pool's contains(), this excludes sequence profiles.
        return networkProfiles.contains(profile) && profile.getType() != NetworkProfile.SEQUENCE_TYPE;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Server managed profiles: ");
        sb.append(serverManagedProfiles);
        sb.append("\n");
        sb.append("Default: ");
        // Prints -1 when there is no default.
        sb.append(networkProfiles.indexOf(defaultProfile));
        
        int index = 0;
        for (Iterator iter = iterator(); iter.hasNext(); ++index) {
            NetworkProfile np = (NetworkProfile) iter.next();
            sb.append("\n");
            sb.append("Network Profile #");
            sb.append(index);
            sb.append("\n");
            sb.append(StringUtil.wrapLines(np.toString(), Integer.MAX_VALUE, "    "));
        }
        
        return sb.toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NetworkProfiles)) {
            return false;
        }
        NetworkProfiles other = (NetworkProfiles)obj;
        if (this.serverManagedProfiles != other.serverManagedProfiles) {
            return false;
        }
        // Defaults are compared through TestUtil.refEquals. The lists are compared below in order,
        // element by element, with NetworkProfile.equals().
        if (!TestUtil.refEquals(this.defaultProfile, other.defaultProfile)) {
            return false;
        }
        
        if (!this.networkProfiles.equals(other.networkProfiles)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * A test on a profile file's raw bytes. It lets each reading pass choose its profiles without
     * creating them.
     */
    private interface Condition {
        public
        boolean eval(byte[] profileData);
    }
}
