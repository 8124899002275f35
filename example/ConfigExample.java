import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import net.syralia.devconfig.config.Config;
import net.syralia.devconfig.config.EthernetProfile;
import net.syralia.protocol.common.DeviceID;

/**
 * Builds a device configuration image, writes it to the file named on the command line, reads
 * that file back into a new Config and prints it.
 */
public class ConfigExample {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -cp target/devconfig-1.0-SNAPSHOT.jar example/ConfigExample.java <image-file>");
            System.exit(2);
        }

        Config config = new Config();
        config.getIdentity().setDeviceID(new DeviceID(new byte[] {0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e}));
        config.getIdentity().setDeviceType("sensor-gateway");
        config.getConnections().addClientInitUrl(new URL("https://config.example.net/device"));
        EthernetProfile ethernet = new EthernetProfile("Office LAN");
        config.getNetworkProfiles().add(ethernet);

        Path imageFile = Path.of(args[0]);
        Files.write(imageFile, config.buildImage());

        Config readBack = new Config();
        readBack.readImage(Files.readAllBytes(imageFile));
        System.out.println(readBack);
    }
}
