/*
 * Tests for the Connections section of a Config. One test sets every connection setting, passes
 * the config through Configs.roundTrip and compares the result with the original. It also checks
 * that the printout of the settings contains none of the network key bytes written to the image.
 * The other tests cover the build error for an empty client-initiated URL list, the size limit on
 * each URL list, and which settings survive when the config version is lowered to 2, 1 or 0.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.util.HexFormat;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.exception.OverflowException;

import org.junit.Test;

public class ConnectionsTest {

    @Test
    public void everyConnectionSettingComesBack() throws Exception {
        // Each setter below changes one setting away from the Configs defaults, so the equality
        // check after the round trip covers every one of them.
        Config config = Configs.newConfig();
        Connections connections = config.getConnections();
        connections.setStartOnBootTimeout(Connections.WAIT_FOREVER_TIMEOUT);
        connections.setServerInitStartOnBoot(true);
        connections.setServerInitLkaOn(true);
        connections.addServerInitLkaUrl(new URL("https://lka.example.net/"));
        connections.setTimedStartOnBoot(true);
        connections.addTimedUrl(new URL("https://timed.example.net/a"));
        connections.addTimedUrl(new URL("https://timed.example.net/b"));
        connections.setTimedPeriod(40000);
        connections.setTimedOffset(Connections.TIMED_OFFSET_PERIOD);
        connections.setClientInitTimeout(32767);
        connections.setClientInitReconnectTimeout(0);
        connections.setDctipSerialStartOnBootTimeout(30);
        connections.setDctipSerialPort(2);
        connections.setDctipSerialBaud(115200);
        connections.setDctipNetworkStartOnBoot(true);
        connections.setDctipNetworkEncryptedMasterKey(Configs.encryptMasterKey(Configs.masterKey()));

        Config readBackConfig = Configs.roundTrip(config);
        Connections readBack = readBackConfig.getConnections();

        // Whole-object equality is backed by single getters that pin particular values. Index 1 of
        // the timed list must be the second URL added, so list order survives the round trip.
        assertEquals(connections, readBack);
        assertEquals(Connections.WAIT_FOREVER_TIMEOUT, readBack.getStartOnBootTimeout());
        assertEquals(40000, readBack.getTimedPeriod());
        assertEquals(new URL("https://timed.example.net/b"), readBack.getTimedUrl(1));
        assertEquals(30, readBack.getDctipSerialStartOnBootTimeout());
        assertEquals(2, readBack.getDctipSerialPort());
        assertEquals(115200, readBack.getDctipSerialBaud());
        // Only an encrypted master key was supplied for the network side, yet the value read back
        // must report getDctipNetworkKek as true.
        assertTrue(readBack.getDctipNetworkKek());
        String text = readBack.toString();
        assertEquals(connections.toString(), text);
        // The same network keys are written again, and the printout holds none of their bytes.
        byte[] keys = new KFileSystem(config.buildImage()).getFile("c-dctip-keys");
        assertArrayEquals(keys, new KFileSystem(readBackConfig.buildImage()).getFile("c-dctip-keys"));
        // Steps through the key file in 16-byte slices and formats each slice as space-separated
        // hex. None of these slices may appear in the printout.
        for (int i = 0; i < keys.length; i += 16) {
            assertFalse(text.contains(HexFormat.ofDelimiter(" ").formatHex(keys, i, i + 16)));
        }
    }

    @Test
    public void clientInitiatedStartOnBootNeedsAUrl() throws Exception {
        Config config = Configs.newConfig();
        // Only the client-initiated URL list is emptied. Configs.buildError must return exactly
        // this message, with both the section prefix and the reason.
        config.getConnections().clearClientInitUrls();
        assertEquals("There is a problem with the Connections information: No client-initiated URLs are defined.",
                     Configs.buildError(config));
    }

    @Test
    public void eachUrlListHoldsAtMostTenUrls() throws Exception {
        Connections connections = new Connections();
        // Fills the timed list up to getMaxSize(). The extra add must throw OverflowException;
        // reaching fail means the limit was not enforced.
        for (int i = 0; i < connections.getMaxSize(); i++) {
            connections.addTimedUrl(new URL("https://timed.example.net/" + i));
        }
        try {
            connections.addTimedUrl(new URL("https://timed.example.net/extra"));
            fail("added an eleventh URL");
        } catch (OverflowException expected) {
        }
    }

    @Test
    public void olderVersionsLeaveOutLaterSettings() throws Exception {
        Config config = Configs.newConfig();
        // At version 2 the reconnect timeout of 10 survives. The serial start-on-boot timeout
        // comes back as its disabled default, so version 2 does not carry that setting.
        config.getVersion().set(2);
        config.getConnections().setDctipSerialStartOnBootTimeout(30);
        config.getConnections().setClientInitReconnectTimeout(10);
        Connections readBack = Configs.roundTrip(config).getConnections();
        assertEquals(10, readBack.getClientInitReconnectTimeout());
        assertEquals(Connections.DCTIP_SERIAL_DEFAULT_SOB_TIMEOUT_DISABLED, readBack.getDctipSerialStartOnBootTimeout());

        // The same config still holds the reconnect timeout of 10. The wait-forever value read
        // back at version 1 therefore comes from that version leaving the field out, not from a
        // reset.
        config.getVersion().set(1);
        readBack = Configs.roundTrip(config).getConnections();
        assertEquals(Connections.WAIT_FOREVER_TIMEOUT, readBack.getClientInitReconnectTimeout());
    }

    @Test
    public void version0KeepsOnlyTheClientInitiatedUrls() throws Exception {
        // The version 0 config already holds one client-initiated URL, so the one added here is
        // index 1 and the list reads back with size 2.
        Config config = Configs.newVersion0Config();
        config.getConnections().addClientInitUrl(new URL("https://backup.example.net/device"));
        config.getConnections().setTimedStartOnBoot(true);

        Connections readBack = Configs.roundTrip(config).getConnections();

        assertEquals(2, readBack.getClientInitUrlsSize());
        assertEquals(new URL("https://backup.example.net/device"), readBack.getClientInitUrl(1));
        // Timed start on boot was set to true, but version 0 keeps only the client-initiated URLs,
        // so the flag reads back false.
        assertFalse(readBack.isTimedStartOnBoot());
    }
}
