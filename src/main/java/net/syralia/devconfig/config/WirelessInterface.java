package net.syralia.devconfig.config;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.IPAddress;

/**
 * Provides functionality to configure and set the parameters associated 
 * with the wireless interface
 */
public class WirelessInterface extends NetworkInterface 
{
    // Label used to denote wireless interface within NetData
    static public final String LABEL = "wireless";
    
    
    /** 
     * <code>WIRELESS_NAME</code> is the operating platform's name of the wireless interface.
     */
    private static final String WIRELESS_NAME = "wl1";
    
    /** 
     * <code>EMPTY_IPADDRESS</code> defines a zeroed IP address (0.0.0.0)
     */
    private static final IPAddress EMPTY_IPADDRESS = new IPAddress("0.0.0.0");
    
    /**
     * <code>DHCP_FILENAME</code> tag used to specify if wireless interface uses DHCP
     */
    private static final String DHCP_FILENAME = "useDHCP";
    
    /**
     * <code>CHANNEL_FILENAME</code> tag used to specify channel
     */
    private static final String CHANNEL_FILENAME = "wlchan";
    
    /**
     * <code>KEY_FILENAME</code> tag used to specify key
     */
    private static final String KEY_FILENAME = "wlkey";
    
    /**
     * <code>SSID_FILENAME</code> tag used to specify SSID
     */
    private static final String SSID_FILENAME = "wlssid";
    
    
    // Channel info
    private static final int CHANNEL_MIN = 0;
    /**
     * Unlike the profile, 0 here is simply the low end of the range. The channel is stored as two
     * bytes in the wlchan file.
     */
    private static final int CHANNEL_MAX = 14;
    private static final int CHANNEL_LENGTH = 2;
    
    // Key length info
    private static final int WEP_KEY_LENGTH_64BIT = 5;
    private static final int WEP_KEY_LENGTH_128BIT = 13;
    
    // SSID info
    private static final int MAX_SSID_LENGTH = 32;

    // Determines if the wireless interface uses DHCP.
    private boolean useDHCP;
    
    // The wireless channel.
    private int channel;
    
    // The WEP key for the wireless interface.
    private byte[] key;
    
    // The SSID for the wireless interface.
    private String ssid;
    
    /**
     * Constructs a new WirelessInterface object with default parameter settings.
     */ 
    public WirelessInterface() {
        super(WIRELESS_NAME);
        useDHCP = true; // default for DHCP enabled
        channel = 0;
        key = null; // no WEP key to start with
        ssid = ""; // empty SSID
    }
    
    /**
     * Creates a new wireless interface from the given network data.
     * @param netData Flash structure containing the network data
     * @param nde A netdataelement member of the netdata
     */
    public WirelessInterface(NetData netData, NetDataElement nde) {
        super(netData, nde);
        // a zeroed address means DHCP is used
        useDHCP = EMPTY_IPADDRESS.equals(this.getIPAddress());
        if (useDHCP) {
            this.setIPAddress(null);
            this.setNetMask(null);
        }
    }
    
    
    /**
     * Provides access to the unique label of the wireless interface
     */
    @Override
    public String getLabel() { return LABEL; }
    
    public void setUseDHCP(boolean enable) { useDHCP = enable; }
    
    /**
     * Indicates whether DHCP is enabled for this network interface
     */
    public boolean isUseDHCP() {return useDHCP; }
    
    
    /**
     * Indicates the channel used for transmitting over the wireless interface.
     * @throws IllegalArgumentException Invalid channel value specified
     */
    public void setChannel(int channel) {
        // Accepts 0 through 14 inclusive.
        if ((channel < CHANNEL_MIN)
                || (channel > CHANNEL_MAX)) {
            
            String errorMsg = "Bad channel value '" + channel + "' - channel "
                    + "must be between " + CHANNEL_MIN + " and "
                    + CHANNEL_MAX + " inclusive.";
            throw new IllegalArgumentException(errorMsg);
        }
        this.channel = channel;
    }
    
    public int getChannel() {
        return channel;
    }
    
    
    /**
     * Sets the WEP encryption key for the wireless interface.
     * @throws IllegalArgumentException Invalid WEP key specified
     */
    public void setKey(byte[] key) {
        if (key == null) {
            this.key = null;
            return;
        }
        
        // No key type is stored, so the length alone separates 64-bit (5 bytes) from 128-bit (13
        // bytes).
        if ((key.length != WEP_KEY_LENGTH_64BIT)
                && (key.length != WEP_KEY_LENGTH_128BIT)) {
            
            String errorMsg = "Bad key length '" + key.length + "' - key "
                + "length must be either " + WEP_KEY_LENGTH_64BIT 
                + " or " + WEP_KEY_LENGTH_128BIT + ".";
            throw new IllegalArgumentException(errorMsg);
        }        
        // A copy is kept, so the caller's array can change without affecting this interface.
        this.key = new byte[key.length];
        System.arraycopy(key, 0, this.key, 0, key.length);
    }
    
    public byte[] getKey() {
        if (key == null) {
            return null;
        }
        byte[] ret = new byte[key.length];
        System.arraycopy(key, 0, ret, 0, key.length);
        return ret;
    }
    
    
    /**
     * Sets the SSID of the wireless network to join.
     * @throws IllegalArgumentException Invalid SSID specified
     */
    public void setSSID(String ssid) {
        if (ssid == null) {
            throw new IllegalArgumentException("SSID must not be null.");
        }
        
        if (ssid.length() > MAX_SSID_LENGTH) {
            String errorMsg = "Bad SSID length '" + ssid.length() + "' - SSID "
                    + "length must be less than or equal to " 
                    + MAX_SSID_LENGTH + ".";
            throw new IllegalArgumentException(errorMsg);
        }        
        this.ssid = ssid;        
    }
    
    public String getSSID() {
        return ssid;
    }
    
    
    /**
     * Provides access to the wireless interface's information in netdata
     * format.
     */
    @Override
    public List getNetDataElements() throws Exception {
        // Fails before any element is built if static addressing is incomplete.
        verifySettings();
        
        List netDataElements = new ArrayList();
        netDataElements.add(this.setInterfaceNetDataElement(new NetDataElement()));
        
        // With DHCP only the interface element is produced; the address elements are added only
        // for static settings.
        if (!useDHCP) {
            netDataElements.addAll(super.getNetDataElements());
        }
        return netDataElements;
    }
    
    
    /**
     * Configures the base information for the Network Element.
     * @param nde The network Element to reference to this interface
     * @return nde The network element with all base information assigned to it
     */
    @Override
    protected NetDataElement setInterfaceNetDataElement(NetDataElement nde) {
        super.setInterfaceNetDataElement(nde);
        
        if (useDHCP) {
            // A zeroed address is what the netData constructor reads back as DHCP, so writing and
            // reading stay in step.
            nde.setIaddr(NetDataElement.EMPTY_IADDR);
        }
        
        // Set on every wireless element, whether DHCP or static.
        nde.setLprotoc(NetDataElement.LPROTOC_WIRELESS);
        
        return nde;
    }
    
    
    /**
     * Ensures this interface's settings are valid, specifically that all settings
     * are valid if not using DHCP.
     */
    @Override
    void verifySettings() throws Exception {
        // Under DHCP the base address checks are skipped entirely. The rethrow prefixes the base
        // message with the reason it applies.
        if (!useDHCP) {
            try {
                super.verifySettings();
            } catch (Exception e) {
                throw new Exception("DHCP is off but " + e.getMessage());
            }
        }
    }
    
    
    /**
     * Adds the items describing the wireless interface to the given file system.
     * @throws Exception Unable to add an item to the file system.
     */
    @Override
    void addItemsToFileSys(KFileSystem fileSystem) throws Exception {
        
        // DHCP is marked by the file's presence alone, and its content is one zero byte.
        // readItemsFromFileSys tests only whether it exists.
        if (isUseDHCP()) {
            fileSystem.putFile(DHCP_FILENAME, new byte[1]);
        }
        
        // write channel (always in there, even if 0)
        byte[] chanArray = new byte[CHANNEL_LENGTH];
        ByteUtil.setMultiByte(chanArray, 0, CHANNEL_LENGTH, channel);
        fileSystem.putFile(CHANNEL_FILENAME, chanArray);
        
        // write key (if non-null)
        if (key != null) {
            fileSystem.putFile(KEY_FILENAME, key);
        }
        
        // write SSID
        fileSystem.putFile(SSID_FILENAME, ssid.getBytes("US-ASCII"));
    }
    
    
    /**
     * Sets the values for wireless configuration based on items found in the given
     * file system.
     */
    @Override
    void readItemsFromFileSys(KFileSystem kFileSystem) {

        // Whether the useDHCP file exists decides this, whatever its content.
        setUseDHCP(!(kFileSystem.getFile(DHCP_FILENAME)==null));
        channel = ByteUtil.getMultiByte(kFileSystem.getFile(CHANNEL_FILENAME), 0, CHANNEL_LENGTH);
        key = kFileSystem.getFile(KEY_FILENAME);
        try {
            // US-ASCII is a charset every Java platform must support, so the catch does not run in
            // practice.
            ssid = new String( kFileSystem.getFile(SSID_FILENAME), "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            // should not happen
        }
    }
    
    
    /**
     * Provides a string representation of the object.
     */
    @Override
    public String toString() { return "// WirelessInterface"; }
    
}
