/*
 * Tests for the network profiles of a Config. They build modem PPP, Ethernet, 802.11b wireless and
 * sequence profiles, pass them through Configs.roundTrip, and check the profile order, the default
 * profile and the members of each sequence. Other tests cover the version 0 dialing-choice layout,
 * the single WEP key kept at version 1, and static routes spliced into the raw bytes of a profile
 * file. The rest cover the effect of removing profiles on sequences and the default, and the
 * errors for duplicate names and incomplete static addressing. The two helpers collect profile
 * names and build a statically addressed Ethernet profile.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.exception.DuplicateException;
import net.syralia.util.net.Host;
import net.syralia.util.net.IPAddress;

import org.junit.Test;

public class NetworkProfilesTest {

    /**
     * Returns the getName() of each profile in iteration order, so order can be compared as a list
     * of strings. Every element must be a NetworkProfile, or the cast throws.
     */
    private static List names(Iterator profiles) {
        List names = new ArrayList();
        while (profiles.hasNext()) {
            names.add(((NetworkProfile) profiles.next()).getName());
        }
        return names;
    }

    /**
     * Turns DHCP off and fills in the address, netmask, gateway and primary DNS. A later test
     * clears the gateway from such a profile to make the build fail.
     */
    private static EthernetProfile staticEthernet(String name) {
        EthernetProfile ethernet = new EthernetProfile(name);
        ethernet.setDynamicInfo(false);
        ethernet.setAddress(new IPAddress("10.0.0.5"));
        ethernet.setNetmask(new IPAddress("255.255.255.0"));
        ethernet.setGateway(new IPAddress("10.0.0.1"));
        ethernet.setPrimaryDns(new IPAddress("10.0.0.2"));
        return ethernet;
    }

    @Test
    public void profilesOfEveryTypeComeBackInOrderWithTheDefault() throws Exception {
        ModemPppProfile modem = new ModemPppProfile("Dial-up");
        modem.setModemCountryCode("DE");
        modem.setModemInitStr("AT&F");
        modem.addToPbxPrefixSequence("9");
        modem.addToPbxPrefixSequence("0");
        modem.addToPrimaryDialingSequence((byte) 200);
        modem.setPrimaryNumber("5551234");
        modem.setLoginName("user");
        modem.setLoginPassword("secret");
        modem.setMps(1500);
        modem.setLqmEnabled(true);

        EthernetProfile ethernet = staticEthernet("Office");
        ethernet.setFirewall(2);
        ethernet.setProxyHost(Host.create("proxy.example.net"));
        ethernet.setProxyPort(8080);
        ethernet.setPersistent(true);

        W802Dot11BProfile wireless = new W802Dot11BProfile("Wireless");
        wireless.setChannel(6);
        wireless.setSsid("plant-floor");
        wireless.setUseWep(true);
        wireless.setWepType(0, W802Dot11BProfile.WEP_64_BIT);
        wireless.setWepKey(0, new byte[] {1, 2, 3, 4, 5});
        wireless.setWepType(2, W802Dot11BProfile.WEP_128_BIT);
        // Slot 0 holds a 5-byte key with the 64-bit type and slot 2 a 13-byte key with the 128-bit
        // type. Slot 2 is made the default so that the key ID and a non-zero slot are both
        // checked.
        wireless.setWepKey(2, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13});
        wireless.setDefaultWepKeyId(2);
        wireless.setProtocolMode(W802Dot11BProfile.PROTOCOL_MODE_AD_HOC_NO_GROUP);

        Config config = Configs.newConfig();
        NetworkProfiles profiles = config.getNetworkProfiles();
        profiles.add(modem);
        profiles.add(ethernet);
        profiles.add(wireless);
        // The sequence refers to the same Ethernet and modem objects, in its own order, which is
        // separate from the order of the profile list.
        SequenceProfile sequence = new SequenceProfile("Fallback", null);
        sequence.add(ethernet);
        sequence.add(modem);
        profiles.add(sequence);
        profiles.setDefault(ethernet);
        profiles.setServerManagedProfiles(false);
        // reorder sets the list order that is read back, which differs from the order of the add
        // calls above.
        profiles.reorder(Arrays.asList(ethernet, wireless, modem, sequence));

        NetworkProfiles readBack = Configs.roundTrip(config).getNetworkProfiles();

        assertEquals(profiles, readBack);
        assertEquals(Arrays.asList("Office", "Wireless", "Dial-up", "Fallback"), names(readBack.iterator()));
        assertEquals("Office", readBack.getDefault().getName());
        Iterator iter = readBack.iterator();
        EthernetProfile ethernetBack = (EthernetProfile) iter.next();
        W802Dot11BProfile wirelessBack = (W802Dot11BProfile) iter.next();
        ModemPppProfile modemBack = (ModemPppProfile) iter.next();
        SequenceProfile sequenceBack = (SequenceProfile) iter.next();
        assertEquals("proxy.example.net", ethernetBack.getProxyHost().toString());
        assertEquals(2, wirelessBack.getDefaultWepKeyId());
        assertArrayEquals(wireless.getWepKey(2), wirelessBack.getWepKey(2));
        // The country code was set as "DE" and reads back as "de".
        assertEquals("de", modemBack.getModemCountryCode());
        // The sequence keeps its members in the order they were added, Office then Dial-up.
        assertEquals(Arrays.asList("Office", "Dial-up"), names(sequenceBack.iterator()));
    }

    @Test
    public void version0WritesTheDialingChoiceLayout() throws Exception {
        ModemPppProfile single = new ModemPppProfile("Single");
        // "Single" has one PBX prefix and many fields set, while "Multiple" has two prefixes, so
        // the version 0 layout is exercised in both forms.
        single.setCallWaitingPrefix("*70");
        single.addToPbxPrefixSequence("9");
        single.addToPrimaryDialingSequence((byte) 3);
        single.setPrimaryNumber("5551234");
        single.setSecondaryNumber("5554321");
        single.setIspType(1);
        single.setLoginName("user");
        single.setLoginPassword("secret");
        single.setAddress(new IPAddress("192.168.1.9"));
        single.setPrimaryDns(new IPAddress("192.168.1.1"));
        ModemPppProfile multiple = new ModemPppProfile("Multiple");
        multiple.addToPbxPrefixSequence("1");
        multiple.addToPbxPrefixSequence("2");

        Config config = Configs.newVersion0Config();
        config.getNetworkProfiles().add(single);
        config.getNetworkProfiles().add(multiple);

        Iterator readBack = Configs.roundTrip(config).getNetworkProfiles().iterator();

        // With one prefix, the whole profile comes back equal under version 0.
        assertEquals(single, readBack.next());
        // The layout keeps only a flag for several prefixes, which reads back as a fixed list.
        Iterator prefixes = ((ModemPppProfile) readBack.next()).pbxPrefixSequenceIterator();
        // The prefixes "1" and "2" that were set do not come back.
        assertEquals(Arrays.asList("9", "8", ""), Arrays.asList(prefixes.next(), prefixes.next(), prefixes.next()));
    }

    @Test
    public void modemProfileWithoutCountryCodeComesBackAndCopiesWhole() throws Exception {
        ModemPppProfile modem = new ModemPppProfile("Dial-up");
        // The country code is cleared so that the null case goes through writing and reading.
        modem.setModemCountryCode(null);
        Config config = Configs.newConfig();
        config.getNetworkProfiles().add(modem);

        assertNull(((ModemPppProfile) Configs.roundTrip(config).getNetworkProfiles().getDefault()).getModemCountryCode());
        // The copy carries the version 0 country code too.
        assertArrayEquals(modem.writeDialingChoice(), new ModemPppProfile(modem).writeDialingChoice());
    }

    @Test
    public void staticRoutesFromAnImageAreWrittenBackAsRead() throws Exception {
        Config config = Configs.newConfig();
        config.getNetworkProfiles().add(staticEthernet("Office"));
        KFileSystem image = new KFileSystem(config.buildImage());
        // Holds the raw bytes the image stores for the only profile added.
        byte[] profile = image.getFile("np-p-0");
        // The profile ends with the route count and the 802.1x method; put in a default route
        // (destination 0.0.0.0) and one to 192.168.5.0/24, each through 10.0.0.1 with metric 1.
        ByteArrayOutputStream routed = new ByteArrayOutputStream();
        // Copies the file without its last two bytes, then writes a route count of 2 and two
        // 13-byte routes, each made of a 4-byte destination, a 4-byte mask, a 4-byte gateway and a
        // 1-byte metric.
        routed.write(profile, 0, profile.length - 2);
        routed.write(2);
        routed.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 1, 1});
        routed.write(new byte[] {(byte) 192, (byte) 168, 5, 0, (byte) 255, (byte) 255, (byte) 255, 0, 10, 0, 0, 1, 1});
        // Ends with 0 in the 802.1x method byte, then replaces the profile file in the image.
        routed.write(0);
        image.putFile("np-p-0", routed.toByteArray());

        // A fresh Config, not one from Configs, so every value comes from the edited image alone.
        Config readBack = new Config();
        readBack.readImage(image.getImage());

        // No route setter is used anywhere, so matching bytes show that the routes read from the
        // image are kept and written back unchanged.
        assertArrayEquals(routed.toByteArray(), new KFileSystem(readBack.buildImage()).getFile("np-p-0"));
    }

    @Test
    public void version1KeepsOnlyTheFirstWepKey() throws Exception {
        W802Dot11BProfile withoutWep = new W802Dot11BProfile("Open");
        // The version 1 case uses the single-key WEP setters without a slot index. The profile
        // without WEP reads back with a null key.
        withoutWep.setProtocolMode(W802Dot11BProfile.PROTOCOL_MODE_INFRASTRUCTURE);
        W802Dot11BProfile withWep = new W802Dot11BProfile("Closed");
        withWep.setProtocolMode(W802Dot11BProfile.PROTOCOL_MODE_INFRASTRUCTURE);
        withWep.setUseWep(true);
        withWep.setWepType(W802Dot11BProfile.WEP_64_BIT);
        withWep.setWepKey(new byte[] {9, 8, 7, 6, 5});

        Config config = Configs.newConfig();
        config.getVersion().set(1);
        config.getNetworkProfiles().add(withoutWep);
        config.getNetworkProfiles().add(withWep);

        NetworkProfiles readBack = Configs.roundTrip(config).getNetworkProfiles();

        // Both profiles compare equal after the round trip, since each sets at most the one key
        // that version 1 keeps.
        assertEquals(config.getNetworkProfiles(), readBack);
        Iterator iter = readBack.iterator();
        assertNull(((W802Dot11BProfile) iter.next()).getWepKey());
        assertArrayEquals(withWep.getWepKey(), ((W802Dot11BProfile) iter.next()).getWepKey());
    }

    @Test
    public void removedProfileLeavesSequencesAndTheDefault() throws Exception {
        Config config = Configs.newConfig();
        NetworkProfiles profiles = config.getNetworkProfiles();
        EthernetProfile first = new EthernetProfile("A");
        EthernetProfile second = new EthernetProfile("B");
        EthernetProfile third = new EthernetProfile("C");
        profiles.add(first);
        profiles.add(second);
        profiles.add(third);
        SequenceProfile sequence = new SequenceProfile("Seq", null);
        // "B" is added twice, so removing it must drop both copies from the sequence.
        sequence.add(first);
        sequence.add(second);
        sequence.add(second);
        sequence.add(third);
        profiles.add(sequence);

        // No default is set, yet "C" comes back as the default after "A" and "B" are removed, and
        // the sequence keeps only "C".
        profiles.remove(second);
        profiles.remove(first);

        NetworkProfiles readBack = Configs.roundTrip(config).getNetworkProfiles();
        assertEquals(profiles, readBack);
        assertEquals("C", readBack.getDefault().getName());
        Iterator iter = readBack.iterator();
        iter.next();
        assertEquals(Arrays.asList("C"), names(((SequenceProfile) iter.next()).iterator()));

        // Once the list is cleared and its only profile removed, no default remains, so getDefault
        // returns null.
        profiles.clear();
        profiles.add(first);
        profiles.remove(first);
        assertNull(profiles.getDefault());
    }

    @Test
    public void namesMustBeUniqueAndStaticAddressingComplete() throws Exception {
        Config config = Configs.newConfig();
        EthernetProfile ethernet = staticEthernet("Office");
        config.getNetworkProfiles().add(ethernet);
        try {
            // A new profile with the same name throws DuplicateException, even though it is a
            // different object with default settings.
            config.getNetworkProfiles().add(new EthernetProfile("Office"));
            fail("added a second profile named Office");
        } catch (DuplicateException expected) {
        }
        // A profile with no name yet compares unequal, not with an exception.
        assertFalse(new EthernetProfile().equals(ethernet));

        // Clearing the gateway leaves the static addressing incomplete. Only the start of the
        // error message is checked.
        ethernet.setGateway(null);
        assertTrue(Configs.buildError(config).startsWith(
            "There is a problem with the Network Profile information: The 'Office' Network Profile does not use DHCP."));
    }
}
