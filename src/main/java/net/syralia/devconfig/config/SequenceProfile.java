package net.syralia.devconfig.config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.syralia.util.lang.ByteUtil;

/**
 * A sequence profile describes a specific sequence of available network profiles.
 * 
 */
public class SequenceProfile extends NetworkProfile {

    /**
     * The element count and each pool index are written as 2-byte fields.
     */
    protected static final int SEQUENCE_SIZE_LENGTH = 2;
    protected static final int PROFILE_INDEX_LENGTH = 2;

    /**
     * Ordered list of profile references from the pool. The same profile may appear more than
     * once.
     */
    private List sequence;


    public SequenceProfile() {
        init(null);
    }


    public SequenceProfile(String name, ProfilePool profileList) {
        super(name);
        init(profileList);
    }


    /**
     * sequence is created before setProfilePool runs, so the membership check there sees an empty
     * list.
     */
    private void init(ProfilePool profileList) {
        setType(SEQUENCE_TYPE);
        sequence = new ArrayList();
        setProfilePool(profileList);
    }


    /**
     * The new list holds the same profile objects as rhs. Changes to one list do not affect the
     * other.
     */
    public SequenceProfile(SequenceProfile rhs) {
        super(rhs);
        setType(SEQUENCE_TYPE);
        sequence = new ArrayList(rhs.sequence);
    }


    /**
     * Set the original profile pool for this sequence.
     * 
     * @param pool the original profile pool.
     */
    void setProfilePool(ProfilePool pool) {
        // A null pool skips the check. Any element missing from the pool throws before the pool is
        // replaced, so the old pool stays in place.
        if (pool != null && sequence != null) {
            //  Make sure all sequence elements are a part of the pool.
            for (Iterator i = sequence.iterator(); i.hasNext(); ) {
                if (!pool.contains((NetworkProfile) i.next())) {
                    throw new NoSuchElementException("This sequence profile contains a profile not" 
                                                     + " in the profile pool.");
                }
            }
        }
        super.setProfilePool(pool);
    }


    /**
     * Append the given profile to the end of the sequence.
     */
    public void add(NetworkProfile p) {
        // When no pool has been set, any non-null profile is accepted.
        if (p == null) {
            throw new NullPointerException();
        }
        if (profilePool != null && !profilePool.contains(p)) {
            throw new NoSuchElementException("The network profile is not available to be added to" 
                                             + " this sequence.");
        }
        sequence.add(p);
    }
    
    
    /**
     * Remove the given profile from the sequence.
     */
    public void remove(NetworkProfile p) {
        // Removes only the first matching occurrence.
        sequence.remove(p);
    }
    
    
    public Iterator iterator() {
        // Returns an iterator over a copy, so changes made through it never reach the sequence.
        return new ArrayList(sequence).iterator();
    }
    
    
    /**
     * Remove the given profile from the sequence only, every occurrence of it, since it has left
     * the pool.
     */
    void removed(NetworkProfile p) {
        sequence.removeAll(Collections.singletonList(p));
    }
    
    
    /**
     * Layout: the base record, a 2-byte count, then one 2-byte pool index per element. For
     * example, 3 elements add 2 + 6 = 8 bytes. A pool must be set.
     */
    byte[] writeFile(int localVersion) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        
        data.write(super.writeFile(localVersion));
        ByteUtil.writeMultiByte(data, SEQUENCE_SIZE_LENGTH, sequence.size());
        
        for (Iterator i = sequence.iterator(); i.hasNext(); ) {
            ByteUtil.writeMultiByte(data, PROFILE_INDEX_LENGTH, profilePool.getIndex((NetworkProfile) i.next()));
        }
        
        return data.toByteArray();
    }
    
    
    public void verifySettings() throws Exception {
        // No checks are performed for sequence profiles.
    }
    
    
    /**
     * Elements are appended through add, so the pool membership check applies and any existing
     * entries are kept.
     */
    void readFile(int localVersion, byte[] flatdata) throws Exception {
        super.readFile(localVersion, flatdata);
        
        int offset = typeDataOffset;
        // Number of sequence elements
        int numSeqElements = ByteUtil.getMultiByte(flatdata, offset, SEQUENCE_SIZE_LENGTH);
        offset += SEQUENCE_SIZE_LENGTH;
        
        // Read each profile index and add the matching profile from the pool.
        for (int i = 0; i < numSeqElements; i++) {
            int index = ByteUtil.getMultiByte(flatdata, offset, PROFILE_INDEX_LENGTH);
            offset += PROFILE_INDEX_LENGTH;
            add(profilePool.get(index));
        }
    }


    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\n");

        sb.append("Sequence:");

        for (Iterator i = sequence.iterator(); i.hasNext(); ) {
            NetworkProfile np = (NetworkProfile) i.next();
            sb.append("\n  ");
            sb.append("#");
            // -1 when no pool is set, as for a profile outside the pool.
            sb.append(profilePool == null ? -1 : profilePool.getIndex(np));
            sb.append(" ");
            sb.append(np.getName());
        }

        return sb.toString();
    }


    public boolean equals(Object o) {
        if (!(o instanceof SequenceProfile)) {
            return false;
        }
        if (!(super.equals(o))) {
            return false;
        }
        SequenceProfile rhs = (SequenceProfile) o;

        // Order and duplicates both count toward equality.
        return sequence.equals(rhs.sequence);
    }

}
