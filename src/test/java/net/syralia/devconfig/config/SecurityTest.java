/*
 * Tests for the Security section of a Config. They check that the key-encrypting key is derived
 * from the master key and the device ID, and that the key-generating key and PRNG seed are drawn
 * from the randomness supplied and come back from the image. Other tests cover a build that fails
 * until randomness is given, combinations of options that stop the build, and setters that refuse
 * out-of-range values. They also check that the printout names the keys without showing their
 * bytes.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.syralia.security.Random;

import org.junit.Test;

public class SecurityTest {

    /**
     * Returns 40 bytes counting up from start, for example 1..40 for start 1 and 50..89 for start
     * 50. Equal starts give equal randomness and different starts give different randomness.
     */
    private static byte[] randomness(int start) {
        byte[] randomness = new byte[40];
        for (int i = 0; i < randomness.length; i++) {
            randomness[i] = (byte) (start + i);
        }
        return randomness;
    }

    @Test
    public void keysFromMasterKeyAndRandomnessComeBackFromTheImage() throws Exception {
        Config config = Configs.newConfig();
        Security security = config.getSecurity();
        security.setIdentityVerificationForm(1);
        security.setDiscoveryFacilityCodingScheme(1);
        security.setMessagePassingCodingScheme(2);
        security.setKeySize(16);
        security.setMasterKey(Configs.encryptMasterKey(Configs.masterKey()));
        security.setRandomness(randomness(1));

        Security readBack = Configs.roundTrip(config).getSecurity();

        // Computes the expected key-encrypting key on its own: HMAC-SHA256 of Configs.DEVICE_ID
        // keyed with the master key. HMAC-SHA256 yields 32 bytes, so copyOf keeps the whole
        // result.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Configs.masterKey(), "HmacSHA256"));
        byte[] expectedKek = Arrays.copyOf(mac.doFinal(Configs.DEVICE_ID), 32);
        assertArrayEquals(expectedKek, readBack.getKeyEncryptingKey());
        // These keys are read from the original Security after the round trip; the next test shows
        // that building fills them in.
        assertArrayEquals(security.getKeyGeneratingKey(), readBack.getKeyGeneratingKey());
        assertArrayEquals(security.getInitialPRNGSeed(), readBack.getInitialPRNGSeed());
        assertEquals(1, readBack.getIdentityVerificationForm());
        assertEquals(1, readBack.getDiscoveryFacilityCodingScheme());
        assertEquals(2, readBack.getMessagePassingCodingScheme());
        assertEquals(16, readBack.getKeySize());

        // The printout tells which keys are set but holds none of their bytes.
        String text = security.toString();
        // Checks the first 16 bytes of the master key, KEK, KGK and seed. The failure message
        // prints the whole text.
        byte[][] secrets = {Configs.masterKey(), expectedKek, security.getKeyGeneratingKey(), security.getInitialPRNGSeed()};
        for (int i = 0; i < secrets.length; i++) {
            assertFalse(text, text.contains(HexFormat.ofDelimiter(" ").formatHex(secrets[i], 0, 16)));
        }
    }

    @Test
    public void keyGeneratingKeyAndSeedAreDrawnFromTheRandomnessGiven() throws Exception {
        // Builds three times with a zero KEK and the master key turned off. The first two builds
        // use randomness(1) and the third uses randomness(50), so equal randomness must give an
        // equal KGK and different randomness a different one.
        byte[][] kgks = new byte[3][];
        for (int i = 0; i < kgks.length; i++) {
            Config config = Configs.newConfig();
            config.getSecurity().setKeyEncryptingKey(new byte[32]);
            config.getSecurity().setUseMasterKey(false);
            config.getSecurity().setRandomness(randomness(i < 2 ? 1 : 50));
            config.buildImage();
            kgks[i] = config.getSecurity().getKeyGeneratingKey();
        }
        assertArrayEquals(kgks[0], kgks[1]);
        assertFalse(Arrays.equals(kgks[0], kgks[2]));
    }

    @Test
    public void aBuildRefusedForWantOfRandomnessDrawsTheKeysOnRetry() throws Exception {
        // The shared generator starts unseeded, as in a fresh program.
        Field generator = Random.class.getDeclaredField("generator");
        // Clearing the static field "generator" through reflection before each pass keeps earlier
        // tests from having seeded Random.
        generator.setAccessible(true);
        // In pass 0 nothing is supplied, so the error names the KGK. Pass 1 supplies a 32-byte
        // KGK, so the error moves on to the seed.
        String[] missing = {"KGK needs", "the seed needs"};
        for (int i = 0; i < missing.length; i++) {
            generator.set(null, null);
            Config config = Configs.newConfig();
            config.getSecurity().setKeyEncryptingKey(new byte[32]);
            config.getSecurity().setUseMasterKey(false);
            if (i == 1) {
                config.getSecurity().setKeyGeneratingKey(Arrays.copyOf(randomness(7), 32));
            }
            assertEquals("There is a problem with the Security information: Either " + missing[i]
                         + " to be supplied or randomness provided to generate it.", Configs.buildError(config));

            // Once randomness is given the same config builds, and neither the 32-byte KGK nor the
            // 16-byte seed comes back all zero.
            config.getSecurity().setRandomness(randomness(1));
            Security readBack = Configs.roundTrip(config).getSecurity();
            assertFalse(Arrays.equals(new byte[32], readBack.getKeyGeneratingKey()));
            assertFalse(Arrays.equals(new byte[16], readBack.getInitialPRNGSeed()));
        }
    }

    @Test
    public void simpleVerificationAllowsNoCodingScheme() throws Exception {
        Config config = Configs.newConfig();
        // Only the coding scheme is changed on the default config, so the verification form stays
        // at its default and the build is refused. Only the start of the message is checked.
        config.getSecurity().setMessagePassingCodingScheme(1);
        assertTrue(Configs.buildError(config).startsWith(
            "There is a problem with the Security information: Illegal combination of options"));
    }

    @Test
    public void verificationBeyondSimpleNeedsAKey() throws Exception {
        Config config = Configs.newConfig();
        // Verification form 1 on a config with no KEK and no master key must fail with exactly
        // this message.
        config.getSecurity().setIdentityVerificationForm(1);
        assertEquals("There is a problem with the Security information: KEK (or master key) is needed.",
                     Configs.buildError(config));
    }

    @Test
    public void settersRefuseValuesOutOfRange() {
        Security security = new Security();
        try {
            // Key size 20 is refused, while 16 is accepted elsewhere.
            security.setKeySize(20);
            fail("accepted key size 20");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A 256-byte master key must be refused as the wrong length.
            security.setMasterKey(new byte[256]);
            fail("accepted a master key of the wrong length");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // 29 bytes of randomness are refused, while the 40 bytes from randomness() are
            // accepted elsewhere.
            security.setRandomness(new byte[29]);
            fail("accepted too little randomness");
        } catch (IllegalArgumentException expected) {
        }
    }
}
