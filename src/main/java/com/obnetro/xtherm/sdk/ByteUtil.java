package com.obnetro.xtherm.sdk;

/**
 * Writes numbers into byte arrays, least significant byte first.
 */
public class ByteUtil {
    public static void putInt(byte[] bb, int x, int index) {
        for (int i = 0; i < 4; i++) {
            bb[index + i] = (byte) (x >> (8 * i));
        }
    }

    public static void putFloat(byte[] bb, float x, int index) {
        putInt(bb, Float.floatToIntBits(x), index);
    }
}
