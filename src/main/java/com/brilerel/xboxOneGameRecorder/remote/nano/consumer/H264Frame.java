package com.brilerel.xboxOneGameRecorder.remote.nano.consumer;

/**
 * One frame (access unit) of the console's H.264 stream, as Annex-B bytes.
 */
public class H264Frame {
    private static final int NAL_TYPE_SPS = 7;
    private static final int NAL_TYPE_PPS = 8;

    public byte[] RawData;

    public H264Frame(byte[] rawData) {
        RawData = rawData;
    }

    public byte[] GetSpsDataPrefixed() {
        return getNalUnitPrefixed(NAL_TYPE_SPS);
    }

    public byte[] GetPpsDataPrefixed() {
        return getNalUnitPrefixed(NAL_TYPE_PPS);
    }

    /**
     * Returns the first NAL unit of that type with a 00 00 00 01 start code, or null when the
     * frame has none.
     */
    private byte[] getNalUnitPrefixed(int nalType) {
        int startCode = findStartCode(0);
        while (startCode >= 0) {
            int nalStart = startCode + 3;
            int nextStartCode = findStartCode(nalStart);
            int nalEnd = nextStartCode < 0 ? RawData.length : nextStartCode;
            // A NAL unit never ends with a zero byte, so trailing zeros belong to the next start
            // code.
            while (nalEnd > nalStart && RawData[nalEnd - 1] == 0) nalEnd--;
            if (nalEnd > nalStart && (RawData[nalStart] & 0x1F) == nalType) {
                byte[] prefixed = new byte[4 + nalEnd - nalStart];
                prefixed[3] = 1;
                System.arraycopy(RawData, nalStart, prefixed, 4, nalEnd - nalStart);
                return prefixed;
            }
            startCode = nextStartCode;
        }
        return null;
    }

    private int findStartCode(int from) {
        for (int i = from; i + 2 < RawData.length; i++) {
            if (RawData[i] == 0 && RawData[i + 1] == 0 && RawData[i + 2] == 1) return i;
        }
        return -1;
    }
}
