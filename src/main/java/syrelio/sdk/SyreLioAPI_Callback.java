package syrelio.sdk;

import android.graphics.Bitmap;

/**
 * Implemented by the Context given to SyreLioAPI: receives each processed frame.
 */
public interface SyreLioAPI_Callback {
	void OnFrameGetSyreLioBMP(Bitmap bmp, int[] minMaxHistThresholdValues, Bitmap[] allBitmap);

	void OnFrameGetSyreLioTemperatures(int[] after_nuc, int width, int height, MeasurementData measurement);
}
