package net.syralia.devconfig.config;

import java.net.URL;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.syralia.protocol.common.DeviceID;

/**
 * Configurations as a caller fills them, and the round trip through an image.
 */
class Configs {
    static final byte[] DEVICE_ID = {0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e};

    private static final byte[] TRANSPORT_KEY = {
        0x10, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76, (byte) 0x87,
        (byte) 0x98, (byte) 0xa9, (byte) 0xba, (byte) 0xcb, (byte) 0xdc, (byte) 0xed, (byte) 0xfe, 0x0f};

    /** A configuration that builds: device ID and type, and one client-initiated URL. */
    static Config newConfig() throws Exception {
        Config config = new Config();
        config.getIdentity().setDeviceID(new DeviceID(DEVICE_ID));
        config.getIdentity().setDeviceType("gateway");
        config.getConnections().addClientInitUrl(new URL("https://config.example.net/device"));
        return config;
    }

    /** A version 0 configuration that builds: its Ethernet interface has a driver. */
    static Config newVersion0Config() throws Exception {
        Config config = newConfig();
        config.getVersion().set(0);
        ((EthernetInterface) config.getNetworkInterfaces().getNetworkInterface(EthernetInterface.LABEL))
            .setDriverType(EthernetInterface.DRIVER_N186);
        return config;
    }

    /** The message with which buildImage refuses config. */
    static String buildError(Config config) {
        try {
            config.buildImage();
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("built an image that should be refused");
    }

    static Config roundTrip(Config config) throws Exception {
        Config readBack = new Config();
        readBack.readImage(config.buildImage());
        return readBack;
    }

    /**
     * The master key as the key management hands it over: a random IV, then the key encrypted
     * with AES/CBC/NoPadding under the transport key, which the property names.
     */
    static byte[] encryptMasterKey(byte[] masterKey) throws Exception {
        System.setProperty("net.syralia.security.transportKey", HexFormat.of().formatHex(TRANSPORT_KEY));

        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TRANSPORT_KEY, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(masterKey);
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }

    static byte[] masterKey() {
        byte[] masterKey = new byte[256];
        for (int i = 0; i < masterKey.length; i++) {
            masterKey[i] = (byte) (i * 7 + 3);
        }
        return masterKey;
    }
}
