/*
 * Stand-in for the display's renderer, which Robolectric lacks (its TextureView never gives a
 * canvas): a Robolectric shadow of TextureView whose canvas draws into a bitmap of the view's
 * size. The last posted bitmap is what getBitmap gives and what the view draws.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@Implements(TextureView.class)
public class ShadowTextureView extends ShadowView {
    private Bitmap drawing;
    private Bitmap shown;

    @Implementation
    protected Canvas lockCanvas() {
        if (realView.getWidth() == 0 || realView.getHeight() == 0) return null;
        drawing = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
        return new Canvas(drawing);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        shown = drawing;
    }

    @Implementation
    protected Bitmap getBitmap() {
        return shown;
    }

    @Implementation
    @Override
    protected void draw(Canvas canvas) {
        if (shown != null) canvas.drawBitmap(shown, 0, 0, null);
    }
}
