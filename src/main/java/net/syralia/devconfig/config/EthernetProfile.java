package net.syralia.devconfig.config;

/**
 * This is a class that represents a profile for an Ethernet interface on
 * the device.
 */
public class EthernetProfile extends InternetProfile
  {
  /**
   * Create a new Ethernet profile with no settings.
   */
  public EthernetProfile()
    {
    // The type is set after the superclass constructor runs, so it replaces any type that
    // constructor assigned.
    super.setType(ETHERNET_TYPE);
    }
  /**
   * Create a new Ethernet profile with the specified name.
   */
  public EthernetProfile(String name)
    {
    super(name);
    super.setType(ETHERNET_TYPE);
    }
  
  /**
   * Create a copy of the provided profile.
   */
  public EthernetProfile(EthernetProfile profile)
    {
    super(profile);
    // The type is set again after copying, so the copy always has type 1 whatever the source held.
    super.setType(ETHERNET_TYPE);
    }

  byte[] writeFile(int version) throws Exception
    {
    return super.writeFile(version);
    }

  /**
   * Checks for any fields in this profile that might cause
   * internet connectivity problems (e.g. no DNS servers configured).
   *
   * @throws Exception indicating a problem
   */
  public void verifySettings() throws Exception
    {
    super.verifySettings();
    // Without DHCP, all four of these must be set. The secondary DNS stays optional.
    if(!isDynamicInfo())
      if(getAddress() == null || getNetmask() == null ||
         getGateway() == null || getPrimaryDns() == null)
        throw new Exception("The '"+getName()+"' Network Profile does not use DHCP. " +
                            "An IP Address, Net Mask, Gateway, and Primary DNS must be specified.");
    }

  void readFile(int version, byte[] data) throws Exception
    {
    super.readFile(version, data);
    }

  public String toString()
    {
    return super.toString();
    }

  public boolean equals(Object object)
    {
    // Only another EthernetProfile can be equal, even if a different InternetProfile subclass
    // holds the same fields.
    if(!(object instanceof EthernetProfile))
      return false;
    else if(!super.equals(object))
      return false;
    return true;
    }
  }
