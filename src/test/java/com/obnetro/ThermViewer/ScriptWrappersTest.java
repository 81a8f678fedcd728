/*
 * Exercises two RenderScript script wrappers under Robolectric. Their setters and getters must
 * round-trip values, and their kernel launches must reject allocations of the wrong element type.
 * The thermviewer_ip wrapper gets a histogram, a width and a bound allocation of four 32-bit
 * integers, then an invoke and a kernel launch run on that allocation. Launching the same kernel
 * on unsigned bytes, or the RGB2YUV root kernel on them, must throw RSRuntimeException.
 */
package com.obnetro.ThermViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syrelio.sdk.ScriptC_SyreLioSDK_RGB2YUV;

@RunWith(RobolectricTestRunner.class)
public class ScriptWrappersTest {
    @Test
    public void theWrappersKeepTheirVariablesAndLaunchOnlyOnIntegers() {
        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        ScriptC_thermviewer_ip ip = new ScriptC_thermviewer_ip(rs);
        int[] histo = new int[256];
        // One nonzero bin makes the array comparison below meaningful, since an all-zero histogram
        // would match a fresh array.
        histo[3] = 7;
        ip.set_histo(histo);
        ip.set_width(384);
        Allocation ints = Allocation.createSized(rs, Element.I32(rs), 4, Allocation.USAGE_SCRIPT);
        ip.bind_pixels0(ints);
        ip.invoke_intAlpha(5);
        ip.forEach_horizontal(ints);
        assertArrayEquals(histo, ip.get_histo());
        assertEquals(384, ip.get_width());
        assertSame(ints, ip.get_pixels0());
        // The size is the same four elements, but U8, so only the element type differs from the
        // accepted launch.
        Allocation bytes = Allocation.createSized(rs, Element.U8(rs), 4, Allocation.USAGE_SCRIPT);
        assertThrows(RSRuntimeException.class, () -> ip.forEach_horizontal(bytes));

        ScriptC_SyreLioSDK_RGB2YUV yuv = new ScriptC_SyreLioSDK_RGB2YUV(rs);
        yuv.set_sp((short) -3);
        assertEquals(-3, yuv.get_sp());
        assertThrows(RSRuntimeException.class, () -> yuv.forEach_root(bytes));
    }
}
