/*
 * Tests for the transparent serial ports of a Config. The helper builds one port with every
 * setting changed. The tests place it in slots 0 and 10 and pass the config through
 * Configs.roundTrip, check which fields survive at version 3, and show that slot 11 is refused.
 */
package net.syralia.devconfig.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import net.syralia.util.comm.DataBits;
import net.syralia.util.comm.FlowControl;
import net.syralia.util.comm.Parity;
import net.syralia.util.comm.StopBits;

import org.junit.Test;

public class TransparentSerialTest {

    /**
     * Returns a new port on each call, so comparing a read-back port with port() compares values,
     * not identity.
     */
    private static TransparentSerialPort port() {
        TransparentSerialPort port = new TransparentSerialPort();
        port.setEnabled(true);
        port.setSpeed(115200);
        port.setDataBits(new DataBits(7));
        port.setStopBits(new StopBits(2));
        port.setParity(Parity.SPACE);
        port.setFlowControl(FlowControl.HARDWARE);
        port.setSendIdleWait(50);
        port.setMaxSendDelay(40000);
        port.setMaxBufferSize(512);
        return port;
    }

    @Test
    public void portsComeBackWithTheirSettings() throws Exception {
        Config config = Configs.newConfig();
        config.getTransparentSerial().setPort(0, port());
        config.getTransparentSerial().setPort(10, port());

        TransparentSerial readBack = Configs.roundTrip(config).getTransparentSerial();

        assertEquals(config.getTransparentSerial(), readBack);
        assertEquals(port(), readBack.getPort(10));
        assertEquals(40000, readBack.getPort(10).getMaxSendDelay());
        // A slot that was never set reads back as null.
        assertNull(readBack.getPort(5));
    }

    @Test
    public void timingFieldsAreOnlyInVersion4() throws Exception {
        Config config = Configs.newConfig();
        config.getVersion().set(3);
        config.getTransparentSerial().setPort(1, port());

        TransparentSerialPort readBack = Configs.roundTrip(config).getTransparentSerial().getPort(1);

        assertEquals(115200, readBack.getSpeed());
        assertEquals(Parity.SPACE, readBack.getParity());
        // Speed and parity survive at version 3, but the send idle wait, max send delay and max
        // buffer size read back as 20, 200 and 0, not the 50, 40000 and 512 set in port().
        assertEquals(20, readBack.getSendIdleWait());
        assertEquals(200, readBack.getMaxSendDelay());
        assertEquals(0, readBack.getMaxBufferSize());
    }

    @Test
    public void portNumberMustBeInRange() {
        try {
            // Slots 0 and 10 are accepted elsewhere, while 11 throws IllegalArgumentException.
            new TransparentSerial().setPort(11, port());
            fail("accepted port 11");
        } catch (IllegalArgumentException expected) {
        }
    }
}
