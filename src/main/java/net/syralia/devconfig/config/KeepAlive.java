/*
 * Holds two sets of keep-alive settings, MT and MDH, each with an rx value, a tx value and a
 * missed-interval count. Setters reject out-of-range input, and getters fall back to defaults when
 * the stored value is below its minimum. Each set is stored in its own six-byte file as three
 * two-byte fields in rx, tx, mi order. That file pair is written only when the inherited version
 * is at least 4, and reading requires both files when the stored Version is at least 4. All fields
 * start at 0, so a fresh object reports defaults through its getters but would write zeros.
 */
package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;

public class KeepAlive extends ConfigItem {

    private final static String MT_KEEPALIVE_FILENAME = "c-mt-ka";
    private final static String MDH_KEEPALIVE_FILENAME = "c-mdh-ka";

    /**
     * Six bytes hold exactly the three two-byte entries (3 × 2 = 6) at offsets 0, 2 and 4.
     */
    private final static int KEEPALIVE_SIZE = 6;
    private final static int KEEPALIVE_ENTRY_SIZE = 2;

    private final static int MIN_MDH_KA = 30;
    private final static int MAX_MDH_KA = 7200;

    private final static int MIN_MDH_MI = 2;
    private final static int MAX_MDH_MI = 64;

    private final static int DEF_MDH_KA = 90;
    private final static int DEF_MDH_MI = 3;

    private final static int MIN_MT_KA = 5;
    private final static int MAX_MT_KA= 7200;

    private final static int MIN_MT_MI = 2;
    private final static int MAX_MT_MI = 64;

    private final static int DEF_MT_KA = 60;
    private final static int DEF_MT_MI = 3;


    private final static int VERSION_4 = 4;

    /**
     * Raw stored values, where 0 means unset; getters map anything below the minimum to the
     * default.
     */
    private int mt_ka_rx = 0;
    private int mt_ka_tx = 0;
    private int mt_ka_mi = 0;

    private int mdh_ka_rx = 0;
    private int mdh_ka_tx = 0;
    private int mdh_ka_mi = 0;
    
    public KeepAlive() {
        super("KeepAlive");
    }
    
    /**
     * Fills the fields straight from the file system, so any exception from reading, including a
     * missing file at version 4 or later, leaves construction failed.
     */
    protected KeepAlive(KFileSystem fileSystem) throws Exception {
        super("KeepAlive");
        readItemsFromFileSys(fileSystem);
    }

    /**
     * An out-of-range argument throws and leaves the current field value unchanged.
     */
    public void setMDH_ka_rx(int mdh_ka) {
        if ((mdh_ka < MIN_MDH_KA) || (mdh_ka > MAX_MDH_KA)) {
            throw new IllegalArgumentException("MDH RX Keep Alive value out of range (" + MIN_MDH_KA + "-" + MAX_MDH_KA + ")");
        } else {
            mdh_ka_rx = mdh_ka;
        }
    }

    public int getMDH_ka_rx() {
        // Only the lower bound is checked here: a fresh object holds 0, which is below 30, so 90
        // is returned. A value above 7200 read from a file is returned unchanged.
        if (mdh_ka_rx < MIN_MDH_KA)  return DEF_MDH_KA;
        else return mdh_ka_rx;
    }

    public void setMDH_ka_tx(int mdh_ka) {
        if ((mdh_ka < MIN_MDH_KA) || (mdh_ka > MAX_MDH_KA)) {
            throw new IllegalArgumentException("MDH TX Keep Alive value out of range (" + MIN_MDH_KA + "-" + MAX_MDH_KA + ")");
        } else {
            mdh_ka_tx = mdh_ka;
        }
    }

    public int getMDH_ka_tx() {
        if (mdh_ka_tx < MIN_MDH_KA) return DEF_MDH_KA;
        else return mdh_ka_tx;
    }

    public void setMDH_ka_mi(int mdh_ka) {
        if ((mdh_ka < MIN_MDH_MI) || (mdh_ka > MAX_MDH_MI)) {
            throw new IllegalArgumentException("MDH Keep Alive Wait count value out of range (" + MIN_MDH_MI + "-" + MAX_MDH_MI + ")");
        } else {
            mdh_ka_mi = mdh_ka;
        }
    }

    public int getMDH_ka_mi() {
        if (mdh_ka_mi < MIN_MDH_MI) return DEF_MDH_MI;
        else return mdh_ka_mi;
    }

    public void setMT_ka_rx(int mt_ka) {
        if ((mt_ka < MIN_MT_KA) || (mt_ka > MAX_MT_KA)) {
            throw new IllegalArgumentException("MT RX Keep Alive value out of range (" + MIN_MT_KA + "-" + MAX_MT_KA + ")");
        } else {
            mt_ka_rx = mt_ka;
        }
    }

    public int getMT_ka_rx() {
        if (mt_ka_rx < MIN_MT_KA) return DEF_MT_KA;
        else return mt_ka_rx;
    }

    public void setMT_ka_tx(int mt_ka) {
        if ((mt_ka < MIN_MT_KA) || (mt_ka > MAX_MT_KA)) {
            throw new IllegalArgumentException("MT TX Keep Alive value out of range (" + MIN_MT_KA + "-" + MAX_MT_KA + ")");
        } else {
            mt_ka_tx = mt_ka;
        }
    }

    public int getMT_ka_tx() {
        if (mt_ka_tx < MIN_MT_KA) return DEF_MT_KA;
        else return mt_ka_tx;
    }

    public void setMT_ka_mi(int mt_ka) {
        if ((mt_ka < MIN_MT_MI) || (mt_ka > MAX_MT_MI)) {
            throw new IllegalArgumentException("MT Keep Alive Wait count value out of range (" + MIN_MT_MI + "-" + MAX_MT_MI + ")");
        } else {
            mt_ka_mi = mt_ka;
        }
    }

    /**
     * For example, if mt_ka_mi is still 0 this returns 3, but a stored 2 is returned as is.
     */
    public int getMT_ka_mi() {
        if (mt_ka_mi < MIN_MT_MI) return DEF_MT_MI;
        else return mt_ka_mi;
    }

    @Override
    public void addItemsToFileSys(KFileSystem fileSysHandle)
        throws Exception
    {
	// A running byte offset into the current buffer, reset to 0 before the MT buffer is filled.
	int filePtr = 0;

	// Below version 4 neither file is written, and existing files are left as they are.
	if (version.get() >= VERSION_4) {

	    byte[] mtData = new byte [KEEPALIVE_SIZE];
	    byte[] mdhData = new byte [KEEPALIVE_SIZE];

	    // Raw fields are written, not getter values, so an unset field is stored as 0 rather than
	    // its default.
	    ByteUtil.setMultiByte(mdhData, filePtr, KEEPALIVE_ENTRY_SIZE, mdh_ka_rx);
	    filePtr += KEEPALIVE_ENTRY_SIZE;
	    ByteUtil.setMultiByte(mdhData, filePtr, KEEPALIVE_ENTRY_SIZE, mdh_ka_tx);
	    filePtr += KEEPALIVE_ENTRY_SIZE;
	    ByteUtil.setMultiByte(mdhData, filePtr, KEEPALIVE_ENTRY_SIZE, mdh_ka_mi);


	    fileSysHandle.putFile(MDH_KEEPALIVE_FILENAME, mdhData);
	    // Without this reset the MT entries would start at offset 4 and overrun the six-byte
	    // buffer.
	    filePtr = 0;

	    ByteUtil.setMultiByte(mtData, filePtr, KEEPALIVE_ENTRY_SIZE, mt_ka_rx);
	    filePtr += KEEPALIVE_ENTRY_SIZE;
	    ByteUtil.setMultiByte(mtData, filePtr, KEEPALIVE_ENTRY_SIZE, mt_ka_tx);
	    filePtr += KEEPALIVE_ENTRY_SIZE;
	    ByteUtil.setMultiByte(mtData, filePtr, KEEPALIVE_ENTRY_SIZE, mt_ka_mi);

	    

	    fileSysHandle.putFile(MT_KEEPALIVE_FILENAME, mtData);

	}
    }

    @Override
    public void readItemsFromFileSys(KFileSystem fileSysHandle)
        throws Exception 
    {

	int filePtr = 0;
	byte[] inData;

	inData = fileSysHandle.getFile(MT_KEEPALIVE_FILENAME);
	byte[] mdhData = fileSysHandle.getFile(MDH_KEEPALIVE_FILENAME);
	// The version that decides whether files are required comes from the file system being read,
	// not from the inherited version that controls writing.
	Version ver = new Version(fileSysHandle);
	// Below version 4 a missing file is tolerated and the MT fields keep their current values.
	if (inData == null) {
	    if (ver.get() >= VERSION_4) {
		throw new IllegalArgumentException("MT Keep Alive data Exception");
	    }
	} else {
	    filePtr = 0;

	    // Reads the same layout the writer produces, with rx at offset 0, tx at 2 and mi at 4.
	    mt_ka_rx = ByteUtil.getMultiByte(inData, filePtr,  KEEPALIVE_ENTRY_SIZE);
	    filePtr += KEEPALIVE_ENTRY_SIZE;
	    mt_ka_tx = ByteUtil.getMultiByte(inData, filePtr,  KEEPALIVE_ENTRY_SIZE);
	    filePtr += KEEPALIVE_ENTRY_SIZE;
	    mt_ka_mi = ByteUtil.getMultiByte(inData, filePtr,  KEEPALIVE_ENTRY_SIZE);
	}

	// The MT fields have already been assigned by this point, so a throw here leaves the object
	// partly updated.
	if (mdhData == null) {
	    if (ver.get() >= VERSION_4) {
		throw new IllegalArgumentException("MDH Keep Alive data Exception");
	    }
	} else {
	    filePtr = 0;

	    mdh_ka_rx = ByteUtil.getMultiByte(mdhData, filePtr,  KEEPALIVE_ENTRY_SIZE);
	    filePtr += KEEPALIVE_ENTRY_SIZE;
	    mdh_ka_tx = ByteUtil.getMultiByte(mdhData, filePtr,  KEEPALIVE_ENTRY_SIZE);
	    filePtr += KEEPALIVE_ENTRY_SIZE;
	    mdh_ka_mi = ByteUtil.getMultiByte(mdhData, filePtr,  KEEPALIVE_ENTRY_SIZE);
	}
    }

    @Override
    public boolean equals(Object other) {

	// The instanceof test also returns false for null.
	if (!(other instanceof KeepAlive)) {
            return false;
        } else {
            KeepAlive keepAlive = (KeepAlive)other;


	    // Raw fields are compared, so an unset 0 and an explicit default of 90 are unequal even
	    // though their getters return the same value.
	    if (this.mdh_ka_rx != keepAlive.mdh_ka_rx) return false;
	    if (this.mdh_ka_tx != keepAlive.mdh_ka_tx) return false;
	    if (this.mdh_ka_mi != keepAlive.mdh_ka_mi) return false;
	    if (this.mt_ka_rx != keepAlive.mt_ka_rx) return false;
	    if (this.mt_ka_tx != keepAlive.mt_ka_tx) return false;
	    if (this.mt_ka_mi != keepAlive.mt_ka_mi) return false;


	    return true;
	}
    }

    @Override
    public String toString() {

	// Prints the raw fields rather than getter defaults, with the MT block first, then a blank
	// line, then the MDH block.
	StringBuilder sb = new StringBuilder();

	sb.append("MT RX Keep Alive: ");
	sb.append(mt_ka_rx);
	sb.append("\n");

	sb.append("MT TX Keep Alive: ");
	sb.append(mt_ka_tx);
	sb.append("\n");

	sb.append("MT Keep Alive Missed Interval: ");
	sb.append(mt_ka_mi);
	sb.append("\n\n");

	sb.append("MDH RX Keep Alive: ");
	sb.append(mdh_ka_rx);
	sb.append("\n");

	sb.append("MDH TX Keep Alive: ");
	sb.append(mdh_ka_tx);
	sb.append("\n");

	sb.append("MDH Keep Alive Missed Interval: ");
	sb.append(mdh_ka_mi);
	sb.append("\n");


	return sb.toString();
    }

}
