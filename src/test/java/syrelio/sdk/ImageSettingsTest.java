/*
 * Tests the image and measurement settings of SyreLioAPI on a fixture camera. Each test connects a
 * fresh API in setUp. tearDown closes it and puts the static measurement mode back to SPOT,
 * because a static field outlives the instance. Private state is read through reflection: the IPD
 * script held in mScriptDRC, its palette allocation and the fHpf_Alpha field. That lets the tests
 * see what each setter passes on.
 */
package syrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.Cameras;

@RunWith(RobolectricTestRunner.class)
public class ImageSettingsTest {
    private SdkFixture.CallbackActivity activity;
    private SyreLioAPI api;

    @Before
    public void setUp() throws Exception {
        SdkFixture.freshPhone();
        activity = Robolectric.buildActivity(SdkFixture.CallbackActivity.class).setup().get();
        api = SdkFixture.connected(activity);
    }

    @After
    public void tearDown() {
        api.Close();
        SyreLioAPI.measurement_Mode = SyreLioAPI.Measurement_Mode.SPOT;
    }

    private ScriptC_SyreLioSDK_IPD renderer() {
        return ReflectionHelpers.getField(api, "mScriptDRC");
    }

    private int[] rendererPalette() {
        int[] palette = new int[256];
        // The palette allocation holds 256 colors, copied out so it can be compared with plain
        // arrays.
        renderer().get_palette().copyTo(palette);
        return palette;
    }

    private float alpha() {
        return ReflectionHelpers.getField(api, "fHpf_Alpha");
    }

    @Test
    public void setModeGivesTheRendererTheGivenOrTheDefaultPalette() throws Exception {
        // Enhanced with no palette is expected to give a default palette with 0xFF808080 at index
        // 128 and to set alpha to 0.05.
        assertTrue(api.SetMode(SyreLioAPI.Mode.Enhanced, null, SyreLioAPI.Coloring_Mode.Normal));
        assertEquals(0xFF808080, rendererPalette()[128]);
        assertEquals(0.05f, alpha(), 0f);

        int[] green = new int[256];
        // Opaque green ramp: index i puts i in the green byte, so index 128 is 0xFF008000.
        for (int i = 0; i < 256; i++) green[i] = 0xFF000000 | i << 8;
        api.SetMode(SyreLioAPI.Mode.Thermography, green, SyreLioAPI.Coloring_Mode.Spotter);
        assertArrayEquals(green, rendererPalette());
        // A given palette reaches the renderer unchanged, and Thermography sets alpha to 0.
        assertEquals(0f, alpha(), 0f);

        api.SetMode(SyreLioAPI.Mode.Thermography, null, SyreLioAPI.Coloring_Mode.Normal);
        // The Thermography default differs from the Enhanced one: 0xFF00FFFF at index 0 and
        // 0xFFFFFF00 at 255.
        assertEquals(0xFF00FFFF, rendererPalette()[0]);
        assertEquals(0xFFFFFF00, rendererPalette()[255]);
    }

    @Test
    public void ratiosAndThresholdsTakeOnlyTheirRanges() {
        // The ignoring ratio accepts values from 0 up to, but not including, 1.
        assertTrue(api.SetIgnoringRatio(0f) && api.SetIgnoringRatio(0.99f));
        assertFalse(api.SetIgnoringRatio(1f) || api.SetIgnoringRatio(-0.01f));

        // A ratio of 0.25 gives alpha 0.01 and 5 gives 0.2, each the ratio divided by 25. The
        // rejected values 0.24 and 5.01 leave alpha at 0.2.
        assertTrue(api.SetEnhancedRatio(0.25f));
        assertEquals(0.01f, alpha(), 1e-6);
        assertTrue(api.SetEnhancedRatio(5f));
        assertFalse(api.SetEnhancedRatio(0.24f) || api.SetEnhancedRatio(5.01f));
        assertEquals(0.2f, alpha(), 1e-6);

        assertTrue(api.SetSpotterThreshold(SyreLioAPI.icTHRESHOLD_MIN) && api.SetThreshold(SyreLioAPI.icTHRESHOLD_MAX));
        // The values -2001 and 20001 are expected to lie outside the accepted threshold ranges.
        assertFalse(api.SetSpotterThreshold(-2001) || api.SetThreshold(20001));

        // The auto indicator makes the maximum automatic, while 3000 becomes a fixed minimum
        // stored in mTmin.
        api.SetTmaxTmin(api.ciAUTO_TEMP_INDICATOR, 3000);
        assertTrue(api.bAuto_mTmax);
        assertFalse(api.bAuto_mTmin);
        assertEquals(3000, (int) ReflectionHelpers.getField(api, "mTmin"));
    }

    @Test
    public void aCameraWithoutThermographyMeasuresOnlySpots() {
        Point start = new Point(10, 50);
        Point end = new Point(100, 20);
        // This fixture camera has no thermography, so ALERT returns 0 while AREA and LINE return
        // -1.
        assertEquals(0, api.SetMeasurementMode(SyreLioAPI.Measurement_Mode.ALERT, start, end));
        assertEquals(SyreLioAPI.Measurement_Mode.ALERT, api.GetMeasurementMode());
        assertEquals(-1, api.SetMeasurementMode(SyreLioAPI.Measurement_Mode.AREA, start, end));
        assertEquals(-1, api.SetMeasurementMode(SyreLioAPI.Measurement_Mode.LINE, start, end));
        // A point outside the 384-wide frame, at x -1 or x 384, returns -2, and a failed call
        // keeps the earlier mode.
        assertEquals(-2, api.SetMeasurementMode(SyreLioAPI.Measurement_Mode.SPOT, new Point(-1, 0), end));
        assertEquals(-2, api.SetMeasurementMode(SyreLioAPI.Measurement_Mode.SPOT, start, new Point(384, 20)));
        assertEquals(SyreLioAPI.Measurement_Mode.ALERT, api.GetMeasurementMode());
    }

    @Test
    public void aThermographyCameraMeasuresAreasAndLines() throws Exception {
        api.Close();
        // The bytes 2, 0 are written at offset 4 of the fixture 0.bin; after reconnecting,
        // IsThDevice is expected to be true.
        try (RandomAccessFile param = new RandomAccessFile(new File(SdkFixture.CAMERA_DIR, "0.bin"), "rw")) {
            param.seek(4);
            param.write(new byte[]{2, 0});
        }
        api = new SyreLioAPI(activity);
        api.ConnectToDevice();
        api.AfterConnect();
        assertTrue(api.IsThDevice());

        assertEquals(0, api.SetMeasurementMode(SyreLioAPI.Measurement_Mode.AREA, new Point(10, 50), new Point(100, 20)));
        assertEquals(-2, api.SetMeasurementMode(SyreLioAPI.Measurement_Mode.HILO, new Point(10, 20), new Point(100, 50)));
        Point low = new Point(10, 20);
        Point high = new Point(50, 100);
        // For LINE the stored points come back swapped, start as high and end as low, and they are
        // the very objects passed in.
        assertEquals(0, api.SetMeasurementMode(SyreLioAPI.Measurement_Mode.LINE, low, high));
        assertSame(high, SyreLioAPI.point_measurement_start);
        assertSame(low, SyreLioAPI.point_measurement_end);
    }

    @Test
    public void setAllPaletteStacksTheMatchingPalettesForTheRenderer() {
        // Three palettes with a count of 3 are stacked into one allocation of 3 x 256 = 768
        // entries.
        api.setAllPalette(new int[3][256], 3);
        assertEquals(3, renderer().get_palette_number());
        assertEquals(3 * 256, renderer().get_all_palettes_holder().getType().getCount());
        // Two palettes with a count of 3 do not match, and the renderer keeps its earlier count of
        // 3.
        api.setAllPalette(new int[2][256], 3);
        assertEquals(3, renderer().get_palette_number());
    }

    @Test
    public void getEnhancedData2EnhancesTheSecondArrayIntoTheFirst() {
        int[] source = {1, 2, 3, 4};
        int[] result = new int[4];
        // For this 2 by 2 image the enhanced output written into result is expected to equal the
        // source.
        api.GetEnhancedData2(result, source, new byte[65536], 2, 2);
        assertArrayEquals(source, result);
    }
}
