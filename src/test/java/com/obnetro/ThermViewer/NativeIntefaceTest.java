package com.obnetro.ThermViewer;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeIntefaceTest {
    @Test
    public void getHeaderReadsTheFrameHeaderWords() {
        byte[] frame = new byte[100];
        frame[0] = 0x39;
        frame[1] = 0x30;
        frame[62] = 1;
        int[] header = new NativeInteface().getHeader(frame);
        assertArrayEquals(new int[]{12345, 0}, new int[]{header[0], header[1]});
        assertArrayEquals(new int[]{32, 1}, new int[]{header.length, header[31]});
    }
}
