/*
 * Checks that H264Frame splits a frame at its start codes and returns the SPS and PPS each behind
 * a four-byte 0,0,0,1 prefix, and returns null for both when the frame has neither.
 */
package com.brilerel.xboxOneGameRecorder.remote.nano.consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class H264FrameTest {

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void givesTheParameterSetsWithAFourByteStartCode() {
        H264Frame keyFrame = new H264Frame(bytes(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0, 0, 1, 0x68, 0xCE, 0, 0, 0, 1, 0x65, 0x88));
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0x42, 0xC0), keyFrame.GetSpsDataPrefixed());
        // In the input the PPS came behind a three-byte 0,0,1 code, so the prefix is widened to
        // four bytes, and it stops where the slice's start code begins.
        assertArrayEquals(bytes(0, 0, 0, 1, 0x68, 0xCE), keyFrame.GetPpsDataPrefixed());

        // A frame holding only a slice yields no parameter sets.
        H264Frame predictedFrame = new H264Frame(bytes(0, 0, 0, 1, 0x41, 0x9A));
        assertNull(predictedFrame.GetSpsDataPrefixed());
        assertNull(predictedFrame.GetPpsDataPrefixed());
    }
}
