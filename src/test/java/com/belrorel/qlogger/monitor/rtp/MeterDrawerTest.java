/*
 * Runs MeterDrawer synchronously with a window that records each call as text, and checks the
 * levels of hand-built big-endian chunks.
 */
package com.belrorel.qlogger.monitor.rtp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.AppletPage;

public class MeterDrawerTest {
    private final List<Object> calls = new ArrayList<Object>();
    private final AppletPage.Window window = new AppletPage.Window() {
        @Override
        public Object call(String methodName, Object... args) {
            calls.add(methodName + "(" + args[0] + ")");
            return null;
        }
    };

    private Object level(byte[] pcm, int length) {
        calls.clear();
        new MeterDrawer(pcm, length, window).run();
        // run makes exactly one call, so the first recorded call carries the level.
        return calls.get(0);
    }

    @Test
    public void levelIsThePeakOfTheChunkOnAZeroToHundredScale() {
        assertEquals("drawMeter(0)", level(new byte[320], 320));
        // Big-endian: 0x00 0x7F is 127, not 32512.
        assertEquals("drawMeter(0)", level(new byte[]{0x00, 0x7F, 0x00, 0x01}, 4));
        // The samples are 16 and 0x4000 = 16384, and the peak of 16384 gives 50.
        assertEquals("drawMeter(50)", level(new byte[]{0x00, 0x10, 0x40, 0x00}, 4));
        // 0x8000 is -32768, whose magnitude of 32768 gives 100.
        assertEquals("drawMeter(100)", level(new byte[]{(byte) 0x80, 0x00, 0x00, 0x00}, 4));
        // Only the first length bytes were just played; the rest of the buffer is an older chunk.
        assertEquals("drawMeter(0)", level(new byte[]{0x00, 0x00, 0x7F, (byte) 0xFF}, 2));
    }
}
