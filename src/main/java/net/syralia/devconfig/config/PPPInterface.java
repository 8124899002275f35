/*
 * Holds the dial-up link settings for one PPP interface (serial line framing, phone number and
 * prefix, outgoing and incoming authentication, LQM/PHC flags and packet size) and moves them
 * between two stored forms. getNetDataElements runs verifySettings and then packs bit rate, phone
 * number and prefix into a NetDataElement params string, which the two-argument constructor parses
 * back. addItemsToFileSys writes each setting as its own small file in a KFileSystem, and
 * readItemsFromFileSys reads those files back, leaving a field unchanged when its file is absent.
 * Only bit rate, phone number and prefix travel through the element; every other setting goes only
 * through the files.
 */
package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;

public class PPPInterface extends NetworkInterface {
    /**
     * Returned by getLabel; the separate PPP_NAME is what the superclass constructor receives.
     */
    public final static String LABEL = "ppp";
    
    public final static int MODEM_TYPE_HAYES = 0;
    public final static int PARITY_NONE = 0;
    public final static int PARITY_EVEN = 1;
    public final static int PARITY_ODD = 2;
    public final static int PARITY_MARK = 3;
    public final static int PARITY_SPACE = 4;

    /**
     * The AUTH_* and RAUTH_* codes share the values 0 to 2, and in both directions only PAP and
     * CHAP cause a name and a password to be written or read.
     */
    public final static int AUTH_NONE = 0;
    public final static int AUTH_PAP = 1;
    public final static int AUTH_CHAP = 2;
    
    public final static int RAUTH_NONE = 0;
    public final static int RAUTH_PAP = 1;
    public final static int RAUTH_CHAP = 2;
    
    private final static String PPP_NAME = "ppp";
    
    /**
     * Byte widths of the numeric files: bit rate uses LONG_SIZE because common rates such as
     * 115200 exceed the 65535 a two-byte field holds, and the other numbers use SHORT_SIZE.
     */
    private final static int SHORT_SIZE = 2;
    private final static int LONG_SIZE = 4;
    
    /**
     * Names of the per-setting files in the KFileSystem; the write and read methods must use the
     * same name and width for each setting.
     */
    private final static String BITRATE_FILENAME = "pppbitrate";
    private final static String MODEM_FILENAME = "pppmodem";
    private final static String PARITY_FILENAME = "pppparity";
    private final static String DBIT_FILENAME = "pppdatabits";
    private final static String SBIT_FILENAME = "pppstopbits";
    
    private final static String AUTH_TYPE_FILENAME = "pppauthtype";
    private final static String AUTH_NAME_FILENAME = "pppauthname";
    private final static String AUTH_PASS_FILENAME = "pppauthpass";
    private final static String RAUTH_TYPE_FILENAME = "ppprauthtype";
    private final static String RAUTH_NAME_FILENAME = "ppprauthname";
    private final static String RAUTH_PASS_FILENAME = "ppprauthpass";
    private final static String LQM_FILENAME = "ppp-lqm";
    private final static String PHC_FILENAME = "ppp-phc";
    private final static String MPS_FILENAME = "ppppacksize";
    
    /**
     * Keys of the space-separated KEY=value pairs in the element params string.
     */
    private final static String BAUD_PARAM = "BAUD";
    private final static String PHONENUM_PARAM = "PHONENUM";
    private final static String PHONEPFX_PARAM = "PHONEPFX";
    
    private int bitRate;
    private int modemType;
    private int modemParity;
    private int modemDBits;
    private int modemSBits;
    /**
     * Parsed with Long.parseLong, so a stored "0012" becomes 12 and is written back as "12"; a
     * prefix that must keep leading digits belongs in modemPhonePfx.
     */
    private long modemPhoneNum;
    private String modemPhonePfx;
    
    private int authType;
    private String authName;
    private String authPass;
    
    private int rAuthType;
    private String rAuthName;
    private String rAuthPass;
    
    private boolean lqmEnabled;
    private boolean phcEnabled;
    private int mps;
    
    /**
     * The strings start empty so that addItemsToFileSys can call getBytes on them for PAP or CHAP
     * even if they were never set; bitRate starts at 0, so verifySettings fails until setBitRate
     * is called.
     */
    public PPPInterface() {
        super(PPP_NAME);
        authName = "";
        authPass = "";
        rAuthName = "";
        rAuthPass = "";
    }
    
    /**
     * Rebuilds from a stored element. BAUD and PHONENUM must parse as numbers or a
     * NumberFormatException is thrown. The authentication strings start empty, as in the other
     * constructor, until set or read from files.
     */
    public PPPInterface(NetData nData, NetDataElement elem) {
        super(nData, elem);
        authName = "";
        authPass = "";
        rAuthName = "";
        rAuthPass = "";
        bitRate = Integer.parseInt(elem.getParam(BAUD_PARAM));
        modemPhoneNum = Long.parseLong(elem.getParam(PHONENUM_PARAM));
        modemPhonePfx = elem.getParam(PHONEPFX_PARAM);
    }
    
    public String getLabel() {
        return LABEL;
    }
    
    public void setLQMEnabled(boolean enabled) {
        lqmEnabled = enabled;
    }
    
    public boolean isLQMEnabled() {
        return lqmEnabled;
    }
    
    public void setPHCEnabled(boolean enabled) {
        phcEnabled = enabled;
    }
    
    public boolean isPHCEnabled() {
        return phcEnabled;
    }
    
    public void setMPS(int lmps) {
        mps = lmps;
    }
    
    public int getMPS() {
        return mps;
    }
    
    public void setBitRate(int i) {
        bitRate = i;
    }
    
    public int getBitRate() {
        return bitRate;
    }
    
    public void setModemType(int i) {
        modemType = i;
    }
    
    public int getModemType() {
        return modemType;
    }
    
    public void setModemParity(int i) {
        modemParity = i;
    }
    
    public int getModemParity() {
        return modemParity;
    }
    
    public void setModemDataBits(int i) {
        modemDBits = i;
    }
    
    public int getModemDataBits() {
        return modemDBits;
    }
    
    public void setModemStopBits(int i) {
        modemSBits = i;
    }
    
    public int getModemStopBits() {
        return modemSBits;
    }
    
    public void setModemPhoneNum(long l) {
        modemPhoneNum = l;
    }
    
    public long getModemPhoneNum() {
        return modemPhoneNum;
    }
    
    public void setModemPhonePfx(String s) {
        modemPhonePfx = s;
    }
    
    public String getModemPhonePfx() {
        return modemPhonePfx;
    }
    
    public void setAuthType(int i) {
        authType = i;
    }
    
    public int getAuthType() {
        return authType;
    }
    
    public void setRAuthType(int i) {
        rAuthType = i;
    }
    
    public int getRAuthType() {
        return rAuthType;
    }
    
    public void setAuthName(String s) {
        authName = s;
    }
    
    public String getAuthName() {
        return authName;
    }
    
    public void setAuthPass(String s) {
        authPass = s;
    }
    
    public String getAuthPass() {
        return authPass;
    }
    
    public void setRAuthName(String s) {
        rAuthName = s;
    }
    
    public String getRAuthName() {
        return rAuthName;
    }
    
    public void setRAuthPass(String s) {
        rAuthPass = s;
    }
    
    public String getRAuthPass() {
        return rAuthPass;
    }

    /**
     * Verification comes first, so an unset bit rate throws before any element is built; the PPP
     * element is placed ahead of the superclass's elements in the returned list.
     */
    public List getNetDataElements() throws Exception {
        verifySettings();
        List elemList = new ArrayList();
        elemList.add(setInterfaceNetDataElement(new NetDataElement()));
        elemList.addAll(super.getNetDataElements());
        return elemList;
    }
    
    protected NetDataElement setInterfaceNetDataElement(NetDataElement elem) {
        // The superclass fills its own fields first, then the link protocol is set to PPP.
        super.setInterfaceNetDataElement(elem);
        elem.setLprotoc(NetDataElement.LPROTOC_PPP);
        elem.setDprotoc(2);
        // Space-separated KEY=value pairs under the same keys the constructor reads back. For
        // example, bit rate 9600, number 12 and prefix "9" give "BAUD=9600 PHONENUM=12
        // PHONEPFX=9". With no prefix the PHONEPFX pair is left out, and it reads back as null.
        String params = BAUD_PARAM + "=" + Integer.toString(bitRate) + " " +
            PHONENUM_PARAM + "=" + Long.toString(modemPhoneNum);
        if (modemPhonePfx != null)
            params += " " + PHONEPFX_PARAM + "=" + modemPhonePfx;
        elem.setParams(params);
        return elem;
    }
    
    /**
     * Prefixes any failure message with the interface type, so an unset bit rate reports "PPP
     * interface:\nBit rate not set.".
     */
    void verifySettings() throws Exception {
        try {
            verifySettingsHelper();
        } catch (Exception e) {
            // Only the message survives the rethrow; the original exception's type and stack trace
            // are not attached.
            throw new Exception("PPP interface:\n" + e.getMessage());
        }
    }
    
    /**
     * The only check is a nonzero bit rate; phone number, parity, bits and authentication values
     * are accepted as they are.
     */
    private void verifySettingsHelper() throws Exception {
        if (bitRate == 0) throw new Exception("Bit rate not set.");
    }
    
    void addItemsToFileSys(KFileSystem kfs) throws Exception {
        // LQM and PHC are stored as flags by presence: a one-byte file is written only when the
        // flag is on, and readItemsFromFileSys tests only whether the file exists, never its
        // contents.
        byte[] boolDat = new byte[1];
        if (isLQMEnabled()) kfs.putFile(LQM_FILENAME, boolDat);
        if (isPHCEnabled()) kfs.putFile(PHC_FILENAME, boolDat);
        // A fresh array is allocated for each file rather than one buffer being reused across
        // putFile calls.
        byte[] intDat = new byte[SHORT_SIZE];
        ByteUtil.setMultiByteL(intDat, 0, SHORT_SIZE, getMPS());
        kfs.putFile(MPS_FILENAME, intDat);
        intDat = new byte[SHORT_SIZE];
        ByteUtil.setMultiByteL(intDat, 0, SHORT_SIZE, getModemType());
        kfs.putFile(MODEM_FILENAME, intDat);
        intDat = new byte[LONG_SIZE];
        ByteUtil.setMultiByteL(intDat, 0, LONG_SIZE, getBitRate());
        kfs.putFile(BITRATE_FILENAME, intDat);
        intDat = new byte[SHORT_SIZE];
        ByteUtil.setMultiByteL(intDat, 0, SHORT_SIZE, getModemParity());
        kfs.putFile(PARITY_FILENAME, intDat);
        intDat = new byte[SHORT_SIZE];
        ByteUtil.setMultiByteL(intDat, 0, SHORT_SIZE, getModemDataBits());
        kfs.putFile(DBIT_FILENAME, intDat);
        intDat = new byte[SHORT_SIZE];
        ByteUtil.setMultiByteL(intDat, 0, SHORT_SIZE, getModemStopBits());
        kfs.putFile(SBIT_FILENAME, intDat);
        
        intDat = new byte[SHORT_SIZE];
        int authType = getAuthType();
        ByteUtil.setMultiByteL(intDat, 0, SHORT_SIZE, authType);
        kfs.putFile(AUTH_TYPE_FILENAME, intDat);
        // Name and password files are written only for PAP or CHAP, encoded with the platform
        // default charset, which readItemsFromFileSys also uses through new String(byte[]).
        if (authType == AUTH_PAP || authType == AUTH_CHAP) {
            kfs.putFile(AUTH_NAME_FILENAME, getAuthName().getBytes());
            kfs.putFile(AUTH_PASS_FILENAME, getAuthPass().getBytes());
        }
        
        intDat = new byte[SHORT_SIZE];
        int rAuthType = getRAuthType();
        ByteUtil.setMultiByteL(intDat, 0, SHORT_SIZE, rAuthType);
        kfs.putFile(RAUTH_TYPE_FILENAME, intDat);
        if (rAuthType == RAUTH_PAP || rAuthType == RAUTH_CHAP) {
            kfs.putFile(RAUTH_NAME_FILENAME, getRAuthName().getBytes());
            kfs.putFile(RAUTH_PASS_FILENAME, getRAuthPass().getBytes());
        }
    }
    
    /**
     * Each setting changes only when its file is found, so absent files leave the current values
     * in place; the LQM and PHC flags are the exception and are always reset, false when their
     * files are missing.
     */
    void readItemsFromFileSys(KFileSystem kfs) throws Exception {
        setLQMEnabled(kfs.getFile(LQM_FILENAME) != null);
        setPHCEnabled(kfs.getFile(PHC_FILENAME) != null);

        byte[] data = kfs.getFile(MPS_FILENAME);
        if (data != null)
            setMPS(ByteUtil.getMultiByteL(data, 0, SHORT_SIZE));

        data = kfs.getFile(MODEM_FILENAME);
        if (data != null)
            setModemType(ByteUtil.getMultiByteL(data, 0, SHORT_SIZE));

        data = kfs.getFile(BITRATE_FILENAME);
        if (data != null)
            setBitRate(ByteUtil.getMultiByteL(data, 0, LONG_SIZE));

        data = kfs.getFile(PARITY_FILENAME);
        if (data != null)
            setModemParity(ByteUtil.getMultiByteL(data, 0, SHORT_SIZE));

        data = kfs.getFile(DBIT_FILENAME);
        if (data != null)
            setModemDataBits(ByteUtil.getMultiByteL(data, 0, SHORT_SIZE));

        data = kfs.getFile(SBIT_FILENAME);
        if (data != null)
            setModemStopBits(ByteUtil.getMultiByteL(data, 0, SHORT_SIZE));

        int authType;
        data = kfs.getFile(AUTH_TYPE_FILENAME);
        // The name and password files are read only when the stored type is PAP or CHAP, mirroring
        // addItemsToFileSys; for any other type, leftover name or password files are ignored.
        if (data != null) {
            authType = ByteUtil.getMultiByteL(data, 0, SHORT_SIZE);
            setAuthType(authType);
            if (authType == AUTH_PAP || authType == AUTH_CHAP) {
                data = kfs.getFile(AUTH_NAME_FILENAME);
                if (data != null)
                    setAuthName(new String(data));
                data = kfs.getFile(AUTH_PASS_FILENAME);
                if (data != null)
                    setAuthPass(new String(data));
            }
        }

        int rAuthType;
        data = kfs.getFile(RAUTH_TYPE_FILENAME);
        if (data != null) {
            rAuthType = ByteUtil.getMultiByteL(data, 0, SHORT_SIZE);
            setRAuthType(rAuthType);
            // AUTH_PAP and AUTH_CHAP equal RAUTH_PAP and RAUTH_CHAP, so this test selects the same
            // types as the write side.
            if (rAuthType == AUTH_PAP || rAuthType == AUTH_CHAP) {
                data = kfs.getFile(RAUTH_NAME_FILENAME);
                if (data != null)
                    setRAuthName(new String(data));
                data = kfs.getFile(RAUTH_PASS_FILENAME);
                if (data != null)
                    setRAuthPass(new String(data));
            }
        }
    }
    
    public String toString() {
        return "// PPPInterface";
    }
}
