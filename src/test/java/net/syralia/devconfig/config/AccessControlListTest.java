/*
 * Tests AccessControlList: addresses and subnets survive building and reading a configuration
 * image, lists of 255 entries each survive too, deletion by index or by value closes the gap, and
 * deleting at an index equal to the count is refused with a message and leaves the lists
 * unchanged.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.syralia.util.net.IPAddress;

import org.junit.Test;

public class AccessControlListTest {

    private static final IPAddress NET = new IPAddress("192.168.0.0");
    private static final IPAddress MASK = new IPAddress("255.255.0.0");

    /**
     * Adds three addresses and two subnets, with NET/MASK as subnet 0, so the tests can rely on
     * counts of 3 and 2 and on this order.
     */
    private static AccessControlList filled(AccessControlList acl) {
        acl.setACLEnable(true);
        acl.setAllowLocalSubnets(true);
        acl.addIpAddr(new IPAddress("10.0.0.1"));
        acl.addIpAddr(new IPAddress("10.0.0.2"));
        acl.addIpAddr(new IPAddress("10.0.0.3"));
        acl.addSubnet(NET, MASK);
        acl.addSubnet(new IPAddress("172.16.0.0"), new IPAddress("255.240.0.0"));
        return acl;
    }

    @Test
    public void addressesAndSubnetsComeBack() throws Exception {
        Config config = Configs.newConfig();
        filled(config.getACL());

        AccessControlList readBack = Configs.roundTrip(config).getACL();

        assertEquals(config.getACL(), readBack);
        assertEquals(new IPAddress("10.0.0.3"), readBack.getAddrAt(2));
        assertEquals(MASK, readBack.getMaskAt(0));
    }

    @Test
    public void fullListsAreStoredAndDeletedFrom() throws Exception {
        Config config = Configs.newConfig();
        AccessControlList acl = config.getACL();
        for (int i = 0; i < 255; i++) {
            acl.addIpAddr(new IPAddress("10.0.0." + i));
            acl.addSubnet(new IPAddress("10.1." + i + ".0"), MASK);
        }

        AccessControlList readBack = Configs.roundTrip(config).getACL();

        assertEquals(acl, readBack);
        readBack.delIpAddr(0);
        readBack.delSubnet(254);
        assertEquals(254, readBack.getAddrCount());
        assertEquals(new IPAddress("10.0.0.254"), readBack.getAddrAt(253));
        assertEquals(254, readBack.getNetCount());
        assertEquals(new IPAddress("10.1.253.0"), readBack.getNetAt(253));
    }

    @Test
    public void deletingKeepsTheListsPacked() {
        AccessControlList acl = filled(new AccessControlList());
        acl.delIpAddr(0);
        assertTrue(acl.delIpAddr(new IPAddress("10.0.0.3")));
        assertEquals(1, acl.getAddrCount());
        assertEquals(new IPAddress("10.0.0.2"), acl.getAddrAt(0));

        assertTrue(acl.delSubnet(NET, MASK));
        assertEquals(1, acl.getNetCount());
        assertEquals(new IPAddress("172.16.0.0"), acl.getNetAt(0));
    }

    @Test
    public void deletingAtTheCountIsRefused() {
        AccessControlList acl = filled(new AccessControlList());
        AccessControlList before = filled(new AccessControlList());
        try {
            // Index 3 equals the address count, one past the last valid index 2.
            acl.delIpAddr(3);
            fail("deleted address 3 of 3");
        } catch (IllegalArgumentException e) {
            assertEquals("Address index out of range", e.getMessage());
        }
        try {
            acl.delSubnet(2);
            fail("deleted subnet 2 of 2");
        } catch (IllegalArgumentException e) {
            assertEquals("Subnet index out of range", e.getMessage());
        }
        // before is filled the same way, so equality shows the refused deletes changed nothing.
        assertEquals(before, acl);
    }
}
