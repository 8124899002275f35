/*
 * Tests for the network interfaces of version 0 configs. Interfaces are looked up by their LABEL
 * constants, cast to their concrete type, configured, enabled or disabled, and then passed through
 * Configs.roundTrip. The tests check that enabled interfaces come back with their addressing, DNS,
 * modem and wireless settings, and that interfaces not enabled are absent afterwards. The last
 * test shows that a current-version config set to version 0 fails to build for want of an Ethernet
 * driver type.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import net.syralia.util.net.IPAddress;

import org.junit.Test;

public class NetworkInterfacesTest {

    @Test
    public void interfacesWithAddressesRouterAndDnsServersComeBack() throws Exception {
        // The version 0 config must offer Ethernet, PPP and wireless interfaces, since the tests
        // fetch and cast each one.
        Config config = Configs.newVersion0Config();
        NetworkInterfaces interfaces = config.getNetworkInterfaces();
        EthernetInterface ethernet = (EthernetInterface) interfaces.getNetworkInterface(EthernetInterface.LABEL);
        ethernet.setUseDHCP(false);
        ethernet.setIPAddress(new IPAddress("10.0.0.5"));
        ethernet.setNetMask(new IPAddress("255.255.255.0"));
        ethernet.setDefaultRouter(new IPAddress("10.0.0.1"));
        ethernet.addDNSServer(new IPAddress("10.0.0.2"));
        ethernet.addDNSServer(new IPAddress("10.0.0.3"));
        PPPInterface ppp = (PPPInterface) interfaces.getNetworkInterface(PPPInterface.LABEL);
        ppp.setBitRate(57600);
        ppp.setModemPhoneNum(5551234L);
        ppp.setModemPhonePfx("9");
        ppp.setAuthType(PPPInterface.AUTH_PAP);
        ppp.setAuthName("user");
        ppp.setAuthPass("secret");
        ppp.setLQMEnabled(true);
        // Only PPP is enabled here. Ethernet must already be enabled in this config, because it is
        // asserted enabled after the round trip, while wireless stays off.
        interfaces.setEnabled(PPPInterface.LABEL, true);

        NetworkInterfaces readBack = Configs.roundTrip(config).getNetworkInterfaces();

        assertTrue(readBack.isEnabled(EthernetInterface.LABEL));
        EthernetInterface ethernetBack = (EthernetInterface) readBack.getNetworkInterface(EthernetInterface.LABEL);
        assertFalse(ethernetBack.isUseDHCP());
        // No driver type is set in this test, so DRIVER_N186 comes from the version 0 config.
        assertEquals(EthernetInterface.DRIVER_N186, ethernetBack.getDriverType());
        assertEquals(new IPAddress("10.0.0.5"), ethernetBack.getIPAddress());
        assertEquals(new IPAddress("255.255.255.0"), ethernetBack.getNetMask());
        assertEquals(new IPAddress("10.0.0.1"), ethernetBack.getDefaultRouter());
        // The DNS servers return in the order they were added, and the iterator is exhausted after
        // the two.
        Iterator dns = ethernetBack.getDNSServers();
        assertEquals(new IPAddress("10.0.0.2"), dns.next());
        assertEquals(new IPAddress("10.0.0.3"), dns.next());
        assertFalse(dns.hasNext());

        assertTrue(readBack.isEnabled(PPPInterface.LABEL));
        PPPInterface pppBack = (PPPInterface) readBack.getNetworkInterface(PPPInterface.LABEL);
        assertEquals(57600, pppBack.getBitRate());
        assertEquals(5551234L, pppBack.getModemPhoneNum());
        assertEquals("9", pppBack.getModemPhonePfx());
        assertEquals("user", pppBack.getAuthName());
        assertEquals("secret", pppBack.getAuthPass());
        assertTrue(pppBack.isLQMEnabled());
        // The DNS servers added to Ethernet must not appear on the PPP interface.
        assertFalse(pppBack.getDNSServers().hasNext());

        // The wireless interface was not in the image, so it is absent after reading.
        assertNull(readBack.getNetworkInterface(WirelessInterface.LABEL));
    }

    @Test
    public void pppInterfaceWithoutPrefixOrCredentialsComesBackAndIsWrittenAgain() throws Exception {
        Config config = Configs.newVersion0Config();
        PPPInterface ppp = (PPPInterface) config.getNetworkInterfaces().getNetworkInterface(PPPInterface.LABEL);
        ppp.setBitRate(57600);
        config.getNetworkInterfaces().setEnabled(PPPInterface.LABEL, true);

        Config readBack = Configs.roundTrip(config);
        PPPInterface pppBack = (PPPInterface) readBack.getNetworkInterfaces().getNetworkInterface(PPPInterface.LABEL);
        // A prefix that was never set reads back as null, not as an empty string.
        assertNull(pppBack.getModemPhonePfx());

        // The auth type is set on the copy that was read back, and that copy is round-tripped
        // again, so writing starts from data that came from an image. With no name given, the auth
        // name returns as an empty string.
        pppBack.setAuthType(PPPInterface.AUTH_PAP);
        pppBack = (PPPInterface) Configs.roundTrip(readBack).getNetworkInterfaces().getNetworkInterface(PPPInterface.LABEL);
        assertEquals(PPPInterface.AUTH_PAP, pppBack.getAuthType());
        assertEquals("", pppBack.getAuthName());
    }

    @Test
    public void wirelessInterfaceComesBackAlone() throws Exception {
        Config config = Configs.newVersion0Config();
        NetworkInterfaces interfaces = config.getNetworkInterfaces();
        WirelessInterface wireless = (WirelessInterface) interfaces.getNetworkInterface(WirelessInterface.LABEL);
        wireless.setChannel(11);
        wireless.setKey(new byte[] {1, 2, 3, 4, 5});
        wireless.setSSID("plant-floor");
        interfaces.setEnabled(WirelessInterface.LABEL, true);
        interfaces.setEnabled(EthernetInterface.LABEL, false);

        NetworkInterfaces readBack = Configs.roundTrip(config).getNetworkInterfaces();

        WirelessInterface wirelessBack = (WirelessInterface) readBack.getNetworkInterface(WirelessInterface.LABEL);
        // DHCP stays at its default here, so no IP address is stored, while the channel, key bytes
        // and SSID come back as set.
        assertTrue(wirelessBack.isUseDHCP());
        assertNull(wirelessBack.getIPAddress());
        assertEquals(11, wirelessBack.getChannel());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, wirelessBack.getKey());
        assertEquals("plant-floor", wirelessBack.getSSID());
        assertFalse(readBack.isEnabled(EthernetInterface.LABEL));
        // The disabled Ethernet interface is both reported disabled and absent after reading.
        assertNull(readBack.getNetworkInterface(EthernetInterface.LABEL));
    }

    @Test
    public void ethernetWithoutDriverStopsTheBuild() throws Exception {
        Config config = Configs.newConfig();
        // The config starts at the current version and is then set to version 0. The build error
        // shows that such a config has no Ethernet driver type; the expected message spans two
        // lines joined by "\n".
        config.getVersion().set(0);
        assertEquals("There is a problem with the Network Interfaces information: Ethernet interface:\n"
                     + "Driver type not specified.", Configs.buildError(config));
    }
}
