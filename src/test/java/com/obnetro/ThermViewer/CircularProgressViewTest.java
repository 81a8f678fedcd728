/*
 * Draws a CircularProgressView with total 100 and progress 25 into a 100 × 100 bitmap. It then
 * samples the ring at fixed angles to check which part is red and which is white, and that the
 * centre stays transparent.
 */
package com.obnetro.ThermViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircularProgressViewTest {
    @Test
    public void drawsTheDoneShareOfTheRingInRedAndTheRestInWhite() {
        CircularProgressView view = new CircularProgressView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        view.setTotal(100);
        view.setProcess(25);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A quarter is done, clockwise from the top: red there, white on the rest of the ring.
        assertTrue(ringHas(bitmap, -45, true));
        // With the y axis pointing down, -45 lies between 12 and 3 o'clock, inside the done
        // quarter; -135 lies between 9 and 12, and 45 between 3 and 6.
        assertFalse(ringHas(bitmap, -135, true));
        assertTrue(ringHas(bitmap, -135, false));
        assertTrue(ringHas(bitmap, 45, false));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }

    /** Whether the ring, in the direction of degrees clockwise from 3 o'clock, has a red or a white pixel. */
    private static boolean ringHas(Bitmap bitmap, double degrees, boolean red) {
        // Radii 44 to 50 and a 3 × 3 neighbourhood around each point allow for the stroke width
        // and anti-aliasing; one matching pixel is enough.
        for (int r = 44; r <= 50; r++) {
            for (int d = 0; d < 9; d++) {
                int pixel = bitmap.getPixel((int) (50 + r * Math.cos(Math.toRadians(degrees))) + d % 3 - 1,
                        (int) (50 + r * Math.sin(Math.toRadians(degrees))) + d / 3 - 1);
                // Red needs strong red with weak green; white needs strong red with green within
                // 30 of it, which pure red fails.
                boolean isRed = Color.red(pixel) > 150 && Color.green(pixel) < 100;
                boolean isWhite = Color.red(pixel) > 150 && Math.abs(Color.red(pixel) - Color.green(pixel)) < 30;
                if (red ? isRed : isWhite) return true;
            }
        }
        return false;
    }
}
