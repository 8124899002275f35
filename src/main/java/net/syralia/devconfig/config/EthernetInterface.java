/*
 * Models the Ethernet network interface: DHCP or static addressing, a driver type, and a MAC
 * address that only one driver accepts. It can be built from a network-data element and turned
 * back into network-data elements after validation. It is also saved to the configuration file
 * system as a DHCP marker file and a MAC file.
 */
package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.net.EtherAddress;
import net.syralia.util.net.IPAddress;

public class EthernetInterface extends NetworkInterface {

	public static final String LABEL = "ethernet";
	public static final int DRIVER_PICO = 3;
	public static final int DRIVER_N186 = 1;

	private final static String ETHERNET_NAME = "eth";
	private final static IPAddress EMPTY_IPADDRESS = new IPAddress("0.0.0.0");
	private final static String DHCP_FILENAME = "useDHCP";
	private final static String MAC_FILENAME = "mac";

	private boolean useDHCP;
	private EtherAddress macAddress;
	private int driverType;
	
	public EthernetInterface() {
		super(ETHERNET_NAME);
		useDHCP = true;
		driverType = 0;
	}
	
	public EthernetInterface(NetData netData, NetDataElement interfaceElement) {
		super(netData, interfaceElement);
		// The MAC is taken from the element only for DRIVER_PICO; for any other driver it stays
		// null.
		driverType = interfaceElement.getDprotoc();
		if(driverType == DRIVER_PICO){
			macAddress = new EtherAddress(interfaceElement.getEaddr());
		}
		// An all-zero address in the element means DHCP; the placeholder address and mask are then
		// cleared so they are not treated as static settings.
		useDHCP = EMPTY_IPADDRESS.equals(getIPAddress());
		if (useDHCP) {
			setIPAddress(null);
			setNetMask(null);
		}
	}

	public String getLabel(){
		return LABEL;
	}

	public void setUseDHCP(boolean useDHCP) {
		this.useDHCP = useDHCP;
	}

	public boolean isUseDHCP() {
		return useDHCP;
	}
	
	public EtherAddress getMacAddr(){
		return macAddress;
	}
	
	public void setMacAddr(EtherAddress addr){
		macAddress = addr;
	}
	
	public int getDriverType(){
		return driverType;
	}
	
	public void setDriverType(int driverType){
		this.driverType = driverType;
	}

	public List getNetDataElements() throws Exception {
		verifySettings();
		List results = new ArrayList();
		results.add(setInterfaceNetDataElement(new NetDataElement()));
		// A DHCP interface contributes only its own element; a static one also adds the parent's
		// elements.
		if(!useDHCP){
			results.addAll(super.getNetDataElements());
		}
		return results;
	}

	protected NetDataElement setInterfaceNetDataElement(NetDataElement elem) {
		elem.setName(NetDataElement.LOCALHOST_NAME);
		elem.setPname(getName());
		// With DHCP, both address and mask are sent as the empty address; otherwise getNetMask and
		// getIPAddress must be non-null, which getNetDataElements checks first through
		// verifySettings.
		if (useDHCP) {
			elem.setIaddr(NetDataElement.EMPTY_IADDR);
			elem.setImask(NetDataElement.EMPTY_IADDR);
		} else {
			elem.setImask(getNetMask().getBytes());
			elem.setIaddr(getIPAddress().getBytes());
		}
		elem.setLprotoc(NetDataElement.LPROTOC_ETHERNET);
		elem.setDprotoc(driverType);
		if(driverType == DRIVER_PICO)
			elem.setEaddr(macAddress.getBytes());
		elem.setParams("IRNO=12 PORT=0x200");
		return elem;
	}

	void verifySettings() throws Exception {
		try{
			verifySettingsHelper();
		}catch(Exception e){
			throw new Exception("Ethernet interface:\n" + e.getMessage());
		}
	}
	
	private void verifySettingsHelper() throws Exception {
		if (!useDHCP) {
			try{
				// just verify the IP Address settings
				super.verifySettings();
			}catch(Exception e){
				// A static-address failure with message m comes out as Ethernet interface:, a
				// newline, and then DHCP is off but m.
				throw new Exception("DHCP is off but " + e.getMessage());
			}
		}
		// Driver 0 means unset and is rejected; DRIVER_PICO needs a MAC, DRIVER_N186 must have
		// none, and any other value passes unchecked.
		switch(driverType){
			case 0:
				throw new Exception("Driver type not specified.");
			case DRIVER_PICO:
				if(macAddress == null)
					throw new Exception("MAC Address not set for PicoMAC driver.");
				break;
			case DRIVER_N186:
				if(macAddress != null)
					throw new Exception("MAC Address set for Net186 driver. (Address is hardcoded into board.)");
				break;
		}
	}

	void addItemsToFileSys(KFileSystem fileSystem) throws Exception {
		if (isUseDHCP()) {
			// the presence of this file marks DHCP as enabled
			fileSystem.putFile(DHCP_FILENAME, new byte[1]);
		}
		if(macAddress != null){
			fileSystem.putFile(MAC_FILENAME, macAddress.getBytes());
		}
	}

	void readItemsFromFileSys(KFileSystem fileSystem) {
		// DHCP is on exactly when the marker file exists; the file's content is ignored.
		setUseDHCP(fileSystem.getFile(DHCP_FILENAME) != null);
		byte[] macData = fileSystem.getFile(MAC_FILENAME);
		// When there is no MAC file, the MAC field is left as it was.
		if(macData != null){
			setMacAddr(new EtherAddress(macData));
		}
	}

	public String toString() {
		return "// EthernetInterface";
	}

}
