/*
 * Tests ApplianceInterface and PioObj: PIO assignments and parallel-port bits come back from the
 * image of a version 0 configuration, event indexes follow removed events and can be cleared, and
 * the same settings in a configuration not set to version 0 come back unset.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApplianceInterfaceTest {

    /**
     * Sets one named PIO record with pins "0,2-3", direction 2 and events "1,4-6", plus one
     * default record, then two device parallel bits and host bits 0xc0.
     */
    private static Config withAssignmentsAndBits(Config config) {
        PioObj pio = new PioObj();
        pio.setNameString("door");
        pio.setPinPatternString("0,2-3");
        pio.setPinDirection(2);
        pio.setEventString("1,4-6");
        ApplianceInterface appliance = config.getApplianceInterface();
        appliance.setPIOEnabled(true);
        appliance.setPIOAssigns(new PioObj[] {pio, new PioObj()});
        appliance.setParallelEnabled(true);
        appliance.setDeviceParallelBit(ApplianceInterface.PARA_BIT_ATTN, true);
        appliance.setDeviceParallelBit(ApplianceInterface.PARA_BIT_ROVR, true);
        appliance.setHostParallelIRQBits(0xc0);
        return config;
    }

    @Test
    public void pioAssignmentsAndParallelBitsComeBackInVersion0() throws Exception {
        ApplianceInterface readBack =
            Configs.roundTrip(withAssignmentsAndBits(Configs.newVersion0Config())).getApplianceInterface();

        assertTrue(readBack.isPIOEnabled());
        PioObj[] pios = readBack.getPIOAssigns();
        assertEquals(2, pios.length);
        assertEquals("door", pios[0].getNameString());
        assertEquals("0,2-3", pios[0].getPinPatternString());
        assertEquals(2, pios[0].getPinDirection());
        // The event string "1,4-6" is expected back as the index list 1, 4, 5, 6.
        assertArrayEquals(new int[] {1, 4, 5, 6}, pios[0].getEmailIndex());
        assertEquals("", pios[1].getNameString());
        assertTrue(readBack.isParallelEnabled());
        // Setting the ATTN and ROVR bits is expected to read back together as the mask 0x81.
        assertEquals(0x81, readBack.getDeviceParallelIRQBits());
        assertEquals(0xc0, readBack.getHostParallelIRQBits());
        assertTrue(readBack.isDeviceParallelBitSet(ApplianceInterface.PARA_BIT_ATTN));
    }

    @Test
    public void eventIndexesFollowRemovedEventsAndCanBeCleared() {
        PioObj pio = new PioObj();
        pio.setEventString("2");
        // Event 1, which this record does not use, is removed, so event 2 becomes event 1.
        pio.adjustEmailIndex(new int[] {0, -1, 1});
        assertArrayEquals(new int[] {1}, pio.getEmailIndex());
        pio.setEventString("");
        // An empty event string is expected to clear the list to null rather than to an empty
        // array.
        assertNull(pio.getEmailIndex());
    }

    @Test
    public void laterVersionsLeaveTheApplianceInterfaceOut() throws Exception {
        ApplianceInterface readBack =
            Configs.roundTrip(withAssignmentsAndBits(Configs.newConfig())).getApplianceInterface();

        // Built without version 0, the settings come back disabled, null and zero, so they are
        // expected not to reach the image.
        assertFalse(readBack.isPIOEnabled());
        assertNull(readBack.getPIOAssigns());
        assertFalse(readBack.isParallelEnabled());
        assertEquals(0, readBack.getDeviceParallelIRQBits());
    }
}
