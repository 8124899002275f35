/*
 * Tests Config as a whole: a built image reads back equal, building without a device ID is refused
 * with the Identity message, a flipped first byte or a missing security options file makes
 * readImage fail with a message naming the cause, reading leaves the image bytes untouched, and
 * toString prints a headed section for each part while equals notices one changed setting.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.net.IPAddress;

import org.junit.Test;

public class ConfigTest {

    @Test
    public void builtImageReadsBackEqual() throws Exception {
        Config config = Configs.newConfig();
        config.getFirmware().setNoUpdate(true);
        config.getKeepAlive().setMT_ka_rx(45);
        config.getACL().addIpAddr(new IPAddress("10.1.2.3"));

        Config readBack = Configs.roundTrip(config);

        assertEquals(config, readBack);
        assertEquals("gateway", readBack.getIdentity().getDeviceType());
        assertTrue(readBack.getFirmware().isNoUpdate());
        assertEquals(45, readBack.getKeepAlive().getMT_ka_rx());
    }

    @Test
    public void buildStopsAtTheSectionThatCantBeWritten() throws Exception {
        // A bare Config has no device ID, so building is expected to stop at the Identity section.
        Config config = new Config();
        assertEquals("There is a problem with the Identity information: No device ID specified.",
                     Configs.buildError(config));
    }

    @Test
    public void damagedImageIsRefused() throws Exception {
        byte[] image = Configs.newConfig().buildImage();
        // Flipping the lowest bit of byte 0 is expected to break the magic number check.
        image[0] ^= 1;
        try {
            new Config().readImage(image);
            fail("read an image with a bad magic number");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Couldn't read image: Magic number did not match"));
        }
    }

    @Test
    public void badSectionIsNamed() throws Exception {
        // An image holding only the Version items lacks the security options file, so the error is
        // expected to name the Security section and version 4.
        KFileSystem fileSystem = new KFileSystem();
        new Version().addItemsToFileSys(fileSystem);
        try {
            new Config().readImage(fileSystem.getImage());
            fail("read an image without security options");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(
                "There is a problem with the Security information in this version 4 configuration:\n"
                + "     Options file not present."));
        }
    }

    @Test
    public void readingLeavesTheImageBytesAsTheyWere() throws Exception {
        byte[] image = Configs.newConfig().buildImage();
        // The copy catches any change readImage makes to the array it is given; reading the same
        // array twice checks that both reads see the same data.
        byte[] copy = image.clone();

        Config first = new Config();
        first.readImage(image);
        Config second = new Config();
        second.readImage(image);

        assertArrayEquals(copy, image);
        assertEquals(first, second);
    }

    @Test
    public void printsEverySectionAndComparesThem() throws Exception {
        Config config = Configs.newConfig();
        String text = config.toString();
        String[] sections = {"Security", "Identity", "ApplianceInterface", "Network Interfaces",
            "TransparentSerial", "Firmware", "Network Profile", "KeepAlive", "Version", "Connections",
            "AccessControlList", "Application"};
        for (int i = 0; i < sections.length; i++) {
            // Each heading is expected on a line of its own, followed by a line starting with
            // dashes.
            assertTrue(sections[i], text.contains("\n" + sections[i] + "\n----"));
        }
        assertTrue(text.contains("Device type: gateway"));

        Config other = Configs.newConfig();
        assertEquals(config, other);
        // Changing this single firmware flag must be enough for equals to fail.
        other.getFirmware().setStrictVersioning(true);
        assertFalse(config.equals(other));
    }
}
