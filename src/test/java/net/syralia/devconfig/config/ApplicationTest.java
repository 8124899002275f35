/*
 * Checks that named byte parameters of Application, text and arbitrary bytes including 0 and 0xff,
 * survive an image round trip, and that a removed parameter reads back as null.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ApplicationTest {

    @Test
    public void namedValuesComeBack() throws Exception {
        Config config = Configs.newConfig();
        config.getApplication().putParam("mode", "auto".getBytes());
        config.getApplication().putParam("limits", new byte[] {0, (byte) 0xff, 7});
        // Added and then removed before building, so it must not reach the image.
        config.getApplication().putParam("old", new byte[] {1});
        config.getApplication().removeParam("old");

        Application readBack = Configs.roundTrip(config).getApplication();

        assertArrayEquals("auto".getBytes(), readBack.getParam("mode"));
        assertArrayEquals(new byte[] {0, (byte) 0xff, 7}, readBack.getParam("limits"));
        assertNull(readBack.getParam("old"));
    }
}
