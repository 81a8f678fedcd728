/*
 * Declares native routines from the osburdip library, which the static block loads when the class
 * is first used; only AdfLut and CalculateVoltage are reachable from outside, as static methods.
 */
package talrolio.thermal.enhance;

public class talrolioSDK {
	
	static{
		System.loadLibrary("osburdip");
	}
	private native int GetDataRange();
	private native int GetMinRangeOffset();
	private native int Bpr(int [] input, int [] output, int dst_stride, int width, int height, int min_costfunction_offset);
	
	public static native int AdfLut(int [] input, int [] output, byte[] Lut, int width, int height, int bits);
	public static native short CalculateVoltage(byte[] input, int input_size, int index, int total, short qc0, short qc1, short qc_slope_scale_shift, float uncorrected_temperature);
}
