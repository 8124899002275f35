package net.syralia.devconfig.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.syralia.util.TestUtil;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.Host;
import net.syralia.util.net.IPAddress;

/**
 * This is an abstract class that represents profiles for
 * devices that support an Internet connection.
 */
public abstract class InternetProfile extends NetworkProfile
  {
  // Default values
  private static final int     DEFAULT_HTTP_PROXY_PORT        = 80;
  private static final int     DEFAULT_FIREWALL_SETTING       = 0;
  private static final boolean DEFAULT_PERSISTENT_CONNECTION  = false;

  // Firmware versions
  private static final int VERSION_WITH_FIREWALL = 2;
  /**
   * Only from this version on does the file hold the persistent-connection flag, the static routes
   * and the 802.1x method.
   */
  private static final int VERSION_4 = 4;
  
  /**
   * routes always holds this many SRoute objects. readFile and toString treat the first numRoutes
   * slots as the ones in use.
   */
  private static final int MAX_STATIC_ROUTES = 4;


  /**
   * Indicates whether this profile uses dynamic (DHCP) information.
   */
  private boolean  dynamicInfo;
  /**
   * If dynamic information is not used, the IP address.
   */
  private IPAddress address;
  /**
   * If dynamic information is not used, the netmask.
   */
  private IPAddress netmask;
  /**
   * If dynamic information is not used, the gateway.
   */
  private IPAddress gateway;
  /**
   * If dynamic information is not used, the primary DNS server.
   */
  private IPAddress primaryDns;
  /**
   * If dynamic information is not used, the secondary DNS server.
   */
  private IPAddress secondaryDns;
  /**
   * The type of firewall used by this profile.
   */
  private int     firewall;

  /**
   * The HTTP proxy host for this profile.
   */
  private Host    httpProxyHost;
  /**
   * The HTTP proxy port for this profile.
   */
  private int     httpProxyPort;

  /**
   * The HTTP persistent connection setting for this profile.
   */
  private boolean httpPersistentConnection;
  
  /**
   * Static Route fields.
   */
  private int numRoutes;
  private SRoute[] routes;
    

  /**
   * The 802.1x authentication method.
   */
  private int authMethod;


  /**
   * Creates new InternetProfile without any settings.
   */
  public InternetProfile()
    {
    super();

    init();  
    }

  /**
   * Creates a new InternetProfile with the specified name.
   * 
   * @param name the name of this profile. 
   */
  public InternetProfile(String name)
    {
    super(name);

    init();
    }

  /**
   * A utility method to init the variables.
   */
  private void init()
    {
    // The defaults are DHCP on, no static addresses, proxy port 80 and no routes.
    dynamicInfo  = true;
    address      = null;
    netmask      = null;
    gateway      = null;
    primaryDns   = null;
    secondaryDns = null;

    firewall     = DEFAULT_FIREWALL_SETTING;

    httpProxyHost            = null;
    httpProxyPort            = DEFAULT_HTTP_PROXY_PORT;

    httpPersistentConnection = DEFAULT_PERSISTENT_CONNECTION;
    
    numRoutes = 0;
    // Every slot gets an SRoute, so later code can call setters on routes[r] without a null check.
    routes = new SRoute[MAX_STATIC_ROUTES];
    for(int r = 0; r < MAX_STATIC_ROUTES; r++)
        routes[r] = new SRoute();
    
    authMethod = 0;

    }

  /**
   * Create a copy of the provided profile.
   */
  public InternetProfile(InternetProfile profile)
    {
    // The address, Host and other object fields below refer to the same objects as the source.
    super(profile);

    dynamicInfo  = profile.dynamicInfo;
    address      = profile.address;
    netmask      = profile.netmask;
    gateway      = profile.gateway;
    primaryDns   = profile.primaryDns;
    secondaryDns = profile.secondaryDns;

    firewall     = profile.firewall;

    httpProxyHost = profile.httpProxyHost;
    httpProxyPort = profile.httpProxyPort;

    httpPersistentConnection = profile.httpPersistentConnection;
    
    // The copy gets its own SRoute objects. Only the first numRoutes slots take the source's
    // route, and the rest stay new.
    numRoutes = profile.numRoutes;
    routes = new SRoute[MAX_STATIC_ROUTES];
    for(int r = 0; r < MAX_STATIC_ROUTES; r++)
        routes[r] = new SRoute();
    for(int r = 0; r < numRoutes; r++)
        {
        routes[r].setRoute(profile.routes[r].getRoute());
        }
    
    authMethod = profile.authMethod;
    }


  /**
   * Check whether this profile uses dynamic address information
   * (i.e., DHCP)
   */
  public boolean isDynamicInfo()
    {
    return dynamicInfo;
    }

  /**
   * Indicate whether this profile uses dynamic information. 
   * 
   * @param dynamicInfo whether this profile uses dynamic, DHCP information.
   */
  public void setDynamicInfo(boolean dynamicInfo)
    {
    this.dynamicInfo = dynamicInfo;
    }

 /**
  * Get the device's IP address. This should only be called if
  * dynamic IP addresses are not used.
  */
  public IPAddress getAddress()
    {
    return address;
    }

  /**
   * Set the device's IP address.  This should only be called if
   * dynamic IP addresses are not used.
   * 
   * @param address the device's IP address
   */
  public void setAddress(IPAddress address)
    {
    this.address = address;
    }

  /**
   * Get the device's netmask. This should only be called if
   * dynamic IP addresses are not used.
   */
  public IPAddress getNetmask()
    {
    return netmask;
    }

  /**
   * Set the device's netmask. This should only be called if
   * dynamic IP addresses are not used.
   * 
   * @param netmask the device's netmask
   */
  public void setNetmask(IPAddress netmask)
    {
    this.netmask = netmask;
    }

  /**
   * Get the device's gateway. This should only be called if
   * dynamic IP addresses are not used.
   */
  public IPAddress getGateway()
    {
    return gateway;
    }

  /**
   * Set the device's gateway. This should only be called if
   * dynamic IP addresses are not used.
   * 
   * @param gateway the device's gateway
   */
  public void setGateway(IPAddress gateway)
    {
    this.gateway = gateway;
    }

  /**
   * Get the device's primary DNS server. This should only be called if
   * dynamic IP addresses are not used.
   */
  public IPAddress getPrimaryDns()
    {
    return primaryDns;
    }

  /**
   * Set the device's primary DNS server. This should only be called if
   * dynamic IP addresses are not used.
   * 
   * @param dns the primary DNS server
   */
  public void setPrimaryDns(IPAddress dns)
    {
    primaryDns = dns;
    }

 /**
  * Get the device's optional secondary DNS server. This should only be called if
  * dynamic IP addresses are not used.
  */
  public IPAddress getSecondaryDns()
    {
    return secondaryDns;
    }

  /**
   * Set the device's optional secondaryDNS server. This should only be called if
   * dynamic IP addresses are not used.
   * 
   * @param dns the secondary DNS server
   */
  public void setSecondaryDns(IPAddress dns)
    {
    secondaryDns = dns;
    }

  /**
   * Get the device's firewall setting.
   */
  public int getFirewall()
    {
    return firewall;
    }

  /**
   * Set the device firewall setting.
   *
   * @param value the device's firewall setting
   */
  public void setFirewall(int value)
    {
    firewall = value;
    }

  /**
   * Get the device's HTTP proxy host.
   */
  public Host getProxyHost()
    {
    return httpProxyHost;
    }

  /**
   * Set the device's HTTP proxy host.
   *
   * @param host the HTTP proxy host
   */
  public void setProxyHost(Host host)
    {
    httpProxyHost = host;
    }

  /**
   * Get the device's HTTP proxy port.
   */
  public int getProxyPort()
    {
    return httpProxyPort;
    }

  /**
   * Set the device's HTTP proxy port. The port is a number from
   * 0 to 65535, or -1.
   * 
   * @param port the HTTP proxy port
   */
  public void setProxyPort(int port)
    {
    // -1 is allowed and means no port. writeFile stores it as 0 and readFile turns a stored 0 back
    // into -1, so an explicit 0 also reads back as -1.
    if(port < -1 || port > 65535)
      throw new IllegalArgumentException("Invalid port number "+port+".");

    httpProxyPort = port;
    }

  public boolean isPersistent()
    {
    return httpPersistentConnection;
    }

  public void setPersistent(boolean val)
    {
    httpPersistentConnection = val;
    }
    
  
  /**
   * Verifies that this profile does not contain any illegal settings.
   *
   * @throws Exception if there is a problem.
   */
  public void verifySettings() throws Exception
    {
    super.verifySettings();
    }
  
  /**
   * After the NetworkProfile part, the order is: the DHCP flag, five 4-byte addresses, a firewall
   * byte from version 2, the proxy host with a 1-byte length, and a 2-byte port. From version 4
   * come the persistence flag, the route count, the routes and the auth method. readFile must
   * follow the same order and version.
   */
  byte[] writeFile(int firmwareVersion) throws Exception
    {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    baos.write(super.writeFile(firmwareVersion));

    Util.writeBoolean(baos, dynamicInfo);

    Util.writeIPAddress(baos, address);
    Util.writeIPAddress(baos, netmask);
    Util.writeIPAddress(baos, gateway);
    Util.writeIPAddress(baos, primaryDns);
    Util.writeIPAddress(baos, secondaryDns);
    
    // Older files have no firewall byte, and readFile then uses the default.
    if(firmwareVersion >= VERSION_WITH_FIREWALL)
      {
      ByteUtil.writeMultiByte(baos, 1, firewall);
      }
    
    String proxyHost = null;
    if (httpProxyHost != null)
      proxyHost = httpProxyHost.toString();
    Util.writeString(baos,1,proxyHost);

    // -1 is written as 0, which readFile maps back to -1.
    if(httpProxyPort != -1)
      ByteUtil.writeMultiByte(baos, 2, httpProxyPort);
    else
      ByteUtil.writeMultiByte(baos, 2, 0);

    // Before version 4 this class's data ends after the port.
    if(firmwareVersion >= VERSION_4)
      Util.writeBoolean(baos, httpPersistentConnection);
    
    if(firmwareVersion >= VERSION_4)
        {
        ByteUtil.writeMultiByte(baos, 1, numRoutes);
        // The count byte comes first, then one 13-byte entry for each of the first numRoutes slots,
        // the ones in use. readFile reads exactly numRoutes entries, so these two numbers match.
        if(numRoutes > 0)
            {
            for(int r = 0; r < numRoutes; r++)
                {
                Util.writeIPAddress(baos,routes[r].getDestNet());
                Util.writeIPAddress(baos,routes[r].getNetmask());
                Util.writeIPAddress(baos,routes[r].getGateway());
                ByteUtil.writeMultiByte(baos,1,routes[r].getMetric());
                }
            }
        
        ByteUtil.writeMultiByte(baos,1,authMethod);
        }
    return baos.toByteArray();
    }
    
  void readFile(int firmwareVersion, byte[] bytes) throws Exception
    {
    // Reading resumes at typeDataOffset as it was left by the superclass read.
    super.readFile(firmwareVersion, bytes);
  
    // Skip the beginning
    int location = typeDataOffset;
    
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    bais.skip(location);
  
    dynamicInfo = Util.readBoolean(bais);
    // location tracks the bytes taken from bais, so that typeDataOffset can be moved past this
    // class's fields at the end.
    location++;
  
    address     = Util.readIPAddress(bais);
    netmask     = Util.readIPAddress(bais);
    gateway     = Util.readIPAddress(bais);
    primaryDns  = Util.readIPAddress(bais);
    secondaryDns = Util.readIPAddress(bais);
    // There are five addresses at 4 bytes each, so 5 × 4 = 20.
    location += 20;
    
    if(firmwareVersion >= VERSION_WITH_FIREWALL)
      {
      byte[] fw = new byte[1];
      bais.read(fw);
      location++;
      firewall = ByteUtil.getMultiByte(fw,0,1);
      }
    else
      firewall = DEFAULT_FIREWALL_SETTING;

    String proxy = Util.readString(bais,1);
    // This counts one byte per character plus the length byte. For example, a 12-character host
    // advances location by 13.
    location += proxy.length()+1;
    // An empty string is read as no proxy host.
    if(proxy.length() == 0)
      httpProxyHost = null;
    else
      httpProxyHost = Host.create(proxy);
      
    byte[] port = new byte[2];
    bais.read(port);
    location += 2;
    httpProxyPort = ByteUtil.getMultiByte(port,0,2);
    // A stored 0 means no port.
    if(httpProxyPort == 0)
      httpProxyPort = -1;
  
    if(firmwareVersion >= VERSION_4)
        {
        httpPersistentConnection = Util.readBoolean(bais);
        location++;
        
        }
    else
        httpPersistentConnection = DEFAULT_PERSISTENT_CONNECTION;
    
    if(firmwareVersion >= VERSION_4)
        {
        byte[] nr = new byte[1];
        bais.read(nr);
        location++;
        int routeCount = ByteUtil.getMultiByte(nr,0,1);
        // A count above MAX_STATIC_ROUTES would overrun the fixed routes array, so the data is
        // rejected.
        if(routeCount > MAX_STATIC_ROUTES)
          throw new Exception("Invalid number of static routes: "+routeCount+".");
        numRoutes = routeCount;
        for(int r = 0; r < numRoutes; r++)
            {
            routes[r].setDestNet(Util.readIPAddress(bais));
            routes[r].setNetmask(Util.readIPAddress(bais));
            routes[r].setGateway(Util.readIPAddress(bais));
            byte[] metric = new byte[1];
            bais.read(metric);
            routes[r].setMetric(ByteUtil.getMultiByte(metric,0,1));
            // Each route is three 4-byte addresses plus a 1-byte metric, so 3 × 4 + 1 = 13.
            location += 13;
            }
        
        byte[] b = new byte[1];
        bais.read(b);
        location++;
        authMethod = ByteUtil.getMultiByte(b,0,1);
        }
        
    // typeDataOffset now points past this class's fields, so a subclass's readFile can continue
    // from there.
    this.typeDataOffset = location;
    }

 

  /**
   * Returns a string representation of this profile.
   */
  public String toString()
    {
    StringBuilder builder = new StringBuilder();
    
    builder.append(super.toString());
    builder.append("\n");
    builder.append("Dynamic info:  ");
    builder.append(dynamicInfo);
    builder.append("\n");
    builder.append("Address:       ");
    builder.append(address);
    builder.append("\n");
    builder.append("Netmask:       ");
    builder.append(netmask);
    builder.append("\n");
    builder.append("Gateway:       ");
    builder.append(gateway);
    builder.append("\n");
    builder.append("Primary DNS:   ");
    builder.append(primaryDns);
    builder.append("\n");
    builder.append("Secondary DNS: ");
    builder.append(secondaryDns);
    builder.append("\n");
    builder.append("Firewall:      ");
    
    String str;
    // Codes 0 to 4 have labels. Any other value is still printed, marked as illegal.
    switch(firewall)
      {
      case 0:
        str = " // Auto-detect (default)";
        break;
      case 1:
        str = " // None";
        break;
      case 2:
        str = " // Allow all outgoing TCP connections";
        break;
      case 3:
        str = " // Allow outgoing HTTP connections";
        break;
      case 4:
        str = " // Requires explicit HTTP proxy";
        break;
      default:
        str = "// Illegal Value";
        break;
      }
    builder.append(firewall+str);
    builder.append("\n");
    builder.append("HTTP proxy:    ");
    if(httpProxyHost == null)
      builder.append("(not specified)");
    else
      {
      builder.append(httpProxyHost);
      if(httpProxyPort != -1)
        {
        builder.append(":");
        builder.append(httpProxyPort);
        }
      }
    builder.append("\n");
    builder.append("HTTP Persistent Connection: ");
    builder.append(httpPersistentConnection);
    builder.append("\n");
    
    builder.append("Static Routes:\n");
    if(numRoutes > 0)
        {
        builder.append("Destination Network  Netmask  Gateway  Metric\n");
        for(int r = 0; r < numRoutes; r++)
            {
            builder.append(routes[r].getDestNet()+"   ");
            builder.append(routes[r].getNetmask()+"  ");
            builder.append(routes[r].getGateway()+"  ");
            builder.append(routes[r].getMetric()+"\n");
            }
        }
    else
        builder.append("     None\n");
    
    builder.append("802.1x Authentication:\n");
    // Only headings are printed for 802.1x, and no credential values appear.
    if(authMethod > 0)
        {
        builder.append("Username: ");
        builder.append("Password: ");
        }
    else
        builder.append("     None.\n");
        
    return builder.toString();
    }

  public boolean equals(Object object)
    {
    // Equality covers the addressing, firewall, proxy port and persistence fields. The proxy host,
    // routes and authMethod are not compared.
    if(!(object instanceof InternetProfile))
      return false;
    else if(!super.equals(object))
      return false;

    InternetProfile profile = (InternetProfile)object;

    if(dynamicInfo != profile.dynamicInfo)
      return false;
    if(!TestUtil.refEquals(address, profile.address))
      return false;
    if(!TestUtil.refEquals(netmask, profile.netmask))
      return false;
    if(!TestUtil.refEquals(gateway, profile.gateway))
      return false;	    
    if(!TestUtil.refEquals(primaryDns, profile.primaryDns))
      return false;
    if(!TestUtil.refEquals(secondaryDns, profile.secondaryDns))
      return false;

    if(firewall != profile.firewall)
      return false;

    if(httpProxyPort != profile.httpProxyPort)
      return false;

    if(httpPersistentConnection != profile.httpPersistentConnection)
      return false;

    
    return true;
    }

  }
