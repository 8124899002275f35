/*
 * Keeps the network interfaces keyed by label, plus the set of labels that are enabled, and
 * converts them to and from a pair of files in a KFileSystem. Writing collects the NetDataElements
 * of each enabled interface into one NetData, stores its array file as "netdata" and its data file
 * as "netdatadata", and then lets each enabled interface add its own items. Reading reverses this:
 * each element whose Lprotoc names a protocol becomes an interface, which reads its own items and
 * is marked enabled. Both directions do nothing unless version equals NETDATA_VERSION.
 */
package net.syralia.devconfig.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.syralia.devconfig.fs.KFileNameTooLongException;
import net.syralia.devconfig.fs.KFileSystem;

/** This class represents the configuration for all the available network 
  * interface settings.  
  */

public class NetworkInterfaces extends ConfigItem {
  private static final int NETDATA_VERSION = 0;
  
  private static final String NETDATA_FILENAME = "netdata";
  private static final String NETDATADATA_FILENAME = "netdatadata";
       
  /**
   * Maps each interface's getLabel() value to the interface, so a second interface with the same
   * label replaces the first.
   */
  private Map interfaces;
  private Set enabled;

  public NetworkInterfaces() {
    super("Network Interfaces");
    interfaces = new HashMap();
    enabled = new HashSet();
    
    NetworkInterface netif;
    
    // PPP Interface
    netif = new PPPInterface();
    interfaces.put(netif.getLabel(), netif);

    // Ethernet Interface
    netif = new EthernetInterface();
    interfaces.put(netif.getLabel(), netif);
    // Only Ethernet starts enabled; PPP and Wireless exist but stay disabled until setEnabled is
    // called.
    enabled.add(netif.getLabel());

    // Wireless Interface
    netif = new WirelessInterface();
    interfaces.put(netif.getLabel(), netif);
  } 
  
  protected NetworkInterfaces(KFileSystem fileSystem) throws Exception {
    super("Network Interfaces");
    interfaces = new HashMap();
    enabled = new HashSet();
    readItemsFromFileSys(fileSystem);
  }

  public Iterator iterator() {
    return interfaces.values().iterator();
  }
  
  public NetworkInterface getNetworkInterface(String intf) {
    return (NetworkInterface)interfaces.get(intf);
  }
  
  public boolean isEnabled(String intf) {
    return enabled.contains(intf);
  }

  public void setEnabled(String intf, boolean value) {
    // The second else pairs with the outer if, so an unknown label throws whatever value is
    // passed, while a known label is added or removed.
    if (interfaces.containsKey(intf))
      if (value) enabled.add(intf);
      else enabled.remove(intf);
      else
        throw new IllegalArgumentException(intf + " is not a " + 
          "NetworkIterface label.");
  }

  public void addItemsToFileSys(KFileSystem fileSystem) throws Exception {
    if (version.get() != NETDATA_VERSION)
      return;
      
    verifySettings();
    
    NetData netData = new NetData();
    String intf;
    // Only enabled interfaces contribute elements, and the HashSet's iteration order decides their
    // order in the netdata file.
    for (Iterator j = enabled.iterator(); j.hasNext();) {
      intf = (String)j.next();
      netData.addAll(((NetworkInterface)interfaces.get(intf))
        .getNetDataElements());
    }
    
    try {
      fileSystem.putFile(NETDATA_FILENAME, netData.getArrayFile());
      fileSystem.putFile(NETDATADATA_FILENAME, netData.getDataFile());
    } catch (KFileNameTooLongException fntle) {
      throw new Exception("Internal error: file names should not have been "
        + "too long.");
    }

    // Add other items to file system.
    for (Iterator j = enabled.iterator(); j.hasNext();) {
      // Each interface's own items are written after both netdata files, and only for enabled
      // interfaces.
      intf = (String)j.next();
      ((NetworkInterface)interfaces.get(intf)).addItemsToFileSys(fileSystem);
    }
  }

  void readItemsFromFileSys(KFileSystem fileSystem) throws Exception {
    if (version.get() != NETDATA_VERSION)
      return;
    // Clearing first means any interface not described by the files is dropped, even one set up
    // before.
    interfaces.clear();
    enabled.clear();
    
    byte[] netDataArrayFile = fileSystem.getFile(NETDATA_FILENAME);
    if (netDataArrayFile == null)
      throw new Exception("Couldn't read netdata from file system.");
    byte[] netDataDataFile = fileSystem.getFile(NETDATADATA_FILENAME);
    if (netDataDataFile == null)
      throw new Exception("Couldn't read netdatadata from file system.");
      
    NetData netData = new NetData(netDataArrayFile, netDataDataFile);
    
    NetDataElement element;
    NetworkInterface netif;

    for (Iterator i = netData.iterator(); i.hasNext();) {
      element = (NetDataElement)i.next();
      // create returns null for elements with LPROTOC_NONE, such as the gateway and DNS elements
      // built from new NetDataElement(), so only interface elements become interfaces.
      if ((netif = NetworkInterface.create(netData, element)) != null) {
        netif.readItemsFromFileSys(fileSystem);
        interfaces.put(netif.getLabel(), netif);
	enabled.add(netif.getLabel());
      }
    }          
  } 

  private void verifySettings() throws Exception {
    if (interfaces.isEmpty())
      throw new Exception("At least one interface must exist.");
    
    // Checks every interface, enabled or not.
    for (Iterator i = interfaces.values().iterator(); i.hasNext();) {
      NetworkInterface netif = (NetworkInterface)i.next();
      try {
        netif.verifySettings();
      } catch (Exception e) {
        String errorMessage = "Problem with interface " + netif.getName() 
	  + ": " + e.getMessage();
      }
    }
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    
    sb.append("// Network Interfaces are only used in Version 0 Configuration Files\n");
    sb.append("Enabled: ");
    sb.append(enabled);

    Map.Entry entry;
    String label;
    NetworkInterface netif;
    // Entries appear in HashMap iteration order, which is not the order they were added.
    for (Iterator i = interfaces.entrySet().iterator(); i.hasNext();) {
      entry = (Map.Entry)i.next();
      label = (String)entry.getKey();
      netif = (NetworkInterface)entry.getValue();
      sb.append("\n");
      sb.append(label);
      sb.append(" (");
      if (enabled.contains(label))
        sb.append("enabled");
      else
        sb.append("disabled");
      sb.append(") ");
      sb.append(netif.toString());
    }
    
    return sb.toString();
  }
}
