package syrelio.sdk;

import android.graphics.Point;

/**
 * Minimum, maximum and average of the current measurement area, in camera units, with the points
 * where the minimum and maximum lie.
 */
public class MeasurementData {
	public float fMin;
	public float fMax;
	public float fAvg;
	public final Point minPoint = new Point();
	public final Point maxPoint = new Point();

	public void setMinPoint(int x, int y) {
		minPoint.set(x, y);
	}

	public void setMaxPoint(int x, int y) {
		maxPoint.set(x, y);
	}
}
