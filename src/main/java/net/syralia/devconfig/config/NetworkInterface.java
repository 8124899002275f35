package net.syralia.devconfig.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.net.IPAddress;

/**
 * Settings for one network interface, built either empty by name or from a decoded NetDataElement.
 * create() picks the concrete type from the element's lprotoc.
 */
public abstract class NetworkInterface {
  private static final int MAX_DNS_SERVERS = 2;
  
  private String name;  // An internal name for this interface
  private IPAddress ipAddress;
  private IPAddress netMask;
  private IPAddress defaultRouter;
  private List dnsServers;  // List of IPAddress objects
  
  public NetworkInterface(String name) {
    this.name = name;
    this.dnsServers = new ArrayList();
  }
  
  /**
   * name comes from the element's pname, the same field setInterfaceNetDataElement writes it back
   * to.
   */
  public NetworkInterface(NetData netData, NetDataElement element) {
    name = element.getPname();
    ipAddress = new IPAddress(element.getIaddr());
    netMask = new IPAddress(element.getImask());
    dnsServers = new ArrayList();

    NetDataElement el;
    
    // Scans every element in netData, not just this interface's, and keeps the first one flagged
    // as router. Any later routers are ignored. DNS servers are the elements flagged DNS whose
    // name starts with this interface's name.
    for (Iterator i = netData.iterator(); i.hasNext();) {
      el = (NetDataElement)i.next();
      if (el.getRouter() && defaultRouter == null) {
        defaultRouter = new IPAddress(el.getIaddr());
      }
      if (el.getDnsVer() && el.getName().startsWith(name)) {
        dnsServers.add(new IPAddress(el.getIaddr()));
      }
    }
  }
  
  public static NetworkInterface create(NetData netData, NetDataElement element) {
    NetworkInterface netif = null;
    
    // Any lprotoc not listed, including LPROTOC_NONE and out-of-range values, returns null, and
    // callers skip null. Gateway elements from getDefaultRouterNetDataElement keep LPROTOC_NONE,
    // so they produce no interface.
    switch(element.getLprotoc()) {
      case NetDataElement.LPROTOC_NONE:
        break;
      case NetDataElement.LPROTOC_ETHERNET:
        netif = new EthernetInterface(netData, element);
        break;
      case NetDataElement.LPROTOC_PPP:
        netif = new PPPInterface(netData, element);
        break;
      case NetDataElement.LPROTOC_WIRELESS:
         netif = new WirelessInterface(netData, element);
         break;
    }

    return netif;
  }

  /** Returns the label for this NetworkInterface */ 
  public abstract String getLabel();
  
  /** Returns the configuration server internal name for this NetworkInterface */
  public String getName() { return name; }
  
  /** Sets the IPAddress for this NetworkInterface.
    * @param ipAddress the IPAddress for this NetworkInterface
    */ 
  public void setIPAddress(IPAddress ipAddress) {
    this.ipAddress = ipAddress;
  }

  /** Returns the IPAddress for this NetworkInterface */
  public IPAddress getIPAddress() { return ipAddress; }

  /** Sets the NetMask for this NetworkInterface.
    * @param netMask the NetMask for this NetworkInterface
    */ 
  public void setNetMask(IPAddress netMask) {
    this.netMask = netMask;
  }

  /** Returns the NetMask for this NetworkInterface */
  public IPAddress getNetMask() { return netMask; }
  
  /** Returns the maximum number of DNS servers */
  public int getMaxDNSServers() { return MAX_DNS_SERVERS; }
  
  /** Adds the IPAddress as a DNSServer for this NetworkInterface.
    * @param dnsServer the DNS Server to add
    * @throws IllegalArgumentException if the number of DNS servers for this
    * NetworkInterface is already the maximum number of supported DNS servers
    */
  public void addDNSServer(IPAddress dnsServer) throws IllegalArgumentException {
    // Adds only go through this method, so the list cannot grow past MAX_DNS_SERVERS (2) this way.
    if (dnsServers.size() == MAX_DNS_SERVERS)
      throw new IllegalArgumentException("Only " + MAX_DNS_SERVERS + 
        " DNS servers are supported.");
    
    dnsServers.add(dnsServer);
  }
  
  /** Clears the DNS servers for this NetworkInterface */
  public void deleteDNSServers() {
    dnsServers.clear();
  }
  
  /** Returns an Iterator over the DNS servers for this NetworkInterface.
    * Each element of the Iterator is an IPAddress for a DNS Server.
    */
  public Iterator getDNSServers() {
    return dnsServers.iterator();
  }
  
  /** Sets the default router for this NetworkInterface.
    * @param defaultRouter the default router for this NetworkInterface
    */
  public void setDefaultRouter(IPAddress defaultRouter) {
    this.defaultRouter = defaultRouter;
  }

  /** Returns the default router for this NetworkInterface. */
  public IPAddress getDefaultRouter() { return defaultRouter; }

  /** Returns a List of NetDataElements that should correspond with this 
    * NetworkInterface, but not including those for the interface itself.
    * @returns a List of NetDataElements
    * @throws Exception if some settings are invalid
    */
  public List getNetDataElements() throws Exception {
    List elements = new ArrayList();

    // Gateway
    IPAddress defaultRouter = getDefaultRouter();
    // No gateway element is emitted without a default router, so getDefaultRouterNetDataElement is
    // never reached with null here.
    if (defaultRouter != null)
      elements.add(getDefaultRouterNetDataElement());
    elements.addAll(getDNSNetDataElements());
    
    return elements;
  }
  
  protected NetDataElement setInterfaceNetDataElement(NetDataElement interfaceElement) {
    // The element name is always "loc" and the interface name goes in pname, so the interface name
    // must be at most 4 characters or setPname throws.
    interfaceElement.setName(NetDataElement.LOCALHOST_NAME);
    interfaceElement.setPname(getName());

    IPAddress netMask = getNetMask();
    // A null mask or address leaves the element's existing value, which is EMPTY_* for a fresh
    // element.
    if (netMask != null)
      interfaceElement.setImask(netMask.getBytes());

    IPAddress ipAddr = getIPAddress();
    if (ipAddr != null)      
      interfaceElement.setIaddr(ipAddr.getBytes());
      
    return interfaceElement;
  }
  
  private List getDNSNetDataElements() {
    List dnsServers = new ArrayList();
    
    IPAddress dns;
    NetDataElement dnsServerElement;
    int j;
    String serverName;
    j = 1;
    for (Iterator i = this.dnsServers.iterator(); i.hasNext();) {
      dns = (IPAddress)i.next();
      dnsServerElement = new NetDataElement();
      serverName = name + j;
      dnsServerElement.setName(serverName);
      dnsServerElement.setPname(serverName);
      dnsServerElement.setIaddr(dns.getBytes());
      dnsServerElement.setDnsVer(true);
      dnsServers.add(dnsServerElement);
      j++;
    }
    return dnsServers;
  }
  
  /** Returns the NetworkData element for the default router.
    * Its name and pname are the interface's name followed by "g".
    */
  public NetDataElement getDefaultRouterNetDataElement() {
    NetDataElement gateway  = new NetDataElement();
    // Name and pname are limited to 4 characters, so the interface name must be at most 3: "ppp"
    // gives "pppg", while a 4-character name gives 5 characters and setName throws. defaultRouter
    // must be set, and its getBytes must return I_LEN bytes, or this throws.
    String gatewayName = name + "g";
    gateway.setName(gatewayName);
    // Always set the pname of the gateway to match the name.
    gateway.setPname(gatewayName);
    gateway.setIaddr(defaultRouter.getBytes());
    gateway.setRouter(true);
    return gateway;
  }
  
  void verifySettings() throws Exception {
    // Checks run in this order and stop at the first unset value.
    if (getIPAddress() == null)
      throw new Exception("IP address is unset.");
    if (getNetMask() == null)
      throw new Exception("Net mask is unset.");
    if (getDefaultRouter() == null)
      throw new Exception("Default router is unset.");
    if (dnsServers.size() > MAX_DNS_SERVERS)
      throw new Exception("More than " + MAX_DNS_SERVERS + 
        "DNS servers specified.");
  }
  
  void addItemsToFileSys(KFileSystem fileSystem) throws Exception {};
  
  void readItemsFromFileSys(KFileSystem fileSystem) throws Exception {};
}
