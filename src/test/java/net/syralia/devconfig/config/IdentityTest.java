/*
 * Passes a new config with a chosen MAC address through Configs.roundTrip. The test expects the
 * device ID built from Configs.DEVICE_ID, the device type "gateway" and the MAC to come back, and
 * the whole Identity to compare equal.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertEquals;

import net.syralia.protocol.common.DeviceID;
import net.syralia.util.net.EtherAddress;

import org.junit.Test;

public class IdentityTest {

    @Test
    public void deviceIdTypeAndMacComeBack() throws Exception {
        Config config = Configs.newConfig();
        EtherAddress mac = new EtherAddress(new byte[] {0x00, 0x11, 0x22, 0x33, 0x44, (byte) 0xa5});
        config.getIdentity().setMacAddress(mac);

        Identity readBack = Configs.roundTrip(config).getIdentity();

        assertEquals(new DeviceID(Configs.DEVICE_ID), readBack.getDeviceID());
        assertEquals("gateway", readBack.getDeviceType());
        assertEquals(mac, readBack.getMacAddress());
        // The last byte 0xa5 shows that toString prints lowercase hex, two digits per byte, joined
        // by colons; the leading 00 keeps its zero.
        assertEquals("00:11:22:33:44:a5", readBack.getMacAddress().toString());
        assertEquals(config.getIdentity(), readBack);
    }
}
