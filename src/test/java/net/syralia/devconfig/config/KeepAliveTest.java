/*
 * Passes six keep-alive values through Configs.roundTrip and compares the whole object. It also
 * checks the defaults a fresh KeepAlive reports and a setter's lower bound.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class KeepAliveTest {

    @Test
    public void valuesComeBack() throws Exception {
        Config config = Configs.newConfig();
        KeepAlive keepAlive = config.getKeepAlive();
        keepAlive.setMT_ka_rx(5);
        keepAlive.setMT_ka_tx(7200);
        keepAlive.setMT_ka_mi(64);
        keepAlive.setMDH_ka_rx(30);
        keepAlive.setMDH_ka_tx(600);
        keepAlive.setMDH_ka_mi(2);

        KeepAlive readBack = Configs.roundTrip(config).getKeepAlive();

        assertEquals(keepAlive, readBack);
        assertEquals(7200, readBack.getMT_ka_tx());
        assertEquals(600, readBack.getMDH_ka_tx());
    }

    @Test
    public void unsetValuesReadAsDefaultsAndSettersKeepTheRange() {
        KeepAlive keepAlive = new KeepAlive();
        // Nothing is set on this KeepAlive, so these values are the defaults the getters report.
        assertEquals(90, keepAlive.getMDH_ka_rx());
        assertEquals(60, keepAlive.getMT_ka_rx());
        assertEquals(3, keepAlive.getMT_ka_mi());
        try {
            // 29 must throw IllegalArgumentException. The other test sets 30 through the same
            // setter without error.
            keepAlive.setMDH_ka_rx(29);
            fail("accepted an MDH keep-alive of 29");
        } catch (IllegalArgumentException expected) {
        }
    }
}
