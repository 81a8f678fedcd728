/*
 * Tests GradientFilter's static filters on tiny hand-built images so each output can be traced by
 * hand. Grey output pixels are compared through grey(t), which puts level t into all three colour
 * channels with opaque alpha.
 */
package com.obnetro.ThermViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GradientFilterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static int grey(int t) {
        // For example, grey(127) is 0xff7f7f7f.
        return 0xff000000 | t | t << 8 | t << 16;
    }

    @Test
    public void jointBilateralFilterSmoothsASpikeAndKeepsFlatAreasEvenAtTheBorder() {
        int[] temps = new int[10 * 10];
        Arrays.fill(temps, 100);
        // A single hot corner pixel sits on a flat field of 100.
        temps[0] = 120;
        int[] image = GradientFilter.jointBilateralFilter(temps, 10, 10);
        // The input array is left unchanged.
        assertEquals(120, temps[0]);
        // The spike is pulled toward its neighbours but not flattened to them.
        assertTrue(image[0] > 100 && image[0] < 120);
        // The far corner, away from the spike, stays within 1 of 100.
        assertEquals(100, image[9 * 10 + 9], 1);
        assertEquals("the first rows and columns are filtered too", 100, image[2 * 10 + 2], 1);
    }

    @Test
    public void hdrCaleEqualisesThePopulatedValues() {
        int[] image = new int[30];
        Arrays.fill(image, 0, 10, -1);
        Arrays.fill(image, 10, 20, 0);
        Arrays.fill(image, 20, 30, 2);
        // Ten pixels each of -1, 0 and 2 over the range -1..2 map evenly to 0, 127 and 255,
        // written back into the same array.
        int[] result = GradientFilter.hdrCale(context, image, 30, 1, -1, 2, 0.5f);
        assertSame(image, result);
        assertEquals(grey(0), result[0]);
        assertEquals(grey(127), result[10]);
        assertEquals(grey(255), result[20]);
    }

    @Test
    public void hdrCale2CountsSparseHotValuesThatHdrCaleSkips() {
        int[] image = new int[32];
        Arrays.fill(image, 0, 10, 0);
        Arrays.fill(image, 10, 20, 1);
        Arrays.fill(image, 20, 30, 2);
        Arrays.fill(image, 30, 32, 3);
        // Copies are passed because hdrCale returns its input array rewritten.
        int[] cale2 = GradientFilter.hdrCale2(context, image.clone(), 32, 1, 0, 3, 0.5f);
        int[] cale = GradientFilter.hdrCale(context, image.clone(), 32, 1, 0, 3, 0.5f);
        // Only two pixels hold 3, yet hdrCale2 makes them white and maps level 2 to 170, while
        // hdrCale already maps level 2 to white.
        assertEquals(grey(255), cale2[30]);
        assertEquals(grey(170), cale2[20]);
        assertEquals(grey(255), cale[20]);

        // A flat level of 170 is found in the middle row and brightened, at most to white.
        int[] flat = {2, 2, 2, 1, 2, 2, 2, 3, 2, 2, 2, 1};
        assertEquals(grey(255), GradientFilter.hdrCale2(context, flat, 4, 3, 0, 3, 0.1f)[0]);
    }

    @Test
    public void filter2RampsTheBandsAndABlankRangeIsBlack() {
        // Over the range 0..2500, 0 maps to black, 512 to mid grey, and 1024 already reaches
        // white.
        int[] image = {0, 512, 1024, 2500};
        int[] result = GradientFilter.filter2(context, image, 4, 1, 0, 2500);
        assertEquals(grey(0), result[0]);
        assertEquals(grey(127), result[1]);
        assertEquals(grey(255), result[2]);
        // When min equals max, every pixel comes out black.
        assertArrayEquals(new int[]{grey(0), grey(0)}, GradientFilter.filter2(context, new int[]{7, 7}, 2, 1, 7, 7));
    }

    @Test
    public void filterDarkensEdges() {
        int[] image = new int[8 * 8];
        // The left half is 0 and the right half 200, a vertical step between columns 3 and 4.
        for (int i = 0; i < image.length; i++) image[i] = i % 8 < 4 ? 0 : 200;
        int[] edges = GradientFilter.filter(context, image, 8, 8, 2f);
        // filter also modifies its input: image[4], at the step, now holds 100.
        assertEquals(100, image[4]);
        // Edge output is inverted: white at column 1, away from the edge, and black at the step in
        // column 4.
        assertEquals(grey(255), edges[3 * 8 + 1]);
        assertEquals(grey(0), edges[3 * 8 + 4]);

        int[] across = new int[8 * 8], down = new int[8 * 8];
        for (int i = 0; i < across.length; i++) {
            across[i] = i % 8 < 4 ? 40 : 60;
            down[i] = i / 8 < 4 ? 40 : 60;
        }
        // A step of 20 across columns and the same step down rows give the same value, so both
        // directions are weighted alike.
        assertEquals("the same step across and down", GradientFilter.filter(context, across, 8, 8, 1f)[3 * 8 + 4],
                GradientFilter.filter(context, down, 8, 8, 1f)[4 * 8 + 3]);
    }
}
