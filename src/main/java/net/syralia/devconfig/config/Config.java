/*
 * Gathers every configuration section into one object and converts the whole set to and from a
 * file-system image. The constructor builds each section, links Security and Connections to the
 * shared Identity, and hands every section one shared Version. buildImage and readImage then walk
 * the section list in its fixed order and call each section's write or read step. Reading loads
 * the version first so that sections can branch on it, and a section failure is rethrown as a
 * plain Exception that names that section.
 */
package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.devconfig.fs.KFileSystemImageException;
import net.syralia.util.lang.StringUtil;
import net.syralia.util.lang.ThrowableUtil;

public class Config extends ConfigItem {
	
	private static final int SIZE_DEFAULT = 65536;
	
    private Security security;
    private Identity identity;
    private ApplianceInterface applianceInterface;
    private NetworkInterfaces networkInterfaces;
    private TransparentSerial transparentSerial;
    private Firmware firmware;
    private NetworkProfiles networkProfiles;
    private KeepAlive keepAlive;
    private Version version;
    private Connections connections;
    private AccessControlList acl;
    private Application application;    

    /**
     * Sections in the order they are written, read, printed and compared; the version section is
     * in the list, so readImage reads it twice.
     */
    private List configItems;
    
	public Config() {
        security = new Security();
        identity = new Identity();
        applianceInterface = new ApplianceInterface();
        networkInterfaces = new NetworkInterfaces();
        transparentSerial = new TransparentSerial();
        firmware = new Firmware();
        networkProfiles = new NetworkProfiles();
        keepAlive = new KeepAlive();
        version = new Version();
        connections = new Connections();
        acl = new AccessControlList();
        application = new Application();
        
        security.setIdentity(identity);
        connections.setIdentity(identity);
        
        configItems = new ArrayList();
        configItems.add(security);
        configItems.add(identity);
        configItems.add(applianceInterface);
        configItems.add(networkInterfaces);
        configItems.add(transparentSerial);
        configItems.add(firmware);
        configItems.add(networkProfiles);
        configItems.add(keepAlive);
        configItems.add(version);
        configItems.add(connections);
        configItems.add(acl);
        configItems.add(application);
        // Every section, the version one included, gets the same Version instance, so reading it
        // once updates the value that all sections check.
        for(Iterator iter=configItems.iterator(); iter.hasNext();){
        	((ConfigItem)iter.next()).setVersion(version);
        }
	}

	public Security getSecurity() {
		return security;
	}

	public Identity getIdentity() {
		return identity;
	}

	public ApplianceInterface getApplianceInterface() {
		return applianceInterface;
	}

	public NetworkInterfaces getNetworkInterfaces() {
		return networkInterfaces;
	}
	public TransparentSerial getTransparentSerial() {
		return transparentSerial;
	}
	
	public Firmware getFirmware() {
		return firmware;
	}

	public NetworkProfiles getNetworkProfiles() {
		return networkProfiles;
	}

	public Version getVersion() {
		return version;
	}

	public KeepAlive getKeepAlive() {
		return keepAlive;
	}

	public Connections getConnections() {
		return connections;
	}
	
	public AccessControlList getACL() {
		return acl;
	}
	
	public Application getApplication(){
		return application;
	}

	public byte[] buildImage() throws Exception {
		// The file system is created with SIZE_DEFAULT as its size argument and is filled by every
		// section before the image bytes are taken.
		KFileSystem fileSystem = new KFileSystem(SIZE_DEFAULT);
		addItemsToFileSys(fileSystem);
                
		return fileSystem.getImage();
	}

	public void readImage(byte[] imageData) throws Exception {
		KFileSystem fileSystem;
		try {
			fileSystem = new KFileSystem(imageData);
		} catch(KFileSystemImageException e) {
			// Image parse failures are reported as a plain Exception that carries only the
			// original message.
			throw new Exception("Couldn't read image: " + e.getMessage());
		}
		readItemsFromFileSys(fileSystem);
	}

        void addItemsToFileSys(KFileSystem fileSystem) throws Exception {
		// Stops at the first section that throws, so later sections are not written; a failure
		// with message m in Firmware reads There is a problem with the Firmware information: m,
		// and ends with a period instead when there is no message.
		for(Iterator i = configItems.iterator(); i.hasNext(); ) {
			ConfigItem configItem = (ConfigItem) i.next();
			try {
				configItem.addItemsToFileSys(fileSystem);
			}catch(Exception e) {
				String details = e.getMessage();
				String message = "There is a problem with the " + configItem.getName() + " information";
				if (details != null) {
					message += ": " + details;
				}else{
					message += ".";
				}
				throw new Exception(message);
			}
		}
	}

	void readItemsFromFileSys(KFileSystem fileSystem) throws Exception {
		try {
			// Version has to be read before the loop so that each section's version.get checks see
			// the stored value and not the default.
			version.readItemsFromFileSys(fileSystem);
		} catch(Exception e) {
			String err = "There is a problem with the version information:\n" + StringUtil.wrapWords(e.getMessage(), 70, "     ");
			throw new Exception(err);
		}
		for(Iterator i = configItems.iterator(); i.hasNext(); ) {
			ConfigItem configItem = (ConfigItem) i.next();
			try {
				configItem.readItemsFromFileSys(fileSystem);
			} catch(Exception e) {
				String details = e.getMessage();
				// An exception without a message falls back to its toString; the detail is passed
				// to wrapWords with width 70 and a five-space indent, and the stack trace is
				// appended.
				if(details == null) {
					details = e.toString();
				} 
				String err = "There is a problem with the " + configItem.getName() + " information " +
							 "in this version " + version.get() + " configuration:\n" +
							 StringUtil.wrapWords(details, 70, "     ") +
							 "\n\nDetails:\n" + ThrowableUtil.getStackTrace(e);
				throw new Exception(err);
			}
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Config\n");
		sb.append("======\n");
		for (Iterator i = configItems.iterator(); i.hasNext(); ) {
			ConfigItem configItem = (ConfigItem) i.next();
			String name = configItem.getName();
			sb.append("\n");
			sb.append(name);
			sb.append("\n");
			sb.append("--------------------" +
					"--------------------\n");
			sb.append(configItem.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
	
	public boolean equals(Object obj) {
		if (! (obj instanceof Config) ) {
			return false;
		}
		Config that = (Config)obj;
		// List equality compares the sections pairwise, in order, using each section's own equals.
		if (! this.configItems.equals(that.configItems) ) {
			return false;
		}
		return true;
	}

}
