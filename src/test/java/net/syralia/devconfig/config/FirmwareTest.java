/*
 * Sets strict versioning on a new config, passes the config through Configs.roundTrip, and expects
 * strict versioning to come back set while the no-update flag stays clear.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirmwareTest {

    @Test
    public void flagsComeBack() throws Exception {
        Config config = Configs.newConfig();
        config.getFirmware().setStrictVersioning(true);

        Firmware readBack = Configs.roundTrip(config).getFirmware();

        assertFalse(readBack.isNoUpdate());
        assertTrue(readBack.isStrictVersioning());
    }
}
