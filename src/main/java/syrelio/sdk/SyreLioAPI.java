/*
 * Drives a USB thermal camera from connection to corrected per-pixel frames. The constructor sets
 * up the RenderScript kernels and the default palettes. ConnectToDevice opens USB and waits for
 * the first frame to yield a serial number, AfterConnect builds the image pipeline, and StartVideo
 * loads the per-serial calibration files and turns streaming on. Each frame arrives through
 * onRawReceived, and its header words drive the temperature, calibration-set and Vgsk logic in IP
 * before the NUC kernel, the native pixel repair and the temperature callback run. Width, height,
 * folder paths and the measurement mode are static, so all instances share them.
 */
package syrelio.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import talrolio.thermal.enhance.talrolioSDK;

/**
 * Receives raw frames from its DeviceIF through DeviceIF_Callback and reports results to the
 * SyreLioAPI_Callback that the parent Context must implement.
 */
public class SyreLioAPI implements DeviceIF_Callback{

	static {
		// Runs once when the class is first used; if the library cannot be loaded, class
		// initialization fails and no native method can be called.
		System.loadLibrary("ipthermapp");
	}

    public final static String API_VERSION = "1.2.4C";

	/**
	 * Inclusive bounds checked by SetSpotterThreshold.
	 */
	public final static int icTHRESHOLD_MAX = 20000;
	public final static int icTHRESHOLD_MIN = -2000;

	private static String PACKAGE_NAME;

	private final float cHPF_ALPHA_NV = 0.05f;
	private final float cHPF_ALPHA_THERMOGRAPHY = 0.0f;
	/**
	 * fHpf_Alpha doubles as the mode flag: 0.0 means thermography in IP and SetMode, and any other
	 * value means the enhanced view.
	 */
	private float fHpf_Alpha = cHPF_ALPHA_NV;// 0.05f - NV , 0.0f Thermograpy
	private final static int cAFTER_NUC_FACTOR = 100;
	private int paletteNumber = 0;
	private final static int cMIN_TEMPERATURE = -5000;
	/**
	 * Size of the LUT allocation, one byte for each possible 16-bit pixel value.
	 */
	private final static int cMAX_PIX_VAL_AFTER_HPF = 65536;
	private final static int ciMAX_PIX_VAL_AFTER_HPD_DIV_2 = cMAX_PIX_VAL_AFTER_HPF/2;

	ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(
			Runtime.getRuntime().availableProcessors()
			);

	private int [] iMinMaxHistThresholdValues = new int[3];
	/**
	 * Read by updateMeasurementDataResults in the order min, max, min x, min y, max x, max y,
	 * average.
	 */
	private int [] iMinMaxAndPoints = new int[7];

	private int [] fAvg = new int[1];

	private SyreLioAPI_Callback mProcessedCallback;

	private AssetManager mAssetsManager;
	private DeviceIF mIntSdk;
	private MaintenanceManager mMaintenanceMngr;

	private byte [] mLut = new byte[cMAX_PIX_VAL_AFTER_HPF];

	/**********************
	 * SCRIPTS
	 **********************/
	private ScriptC_SyreLioSDK_IPN mScriptNUC;
	private ScriptC_SyreLioSDK_IPD mScriptDRC;
	private RenderScript mRenderScript;
	private Context mParentContext;

	private int [] mGrayPalette = new int[PALETTE_SIZE];
	/**
	 * Both are filled by the constructor; the index is an 8-bit intensity and the value an ARGB
	 * color.
	 */
	private int [] mThermPalette = new int[PALETTE_SIZE];
	private Bitmap mBmp;
	private Bitmap mBmpIp;
	private Bitmap mBmpAll;
	private Bitmap allColors;
	private Bitmap [] allBitmap;
	/**
	 * Sized by setAllPalette, one bitmap per palette; the callback receives allBitmap only on a
	 * frame where isShowAllPalette exceeds 1.
	 */
	private Bitmap [] allPaletteBitmapArray;

	/**********************
	 * ALLOCATIONS
	 **********************/
	private Allocation rawBufferAllocation;	
	/**
	 * Kernel output, one I32 per pixel, which IP copies into mAfterNuc on each frame.
	 */
	private Allocation after_nucBufferAllocation;
	private Allocation after_hpfBufferAllocation;
	private Allocation lutBufferAllocation;
	private Allocation bitmapBufferAllocation;
	/**
	 * Holds 0 to cLENGTH-1; forEach_root runs over it so that each kernel call gets its own pixel
	 * index.
	 */
	private Allocation indAllocation;
	private Allocation after_NucBprBufferAllocation;	
	private Allocation paletteBufferAllocation;	
	private Allocation allBitmap_Allocation; // bitmap output
	private Allocation allPalette_Allocation; // all palettes of one frame

	/**
	 * Sentinel tested by IsConnected, IsValidSerial and onRawReceived, and restored by Close.
	 */
	private int mSerial_Number = 0xdeadbeef;
	private String DeviceSerialNumber = "";
	private String DeviceName = "";

	private int mFirmware_Number;
	private int mHardware_Number;

	/**
	 * Kept in mTmax and mTmin until a manual range is set; SetTmaxTmin reads this value as a
	 * request for automatic range.
	 */
	private final int ciTEMPERATURE_NOT_SET = Integer.MIN_VALUE;
	private int mTmax = ciTEMPERATURE_NOT_SET;// max value to be shown in the grayscale range
	private int mTmin = ciTEMPERATURE_NOT_SET;// min value to be shown in the grayscale range
	boolean bAuto_mTmax = true;
	boolean bAuto_mTmin = true;

	public final int ciAUTO_TEMP_INDICATOR = ciTEMPERATURE_NOT_SET;

	private final static int PALETTE_SIZE = 256;
	private int []  mIntensity = new int [PALETTE_SIZE];	
	private int []  mStaticPalette = new int [PALETTE_SIZE];//user can choose palette
	private int []  mDynamicPalette = new int [PALETTE_SIZE];// output palet accordingly to algorithm

	private Object mSyncToDevice = new Object();

	/**
	 * True only after StartVideo has reloaded the tables from the serial folder; together with
	 * mIsVideoStarted it gates IP in onRawReceived.
	 */
	private boolean mNucTablesLoadedBySN = false;
	private boolean mIsVideoStarted = false;

	private boolean mGainLimitMode = false;				//Regular EM Gain - Default false
	private short mNoiseCleaning = 0;

	private static String syreLioModel;
	private static String lens;
	private static String description;
	private static String calibrationDate;

	private static ClientRequest mClientRequest;
	private static DeviceData mDeviceData;

	private static int appVercode = 0;

	public static final String storagePath = Environment.getExternalStorageDirectory().getPath();

	private static String mSyrelioPath = storagePath + "/SyreLio";
	/**
	 * Default table folder until StartVideo points it at mSyrelioPath/<serial>.
	 */
	private static String mNucTablesPath = mSyrelioPath + "/No/NUC";

	/**
	 * These start at 384x288, and InitIP switches all three to 640x480 when the parameter file
	 * reports format 2. Because they are static, the switch affects every instance.
	 */
	private static int cWIDTH = 384;
	private static int cHEIGHT = 288;
	private static int cLENGTH = cWIDTH * cHEIGHT;

	static Measurement_Mode measurement_Mode = Measurement_Mode.SPOT;//SPOT - spot temp, RANGE - min and max temps
	static Point point_measurement_start = new Point(0,0);
	static Point point_measurement_end = new Point(0,0);

	public enum Mode{Enhanced,Thermography};

	public enum Coloring_Mode{Normal, Spotter};

	public enum Measurement_Mode {
		SPOT(0),
		HILO(1),
		AREA(2),
		LINE(3),
		NONE(4),
		ALERT(5);

		private final int id;

		Measurement_Mode(int id) {
			this.id = id;
		}

		public int getValue() {
			return id;
		}
	}

	public int isShowAllPalette = 0;

	private enum Calibration_Set{NV, LOW, MED, HIGH};

	private String[] nuc_tables_names = {
			"7.bin",
			"5.bin",
			"6.bin",
			"2.bin",
			"3.bin",
			"4.bin",
			"8.bin",
			"9.bin",
			"10.bin",
			"1.bin"
	};

	/**
	 * ReadNUCtable and ReadFileFromDirectory index this list. Entries 0-8 are the NV tables and 9
	 * is the bad-pixel map. From 11 onward each table has a, b and c forms, which SwitchNucTables
	 * loads for LOW, MED and HIGH.
	 */
	private String[] nuc_tables_names_v1 = {
			"7.bin",
			"5.bin",
			"6.bin",
			"2.bin",
			"3.bin",
			"4.bin",
			"8.bin",
			"9.bin",
			"10.bin",
			"1.bin",
			"0.bin",
			"2a.bin",
			"2b.bin",
			"2c.bin",
			"3a.bin",
			"3b.bin",
			"3c.bin",
			"4a.bin",
			"4b.bin",
			"4c.bin",
			"5a.bin",
			"5b.bin",
			"5c.bin",
			"6a.bin",
			"6b.bin",
			"6c.bin",
			"7a.bin",
			"7b.bin",
			"7c.bin",
			"18a.bin",
			"18b.bin",
			"18c.bin",
			"19a.bin",
			"19b.bin",
			"19c.bin",
			"20a.bin",
			"20b.bin",
			"20c.bin",
			"21a.bin",
			"21b.bin",
			"21c.bin",
			"22a.bin",
			"22b.bin",
			"22c.bin",

	};

	/**
	 * Changed only by CheckAndSwitchCalibrationTable; ReadNucTables and SwitchNucTables read it.
	 */
	private Calibration_Set calibration_table_set = Calibration_Set.NV;

	/**
	 * When nonzero, IP runs the per-frame Vgsk correction on cameras that are not 480 lines high;
	 * setHeader sets it.
	 */
	private double adrTarget = 0.0;
	private double dgskMin = 0.0;
	private double dgskMax = 0.0;

	private short [] mConfigValues = new short[3];
	private double [] mDeltaThermistor = new double [3];
	private float [] mDistParam = new float[5];
	private short versionFormat = 0;
	private int versionData;

	private int calibType = 0;//0 as default

	private Coloring_Mode coloring_Mode = Coloring_Mode.Normal;

	private int iColoring_Threshold = 2500;

	private double [] fpaDiode = new double[2] ;
	private double [] thermistorTemps = new double [6] ;

	//for Thermography calibration
	private boolean ModeChanged = false;//when user switch between NV and  TH
	private float gainValue;
	private float [] gainValuesArray = {3.0f, 1.0f, 0.45f, 1.0f};//NV_tablesType, NV_userType, TH_tablesType, TH_userType
	
	private final double cdDELTA_HISTORY_PERCENT = 0.75; // N * alpha + (1-alpha) *(N+1), forgetting factor
	/**
	 * Marks "no previous delta or derivative"; IP compares against it by equality before using any
	 * history.
	 */
	private final double cdDELTA_UNDEFINED = Double.MIN_VALUE;

	private double dDelta_Temp_Last = cdDELTA_UNDEFINED;
	private double dDerivative_Delta_Temp_Last = cdDELTA_UNDEFINED;

	private long lCurrent_Time_Nano;
	private long lTransient_Start_Nano_Time;
	private long lStart_Step_Time_Nano;
	private double fTransient_Operation_Time_Min_Param;
	private float fDelta_Temp_Max_Param;
	private float fDelta_Temp_Min_Param;
	private double fTransient_Step_Time_Nano_Param;
	private int iTransient_Number_Of_Steps_Param;
	/**
	 * Counts consecutive transient steps whose smoothed derivative stayed below
	 * fDelta_Temp_Min_Param; any larger step resets it to 0.
	 */
	private int iTransient_Steps_Counter;
	private double dDerivative_Delta_Temp;
	/**
	 * Counts TH frames up to 11. IP smooths tfpaC and tTherm only once it exceeds 10, and SetMode
	 * resets it when entering thermography.
	 */
	private short FrameCounter = 0;
	// NEW TH				
	private double tTherm;
	private double tThermLast;
	private double tfpaC = 0.0;
	private double tfpaClast = 0.0;
	private double dTherm;
	private float tfpaLowMed1;
	private float tfpaLowMed2;
	private float tfpaMedHigh1;
	private float tfpaMedHigh2;
	/**
	 * Stays 1 while transient compensation runs. IP clears it when the runtime limit, the delta
	 * limit or the settling count is reached, and sends it to the kernel as Comp_en.
	 */
	private short sTransient_Enabled = 1;
	private float dDelta_Temp = 0;
	private float fIgnoreRatio = 0.0f;
	private double tfpa_alpha;
	private double ttherm_alpha;
	/**
	 * Records whether the last frame on the TH path ran in thermal mode; ReadNucTables reads it to
	 * choose which tables to bind.
	 */
	private boolean modeTH;

	// Communication Interface, callback variables
	private MeasurementData measurementData = new MeasurementData();
	private long endTimeDebug = 0;
	@SuppressWarnings("unused")
	private int readed = 0;
	@SuppressWarnings("unused")
	private float [] mValues = new float[4];
	/**********************
	 * BUFFERS
	 **********************/
	private int mAfterNuc[] = new int[cLENGTH];

	private short [] mAfterHpf = new short[cLENGTH];
	/**
	 * Output buffer of ShiftToOptimalRange, overwritten on every call.
	 */
	private short [] mShiftedArray = new short[cLENGTH];

	/**
	 * Indices of the pixels whose bad-pixel map entry is 0.0, rebuilt on each ReadNucTables call.
	 */
	private int [] mBadPixels;
	/**
	 * Index of a pixel marked good, found by GetNearestValidIndOf00; IP passes that pixel's value
	 * to Int_Bpr as the average.
	 */
	private int mFirstNonBadPixelIndex = 0; 

	private Allocation square_nuc_Allocation;
	private Allocation linear_nuc_Allocation;
	private Allocation offset_nuc_Allocation;
	private Allocation tfpa_nuc_Allocation;
	private Allocation tfpa_sq_nuc_Allocation;
	private Allocation tfpa_X_pix_nuc_Allocation;
	private Allocation vgsk_nuc_Allocation;
	private Allocation vgsk_sq_nuc_Allocation;
	private Allocation vgsk_X_pix_nuc_Allocation;
	private Allocation delta_t_therm_tfpa_Allocation;
	private Allocation transient_offset_Allocation;

	private double minCalibTemp;
	private double maxCalibTemp;
	private SyreLioAPI_Header mUsbHeader = new SyreLioAPI_Header();

	/**
	 * The header size entry is in bytes, so this array holds half as many words; IP fills one word
	 * from each two bytes of a frame.
	 */
	private int [] mConfigurationShortArray = new int [mUsbHeader.header[mUsbHeader.GetHeaderSize_Index()]/2];
	private byte [] mConfigurationByteArray = new byte [mUsbHeader.header[mUsbHeader.GetHeaderSize_Index()]];
	
	
	private int counter = 0;
	private String TAG = "SDKHelper";
	
	 
	/**
	 * Raw-save state. The first flag turns saving on, the second makes SaveRAW open a new file,
	 * and the third records a failed write or close.
	 */
	private boolean SavaRAWS_True = false;
	private boolean SavaRAWS_Frist = true;
	private boolean SavaRAWS_Err = false;
	private String SavaRAWS_FlieName = "";
	private FileOutputStream FileStream = null;
	private byte[] raw_data2 = null;
	// number of frames skipped after a Vgsk correction
	private int vgskResetCount = 0;
	private boolean IC_MODE = false;
	private int [] IC_DATA = null;
	
	
	//////////////////////////
	public int GetWidth()
	{
		// Returns the static width: 640 after InitIP has seen format 2, otherwise 384.
		return  cWIDTH ;
	}

	public int GetHeight()
	{
		return  cHEIGHT;
	}

	
	/**
	 * IP compares the returned value with header word 18, and a differing value is written back to
	 * the camera.
	 */
	private short Int_CalculateVoltage(byte [] raw, int data_offset, int width, int height, short voltage)
	{
		return Func1(raw, data_offset, width, height, voltage);
	}

	private int Int_Bpr(int []  b, int []  bp, int bp_num, int W, int H, int max_pix_val, int average_val, int tfpa)
	{
		return Func2(b, bp, bp_num, W, H, max_pix_val,average_val,  tfpa);
	}

	private int Int_HpfLut(short []  b_hpf, short []  b_nuc, byte []  lut, int W, int H,
			int max_pix_val, float alpha, int []  min_max_hist, int []  dynPallete, int []  mDynamicPalette , float fIgnoreRatio, boolean bAuto_mTmin, boolean bAuto_mTmax, int []  measurementData, int [] measurementData_Avg, boolean mGainLimitMode, float gainValue)
	{
		return Func3(b_hpf,  b_nuc,  lut, W, H,
				max_pix_val,  alpha, min_max_hist,  dynPallete, mDynamicPalette ,fIgnoreRatio ,bAuto_mTmin,  bAuto_mTmax,  measurementData,  measurementData_Avg,  mGainLimitMode,  gainValue);
	}

	private void Int_SetROI384x288(int []  roi)
	{
		Func4(roi);
	}
	
	private float Int_GetRoiAveragedValue()
	{
		return Func5();
	}
	
	private int processFrame(int []  b, int []  b_hpf, byte []  lut, int W, int H,
			int max_pix_val, float alpha, int []  min_max_hist, int []  dynPallete, int []  mDynamicPalette ,float fIgnoreRatio ,boolean bAuto_mTmin, boolean bAuto_mTmax,
			int []  measurementData, int []  measurementData_Avg, boolean mGainLimitMode, float gainValue, int min, int max)
	{
		return Func10(b, b_hpf, lut, W, H,
				max_pix_val, alpha, min_max_hist, dynPallete, mDynamicPalette ,
				fIgnoreRatio, bAuto_mTmin, bAuto_mTmax, measurementData, measurementData_Avg,
				mGainLimitMode, gainValue, min, max);
	}

	/**
	 * StartVideo calls this before it reloads the tables.
	 */
	private int resetVideo()
	{
		return Func10();
	}

	/**
	 * Called on frames that arrive before a serial is known; the Java fields are then filled from
	 * bytes 10-17 of the same frame.
	 */
	private int parseSerial(byte [] raw)
	{
		return Func0(raw);
	}

	/**
	 * Used on the vendor-5396 path, where the serial comes from the USB descriptor instead of from
	 * a frame.
	 */
	private int setSerial(String serial, int number)
	{
		return Func02(serial, number);
	}

	/**
	 * setHeader supplies the two words that follow the 32 configuration words and the float at
	 * byte 68 of the header file.
	 */
	private void Int_SetVgskRange(double min, double max, double adrTarget)
	{
		Func6(min, max, adrTarget);
	}
	
/////////////////////////////////////////////////////////////////////////////////
	private static native int GetCameraType();
	private static native byte[] GetRegisterInfo();
	private static native int GetRegisterState();
	private static native int GetRegisterTime();
	private static native int ChkRegisterKey();
	//USBVideo
	private native int Func0(byte[] raw);
	private native int Func02(String serial, int number);
	private native short Func1(byte [] raw, int data_offset, int width,  int height, short voltage);
	private native int Func10();
    private native int Func10(int []  b, int []  b_hpf, byte []  lut, int W,
            int H, int max_pix_val, float alpha, int []  min_max_hist,
            int []  dynPallete, int []  mDynamicPalette ,float fIgnoreRatio ,boolean bAuto_mTmin,
            boolean bAuto_mTmax, int []  measurementData, int []  measurementData_Avg,
            boolean mGainLimitMode, float gainValue, int min, int max);
    private native int  Func2(int []  b_nuc, int []  bp, int bp_num,
    		int W, int H, int max_pix_val, int average_val, int tfpa);
    private native int  Func3(short []  b_hpf, short []  b_nuc, byte []  lut,
    		int W, int H, int max_pix_val, float alpha, int []  min_max_hist,
    		int []  dynPallete, int []  mDynamicPalette ,float fIgnoreRatio ,boolean bAuto_mTmin,
    		boolean bAuto_mTmax, int []  measurementData, int []  measurementData_Avg,
    		boolean mGainLimitMode, float gainValue);
    
    private native void Func4(int []  roi);
    private native float Func5();
    private native void Func6(double min, double max, double adrTarget);
    
    ///////////////////////////////////////////////////////////////////////////////////

	/**
	 * CallBack when frame was processed and the Bitmap was created
	 */
	private void notifyCallBackProcessed()
	{
		// Sending all-palette bitmaps happens once: a value above 1 is reset to 0, so the next
		// call passes null again.
		if(isShowAllPalette>1){
			isShowAllPalette = 0;
			mProcessedCallback.OnFrameGetSyreLioBMP(mBmp, iMinMaxHistThresholdValues, allBitmap);
		}
		else{
			mProcessedCallback.OnFrameGetSyreLioBMP(mBmp, iMinMaxHistThresholdValues, null);
		}
	}

    /**
     * CallBack with temperatures values
     * @param after_nuc data in camera's units
     * @param width
     * @param height
     * @param measurement current measurementData
     */
	private void notifyCallBackAfterNUC(int [] after_nuc, int width, int height, MeasurementData measurement)
	{
		// The array passed is the shared mAfterNuc buffer, which IP refills on the next frame, so
		// a receiver that keeps it must copy it.
		mProcessedCallback.OnFrameGetSyreLioTemperatures(after_nuc, width, height, measurement);
	}

	/**
	 * SPOT and NONE report zeros. Every other mode copies min, max, average and their points from
	 * iMinMaxAndPoints.
	 */
	private void updateMeasurementDataResults()
	{
		if(measurement_Mode == Measurement_Mode.SPOT || measurement_Mode == Measurement_Mode.NONE){
			measurementData.fMin = 0;
			measurementData.fMax = 0;
			measurementData.fAvg = 0;
			measurementData.setMinPoint( 0, 0);
			measurementData.setMaxPoint( 0, 0);
		}
		else{
			measurementData.fMin = iMinMaxAndPoints[0];
			measurementData.fMax = iMinMaxAndPoints[1];
			measurementData.fAvg = iMinMaxAndPoints[6];
			measurementData.setMinPoint( iMinMaxAndPoints[2], iMinMaxAndPoints[3]);
			measurementData.setMaxPoint( iMinMaxAndPoints[4], iMinMaxAndPoints[5]);
		}
	}
    /**
     * Shifting and saturate original data from camera for bitmap creation by LUT
     * @param array
     * @return short[]
     */
	private short [] ShiftToOptimalRange( int [] array)
	{
		// Subtracts a fixed offset and clamps only at the top. For example, 133303 becomes 40000,
		// which is clamped to 32767, while 93203 becomes -100.
		for (int i = 0; i < cLENGTH; i++) {	
			int ranged_pix = array[i] - 93303;
			mShiftedArray [i] = (short) (ranged_pix > Short.MAX_VALUE ? Short.MAX_VALUE : ranged_pix);
		}
		return mShiftedArray;
	}
    /**
     * Shifting and saturate original data to define AGC
     * @param cont
     * @return cont
     */
	private int ShiftToOptimalRangeMaxMin(int cont)
	{
		// Applies the same shift and upper clamp to one value; 100000 gives 6697.
		int shifter_out = cont - 93303;
		return shifter_out > Short.MAX_VALUE  ? Short.MAX_VALUE  : shifter_out;
	}

    /**
     * InvShifting the original data to convert to temperatures in Camera units
     * @param cont
     * @return the unshifted value
     */
	private int InverseShiftToOptimalRangeMaxMin(int cont)
	{
		// Undoes the int shift: 6697 returns to 100000.
		return cont + 93303;
	}
	
	private long InverseShiftToOptimalRangeMaxMin(long cont)
	{
		return cont + (cMIN_TEMPERATURE + Short.MAX_VALUE);
	}
	
    /**
     * Write configuration values to camera
     */
	private void ApplyConfiguration()
	{
		// Sends the whole header, with each word up to the header size turned into two
		// little-endian bytes of mConfigurationByteArray. IP later patches single bytes of that
		// array, so the array must have been filled here first.
		int header_size_words = mUsbHeader.header[mUsbHeader.GetHeaderSize_Index()] / 2;
		WordsToBytes(mUsbHeader.header, mConfigurationByteArray, header_size_words);
		mIntSdk.SetConfiguration(mConfigurationByteArray);
	}

	/**
	 * Writes the low byte first: 0x1234 becomes 0x34 then 0x12. If either array is null or too
	 * short, nothing is written.
	 */
	private void WordsToBytes(int [] words, byte [] bytes, int num_words)
	{
		if((bytes != null) && (words != null) && 
				((num_words*2 <= bytes.length) && (num_words <= words.length) )
				){
			for (int i = 0 , j = 0; i < num_words; i++, j+=2) {
				int word = words[i];
				bytes[j + 1] = (byte)((word >> 8) & 0xFF);
				bytes[j + 0] = (byte)((word >> 0) & 0xFF);
			}
		}
	}

	/**
	 * Reads little-endian pairs and keeps each word unsigned except index 14. The bytes 0xFE, 0xFF
	 * give 65534 at any other index but -2 at index 14, which IP feeds into the tTherm polynomial.
	 * Null or short arrays leave words untouched.
	 */
	private void BytesToWords(byte [] bytes, int [] words, int num_words)
	{
		if((bytes != null) && (words != null) && 
				((num_words*2 <= bytes.length) && (num_words <= words.length) )
				){
			for (int i = 0 , j = 0; i < num_words; i++, j+=2) {
				short msb = (short) ((short)(bytes[j + 1] & 0xFF) << 8 & 0xFFFF);
				short lsb = (short) ((short)(bytes[j + 0] & 0xFF) << 0 & 0x00FF);
				short word =  (short) (msb | lsb);
				if(i != 14){
					words[i] =  0xffff & word;
				}
				else{	words[i] =  word;}//the only signed one
			}
		}
	}
	
	/**
	 * Only arms saving; SaveRAW opens the file on the next frame that IP accepts. All three
	 * raw-save methods are synchronized, so a frame cannot write while the stream is being
	 * replaced.
	 */
	public synchronized void StartSavaRAWS()
	{
		SavaRAWS_True = true;
		SavaRAWS_Frist = true;
		SavaRAWS_Err = false;
		FileStream = null;
		raw_data2 = null;
	}
	
	/**
	 * Safe to call when nothing is open; a failure to close is recorded in SavaRAWS_Err.
	 */
	public synchronized void StopSavaRAWS()
	{
		SavaRAWS_True = false;
		if(FileStream != null){
			try {
				FileStream.close();
			} catch (IOException e) {
				SavaRAWS_Err = true;
			}
		}
		FileStream = null;
		raw_data2 = null;	
	}

	/**
	 * The first frame opens a new file in the camera's folder; the next ones are appended. A
	 * write error sets SavaRAWS_Err and stops saving.
	 */
	private synchronized void SaveRAW(byte [] raw_data)
	{
		try {
			if(SavaRAWS_Frist){
				SavaRAWS_Frist = false;
				// The mSyrelioPath/<serial> folder is not created here; if it is missing, the open
				// fails and the catch ends saving.
				SavaRAWS_FlieName = getSyrelioPath() + "/" + mSerial_Number + "/" + System.currentTimeMillis() + ".raw";
				FileStream = new FileOutputStream(SavaRAWS_FlieName);
			}
			FileStream.write(raw_data);
		} catch (IOException e) {
			SavaRAWS_Err = true;
			StopSavaRAWS();
		}
	}
	
	/**
	 * Handles one frame and drops any frame whose length is not the bulk size. The header words
	 * drive three steps in order: TH temperature and transient tracking, calibration-set
	 * switching, and the Vgsk correction, which may end the frame early. Only after these do the
	 * raw bytes and header values reach the NUC kernel. Pixel repair then runs in place, and the
	 * callback receives the temperatures.
	 */
	private void IP(final byte [] raw_data)
	{
		short Thermal = 0;
		float hpf_alpha_local = fHpf_Alpha;

		if(raw_data!=null && raw_data.length==mIntSdk.cBULK_SIZE){
			if(SavaRAWS_True){
				SaveRAW(raw_data);
			}
			int header_size_bytes = mUsbHeader.header[mUsbHeader.GetHeaderSize_Index()]; // the same in 480
			BytesToWords(raw_data, mConfigurationShortArray,header_size_bytes/2);

			if(IsThDevice()){

				// The thermal path needs a TH device with data version 1 or later. Otherwise
				// Thermal stays 0 and the tables never switch per frame.
				if(versionData>=1){
					// Thermal mode is chosen by the thermography alpha of 0, or by ALERT
					// measurement even in the enhanced view.
					if(0.0f == hpf_alpha_local || measurement_Mode == Measurement_Mode.ALERT){
						Thermal = 1;
						modeTH = true;
						tfpaClast = tfpaC;
						// tfpaC is a linear map of header word 15, using the coefficients from the
						// parameter file.
						tfpaC = fpaDiode[0]+fpaDiode[1]*mConfigurationShortArray[15];// tfpa
						// Exponential smoothing starts after the first 11 frames. With tfpa_alpha
						// 0.9, a previous 30.0 and a new 31.0 give 30.1. An alpha of 0 turns
						// smoothing off.
						if(tfpa_alpha>0.0  && FrameCounter > 10){
							tfpaC = tfpa_alpha*tfpaClast+ (1.0 -tfpa_alpha)*tfpaC;
						}
						// tTherm = c0 + c1*d + c2*d^2 + ... + c5*d^5, where d is the signed header
						// word 14. The powers are built up in a double, where d^5 cannot overflow.
						dTherm = mConfigurationShortArray[14];
						tThermLast = tTherm;
						tTherm = thermistorTemps[0] ;
						for (int i = 1; i < 6; i++) {
							tTherm += thermistorTemps[i] *dTherm;
							dTherm *= mConfigurationShortArray[14];
						}
						
						if(ttherm_alpha > 0.0 && FrameCounter > 10){
							tTherm = ttherm_alpha*tThermLast+ (1.0 -ttherm_alpha)*tTherm;
						}
						// Stops at 11, so the short cannot wrap during a long session.
						if(FrameCounter < 11){
							FrameCounter++;
						}
						dDelta_Temp = (float) (tTherm - tfpaC);// deviation
						if (1 == sTransient_Enabled) {

							lCurrent_Time_Nano = System.nanoTime();
							long lTransient_Total_Runtime = lCurrent_Time_Nano - lTransient_Start_Nano_Time;
							// Whole minutes since InitIP, compared with the operation-time limit.
							lTransient_Total_Runtime = TimeUnit.MINUTES.convert(lTransient_Total_Runtime, TimeUnit.NANOSECONDS);
							if ((lCurrent_Time_Nano - lStart_Step_Time_Nano) > fTransient_Step_Time_Nano_Param)// once per transient step
							{
								// Decisions run once per step interval, not once per frame; with a
								// 10 s step, the frames in between leave the counters untouched.
								lStart_Step_Time_Nano = lCurrent_Time_Nano;
		
								// Either limit ends compensation at once: too long since InitIP,
								// or tTherm and tfpaC too far apart.
								if(fTransient_Operation_Time_Min_Param <= lTransient_Total_Runtime || Math.abs(dDelta_Temp)>fDelta_Temp_Max_Param)
								{
									sTransient_Enabled = 0;
									endTimeDebug = lTransient_Total_Runtime;
								}
		
								// Traced from the start: the first step only stores the delta, and
								// the second sets the first derivative and resets the counter.
								// From the third step on, each small smoothed derivative counts,
								// so with 3 required steps the earliest end is the fifth step.
								if(dDelta_Temp_Last != cdDELTA_UNDEFINED)
								{
									dDerivative_Delta_Temp = dDelta_Temp - dDelta_Temp_Last;
									if(dDerivative_Delta_Temp_Last != cdDELTA_UNDEFINED)
									{
										// History weight 0.75: a previous 0.02 and a new 0.004
										// give 0.016.
										dDerivative_Delta_Temp = cdDELTA_HISTORY_PERCENT * dDerivative_Delta_Temp_Last + (1 - cdDELTA_HISTORY_PERCENT) * dDerivative_Delta_Temp;
										if(Math.abs(dDerivative_Delta_Temp) < fDelta_Temp_Min_Param)//small deviation from tfpa
										{
											iTransient_Steps_Counter++;
										}
										else
										{
											iTransient_Steps_Counter = 0;
										}
		
										if(iTransient_Steps_Counter >= iTransient_Number_Of_Steps_Param)
										{
											sTransient_Enabled = 0;
											endTimeDebug = lTransient_Total_Runtime;
										}
									}
									else
									{
										iTransient_Steps_Counter = 0;
									}
									dDerivative_Delta_Temp_Last = dDerivative_Delta_Temp;
								}
								dDelta_Temp_Last = dDelta_Temp;
							}
						}
						else{
							// With compensation off, the kernel receives a delta of zero.
							dDelta_Temp = 0.0f;
						}	
					}
					else{
						// In the enhanced view, modeTH false lets CheckAndSwitchCalibrationTable
						// return to NV when a mode change is pending.
						modeTH = false;
						Thermal = 0;
					}

					// Runs on every frame of this path, even in the enhanced view, so a pending
					// change from SetMode or SetMeasurementMode is applied here.
					CheckAndSwitchCalibrationTable(modeTH,tTherm);
				}

			}
			else{
				// Devices that are not TH always run the kernel in non-thermal mode.
				Thermal = 0;
			}
			/////////////////////////////////////
			
			if((GetHeight() != 480) && (adrTarget != 0)){
				// Reached only on cameras that are not 480 lines high and only when the header
				// file gave a nonzero target.
				int prevVgsk = Int_CalculateVoltage(raw_data, header_size_bytes/2, cWIDTH, cHEIGHT, (short) mUsbHeader.header[18]);
				if((prevVgsk != mUsbHeader.header[18])){
					// Stores the new value so that the next frame compares against it.
					mUsbHeader.header[18] = prevVgsk;
					/**
					 * header index 18 - Vgsk
					 */
					mConfigurationByteArray[36+0] = (byte)  ((prevVgsk >> 0) & 0xFF);
					mConfigurationByteArray[36+1] = (byte) ((prevVgsk >> 8) & 0xFF);
					// Only bytes 36 and 37, which hold word 18 low byte first, were changed above;
					// for 0x0123 they are 0x23 then 0x01. The rest of the array comes from the
					// last ApplyConfiguration.
					mIntSdk.SetConfiguration(mConfigurationByteArray);
					// Up to five corrected frames after StartVideo are dropped. After that, frames
					// with a correction are still processed.
					if(vgskResetCount<5){
						vgskResetCount++;
						return;
					}
				}
			}

			// The raw bytes and the per-frame globals must be in place before forEach_root runs.
			rawBufferAllocation.copyFrom(raw_data);
			// The kernel receives header words 15 and 18 and their squares, and reads pixels from
			// the offset set in InitIP.
			mScriptNUC.set_Tfpa(mConfigurationShortArray[15]);
			mScriptNUC.set_Vgsk(mConfigurationShortArray[18]);
			mScriptNUC.set_TfpaSQ(mConfigurationShortArray[15]*mConfigurationShortArray[15]);
			mScriptNUC.set_VgskSQ(mConfigurationShortArray[18]*mConfigurationShortArray[18]);

			/**
			 * NEW TH
			 */
			if(IsThDevice())
			{
				mScriptNUC.set_THversion((short) 1);
			}
			else
			{
				mScriptNUC.set_THversion((short) 0);
			}
			// Configuration for life video mode
			mScriptNUC.set_Thermal(Thermal);// 0 - NV mode , 1 - TH mode
			mScriptNUC.set_DeltaT(dDelta_Temp);// tTherm - tfpa, temperature difference, the deviation
			mScriptNUC.set_DistParam1(mDistParam[0]);// distortion parameter
			mScriptNUC.set_DistParam2(mDistParam[1]);// distortion parameter
			mScriptNUC.set_DistParam3(mDistParam[2]);// distortion parameter
			mScriptNUC.set_DistParam4(mDistParam[3]);// distortion parameter
			mScriptNUC.set_DistParam5(mDistParam[4]);// compensation level
			mScriptNUC.set_Comp_en(sTransient_Enabled); // 0 - disable , 1 - enable

			// Runs one kernel call per index in indAllocation, writing after_nucBufferAllocation.
			mScriptNUC.forEach_root(indAllocation);
			after_nucBufferAllocation.copyTo(mAfterNuc);				
			// Repairs mAfterNuc in place, passing the value of the good pixel found by
			// GetNearestValidIndOf00 as the average; the return value is not used.
			Int_Bpr(mAfterNuc, mBadPixels, mBadPixels.length, cWIDTH, cHEIGHT, cMAX_PIX_VAL_AFTER_HPF, mAfterNuc[mFirstNonBadPixelIndex] , mConfigurationShortArray[15]);// bad pixel removal
			notifyCallBackAfterNUC(mAfterNuc, cWIDTH, cHEIGHT, measurementData);				
		}
	}

	/**
	 * Delegates to the talrolioSDK library with a final argument of 0, using the caller's LUT
	 * rather than the mLut field.
	 */
	public void GetEnhancedData2(int []  br,int []  bs,byte []  mLut,int w,int h)
	{
		talrolioSDK.AdfLut(bs,br, mLut,w,h,0);
	}
	
	/**
	 * Must run after a serial is known, because ReadParamData and the header files are read from
	 * the serial folder. The allocations are created and bound before SetMode, which writes into
	 * paletteBufferAllocation. The method ends with mNucTablesLoadedBySN false, so frames are
	 * ignored until StartVideo reloads the tables.
	 */
	private void InitIP() throws Exception
	{
		
		ReadParamData();
		
		// Format 2 means a 640x480 sensor. The bulk size, the static dimensions and the pixel
		// buffers are all resized before any allocation is made from them.
		if(GetVersionFormat()==2){
			mIntSdk.cBULK_SIZE = 614912; //640 x 480
			cWIDTH = 640;
			cHEIGHT = 480;
			cLENGTH = 307200; //640 x 480

			mAfterNuc	= null;
			mAfterHpf	= null;
			mShiftedArray	= null;

			mAfterNuc = new int[cLENGTH];
			mAfterHpf = new short[cLENGTH];
			mShiftedArray = new short[cLENGTH];
		}

		// Starting points for the transient runtime limit and the step timer in IP.
		lTransient_Start_Nano_Time = System.nanoTime();
		lStart_Step_Time_Nano = System.nanoTime();		

		// Identity index array, for example 0, 1, 2 up to 110591 for 384x288.
		int [] ind = new int [cLENGTH];
		for (int i = 0; i < cLENGTH; i++) {	
			ind[i] = i;
		}

		indAllocation = Allocation.createSized(mRenderScript, Element.I32(mRenderScript), cLENGTH, Allocation.USAGE_SCRIPT);
		indAllocation.copyFrom(ind);

		// Sized to the whole bulk transfer, header included, so IP can copy each frame in one
		// call.
		rawBufferAllocation = Allocation.createSized(mRenderScript, Element.U8(mRenderScript), mIntSdk.cBULK_SIZE, Allocation.USAGE_SCRIPT);//bulk size
		after_nucBufferAllocation = Allocation.createSized(mRenderScript, Element.I32(mRenderScript), cLENGTH, Allocation.USAGE_SCRIPT);

		mScriptNUC.bind_after_nuc_data(after_nucBufferAllocation);
		mScriptNUC.bind_raw_data(rawBufferAllocation);


		ReadNucTables();
		// The tables just read came from the default folder; StartVideo reloads them and sets this
		// flag.
		mNucTablesLoadedBySN = false;
		// Passes the header size in words as the kernel's offset.
		mScriptNUC.set_offset(mUsbHeader.header[mUsbHeader.GetHeaderSize_Index()] / 2);

		mBmp = Bitmap.createBitmap(cWIDTH, cHEIGHT, Bitmap.Config.ARGB_8888);
		mBmpIp = Bitmap.createBitmap(cWIDTH, cHEIGHT, Bitmap.Config.ARGB_8888);
		mBmpAll = Bitmap.createBitmap(cWIDTH, cHEIGHT, Bitmap.Config.ARGB_8888);
		bitmapBufferAllocation = Allocation.createFromBitmap(mRenderScript, mBmp, Allocation.MipmapControl.MIPMAP_NONE, 1);
		mScriptDRC.set_bitmap(bitmapBufferAllocation);

		// Starts from the grayscale palette; SetMode on the next line copies the thermography
		// palette in.
		paletteBufferAllocation = Allocation.createFromBitmap(mRenderScript, Bitmap.createBitmap(mGrayPalette, PALETTE_SIZE, 1, Bitmap.Config.ARGB_8888), Allocation.MipmapControl.MIPMAP_NONE, 1);
		mScriptDRC.bind_palette(paletteBufferAllocation);
		// Because fHpf_Alpha starts at 0.05, this also sets ModeChanged and clears FrameCounter.
		// As a result, the first thermal frame of a TH device with data version 1 or later
		// switches to the MED set.
		SetMode(Mode.Thermography, null, Coloring_Mode.Normal);

		after_hpfBufferAllocation = Allocation.createSized(mRenderScript, Element.I16(mRenderScript), cLENGTH, Allocation.USAGE_SCRIPT);
		mScriptDRC.bind_after_hpf_data(after_hpfBufferAllocation);		

		after_NucBprBufferAllocation =  Allocation.createSized(mRenderScript, Element.I32(mRenderScript), cLENGTH, Allocation.USAGE_SCRIPT);
		mScriptDRC.bind_after_nucbpr_data(after_NucBprBufferAllocation);		

		lutBufferAllocation = Allocation.createSized(mRenderScript, Element.U8(mRenderScript), cMAX_PIX_VAL_AFTER_HPF, Allocation.USAGE_SCRIPT);		

		mScriptDRC.bind_lut(lutBufferAllocation);
		
		mScriptDRC.set_all_palette(isShowAllPalette);
		// The package name is read in the constructor; only an exact match sets my_app to 1.
		if(PACKAGE_NAME.equals("com.syrelio")){
			mScriptDRC.set_my_app(1);
		}
		else{
			mScriptDRC.set_my_app(0);
		}

		mScriptNUC.set_NoiseCleaning(mNoiseCleaning);
	}

	/**
	 * Walks the first h entries of the top row, the first column and the main diagonal together,
	 * and returns the first entry equal to 1.0. For example, if entry 0 is 0.0 and entry 1 is 1.0,
	 * i = 0 finds nothing and i = 1 returns 1. Returns 0 when none of these entries is good.
	 */
	public int GetNearestValidIndOf00( float [] bpTable, int w, int h)
	{
		for (int i = 0; i < h; i++) {
			if(1.0f == bpTable[i]) return i;
			if(1.0f == bpTable[i*w]) return i*w;
			if(1.0f == bpTable[i*w +i]) return i*w + i;
		}
		return 0;
	}

	private void ReadNucTables()
	{
		// In TH mode the tables of the TH set in use are bound at the end; before a TH set is
		// chosen, CheckAndSwitchCalibrationTable binds them on the next frame.
		if(modeTH == false)
		{
			mScriptNUC.bind_square_nuc(square_nuc_Allocation = ReadNUCtable(0));
			mScriptNUC.bind_linear_nuc(linear_nuc_Allocation = ReadNUCtable(1));
			mScriptNUC.bind_offset_nuc(offset_nuc_Allocation = ReadNUCtable(2));
			mScriptNUC.bind_tfpa_nuc(tfpa_nuc_Allocation = ReadNUCtable(3));		
			mScriptNUC.bind_tfpa_sq_nuc(tfpa_sq_nuc_Allocation = ReadNUCtable(4));		
			mScriptNUC.bind_tfpa_X_pix_nuc(tfpa_X_pix_nuc_Allocation = ReadNUCtable(5));		
			mScriptNUC.bind_vgsk_nuc(vgsk_nuc_Allocation = ReadNUCtable(6));		
			mScriptNUC.bind_vgsk_sq_nuc(vgsk_sq_nuc_Allocation = ReadNUCtable(7));		
			mScriptNUC.bind_vgsk_X_pix_nuc(vgsk_X_pix_nuc_Allocation = ReadNUCtable(8));
		}

		// Counting first lets mBadPixels be allocated at its exact size. If the map cannot be
		// read, the returned buffer is all zeros and every pixel is listed as bad.
		float [] bad_pixels_float = ReadFileFromDirectory(9);			
		mFirstNonBadPixelIndex = GetNearestValidIndOf00(bad_pixels_float, cWIDTH, cHEIGHT);
		int bad_pixels_num = 0;
		for (int i = 0; i < cLENGTH; i++) {
			if(0.0f == bad_pixels_float[i]){
				bad_pixels_num++;
			}
		}

		mBadPixels = new int [bad_pixels_num];
		for (int i = 0, bad_index = 0; i < cLENGTH; i++) {
			if(0.0f == bad_pixels_float[i]){
				mBadPixels[bad_index++] = i;
			}
		}

		// The header file matches the tables: NV in the enhanced view, MED when thermal mode has
		// no set yet, and otherwise the current set through SwitchNucTables, which also reloads
		// that set's tables.
		if(modeTH == false){
			setHeader(Calibration_Set.NV);
		}
		else if(Calibration_Set.NV == calibration_table_set){
			setHeader(Calibration_Set.MED);
		}
		else{
			SwitchNucTables(calibration_table_set);
		}
	}
	

	/**
	 * A pending mode change takes priority and always rebinds the tables, even if the set stays
	 * the same. Otherwise, in thermal mode tTherm moves the set one step per frame with
	 * hysteresis. With tfpaLowMed1 = 18 and tfpaLowMed2 = 22, a reading of 20 leaves LOW or MED as
	 * it is, and going from LOW to HIGH takes two frames.
	 */
	private void CheckAndSwitchCalibrationTable(boolean modeTH, double tTherm)
	{
		boolean changed = false;
		if(ModeChanged){
			if((Calibration_Set.NV == calibration_table_set) && (modeTH == true)){
				calibration_table_set = Calibration_Set.MED;
			}
			else if(modeTH == false)
			{
				calibration_table_set = Calibration_Set.NV;
			}

			ModeChanged = false;
			
			SwitchNucTables(calibration_table_set);
			return;
		}
		if(modeTH==true)
		{
			if((Calibration_Set.LOW == calibration_table_set) && (tTherm > tfpaLowMed2))
			{
				calibration_table_set = Calibration_Set.MED;
				changed = true;
			}
			else if((Calibration_Set.MED == calibration_table_set) && (tTherm < tfpaLowMed1))
			{
				calibration_table_set = Calibration_Set.LOW;
				changed = true;
			}
			else if((Calibration_Set.MED == calibration_table_set) && (tTherm > tfpaMedHigh2))
			{
				calibration_table_set = Calibration_Set.HIGH;
				changed = true;
			}
			else if((Calibration_Set.HIGH == calibration_table_set) && (tTherm < tfpaMedHigh1))
			{
				calibration_table_set = Calibration_Set.MED;
				changed = true;
			}

			if(changed)
			{
				SwitchNucTables(calibration_table_set);
			}
		}
	}

	/**
	 * Selects by the calibration_table_set field. Each TH set also binds delta_t_therm_tfpa and
	 * transient_offset from its a, b or c files, and loads the set's header file; the default
	 * branch covers NV. Every call reads fresh allocations from disk.
	 */
	private void SwitchNucTables(Calibration_Set calibration)
	{

		switch(calibration_table_set){
		case LOW:
			mScriptNUC.bind_square_nuc(square_nuc_Allocation = ReadNUCtable(26));
			mScriptNUC.bind_linear_nuc(linear_nuc_Allocation = ReadNUCtable(20));
			mScriptNUC.bind_offset_nuc(offset_nuc_Allocation = ReadNUCtable(23));
			mScriptNUC.bind_tfpa_nuc(tfpa_nuc_Allocation = ReadNUCtable(11));		
			mScriptNUC.bind_tfpa_sq_nuc(tfpa_sq_nuc_Allocation = ReadNUCtable(14));		
			mScriptNUC.bind_tfpa_X_pix_nuc(tfpa_X_pix_nuc_Allocation = ReadNUCtable(17));		

			mScriptNUC.bind_vgsk_nuc(vgsk_nuc_Allocation = ReadNUCtable(29));		
			mScriptNUC.bind_vgsk_sq_nuc(vgsk_sq_nuc_Allocation = ReadNUCtable(32));		
			mScriptNUC.bind_vgsk_X_pix_nuc(vgsk_X_pix_nuc_Allocation = ReadNUCtable(35));
			
			mScriptNUC.bind_delta_t_therm_tfpa(delta_t_therm_tfpa_Allocation = ReadNUCtable(38));
			mScriptNUC.bind_transient_offset(transient_offset_Allocation = ReadNUCtable(41));
			setHeader(Calibration_Set.LOW);
			break;
		case MED:
			mScriptNUC.bind_square_nuc(square_nuc_Allocation = ReadNUCtable(27));
			mScriptNUC.bind_linear_nuc(linear_nuc_Allocation = ReadNUCtable(21));
			mScriptNUC.bind_offset_nuc(offset_nuc_Allocation = ReadNUCtable(24));
			mScriptNUC.bind_tfpa_nuc(tfpa_nuc_Allocation = ReadNUCtable(12));		
			mScriptNUC.bind_tfpa_sq_nuc(tfpa_sq_nuc_Allocation = ReadNUCtable(15));		
			mScriptNUC.bind_tfpa_X_pix_nuc(tfpa_X_pix_nuc_Allocation = ReadNUCtable(18));		

			mScriptNUC.bind_vgsk_nuc(vgsk_nuc_Allocation = ReadNUCtable(30));		
			mScriptNUC.bind_vgsk_sq_nuc(vgsk_sq_nuc_Allocation = ReadNUCtable(33));		
			mScriptNUC.bind_vgsk_X_pix_nuc(vgsk_X_pix_nuc_Allocation = ReadNUCtable(36));
			
			mScriptNUC.bind_delta_t_therm_tfpa(delta_t_therm_tfpa_Allocation = ReadNUCtable(39));
			mScriptNUC.bind_transient_offset(transient_offset_Allocation = ReadNUCtable(42));
			setHeader(Calibration_Set.MED);
			break;
		case HIGH:
			mScriptNUC.bind_square_nuc(square_nuc_Allocation = ReadNUCtable(28));
			mScriptNUC.bind_linear_nuc(linear_nuc_Allocation = ReadNUCtable(22));
			mScriptNUC.bind_offset_nuc(offset_nuc_Allocation = ReadNUCtable(25));
			mScriptNUC.bind_tfpa_nuc(tfpa_nuc_Allocation = ReadNUCtable(13));		
			mScriptNUC.bind_tfpa_sq_nuc(tfpa_sq_nuc_Allocation = ReadNUCtable(16));		
			mScriptNUC.bind_tfpa_X_pix_nuc(tfpa_X_pix_nuc_Allocation = ReadNUCtable(19));		

			mScriptNUC.bind_vgsk_nuc(vgsk_nuc_Allocation = ReadNUCtable(31));		
			mScriptNUC.bind_vgsk_sq_nuc(vgsk_sq_nuc_Allocation = ReadNUCtable(34));		
			mScriptNUC.bind_vgsk_X_pix_nuc(vgsk_X_pix_nuc_Allocation = ReadNUCtable(37));
			
			mScriptNUC.bind_delta_t_therm_tfpa(delta_t_therm_tfpa_Allocation = ReadNUCtable(40));
			mScriptNUC.bind_transient_offset(transient_offset_Allocation = ReadNUCtable(43));
			setHeader(Calibration_Set.HIGH);
			break;
		default:
			mScriptNUC.bind_square_nuc(square_nuc_Allocation = ReadNUCtable(0));
			mScriptNUC.bind_linear_nuc(linear_nuc_Allocation = ReadNUCtable(1));
			mScriptNUC.bind_offset_nuc(offset_nuc_Allocation = ReadNUCtable(2));
			mScriptNUC.bind_tfpa_nuc(tfpa_nuc_Allocation = ReadNUCtable(3));		
			mScriptNUC.bind_tfpa_sq_nuc(tfpa_sq_nuc_Allocation = ReadNUCtable(4));		
			mScriptNUC.bind_tfpa_X_pix_nuc(tfpa_X_pix_nuc_Allocation = ReadNUCtable(5));		
			mScriptNUC.bind_vgsk_nuc(vgsk_nuc_Allocation = ReadNUCtable(6));		
			mScriptNUC.bind_vgsk_sq_nuc(vgsk_sq_nuc_Allocation = ReadNUCtable(7));		
			mScriptNUC.bind_vgsk_X_pix_nuc(vgsk_X_pix_nuc_Allocation = ReadNUCtable(8));
			setHeader(Calibration_Set.NV);
			break;
		}

	}

	/**
	 * Returns a new F32 allocation of cLENGTH floats, filled from the table at file_name_index.
	 */
	private Allocation ReadNUCtable(int file_name_index)
	{
		Allocation alloc = Allocation.createSized(mRenderScript, Element.F32(mRenderScript), cLENGTH,  Allocation.USAGE_SCRIPT);
		float [] float_nuc = ReadFileFromDirectory(file_name_index);
		alloc.copyFrom(float_nuc);

		return alloc;
	}

	/**
	 * Prefers the packaged asset and copies it into the NUC directory. If the asset cannot be
	 * opened or its size does not fit, it reads the copy already on disk. If neither exists, it
	 * returns a buffer of zeros.
	 */
	private float [] ReadFileFromDirectory(int file_name_index)
	{
		float [] float_buffer = new float[cLENGTH];
		// The asset and the copy on disk use the same name from nuc_tables_names_v1.
		String sd_file_name = mNucTablesPath + File.separator + nuc_tables_names_v1[file_name_index];

		// mkdir creates a single folder level, and its result is not checked.
		new File(mNucTablesPath).mkdir();
		try {
			if(!ExtractFile (mAssetsManager.open(nuc_tables_names_v1[file_name_index]), float_buffer, sd_file_name))
				ExtractFile(new FileInputStream(sd_file_name),float_buffer , null);
		} catch (IOException e) {
			try {
				ExtractFile(new FileInputStream(sd_file_name),float_buffer , null);

			} catch (FileNotFoundException e1) {

			}
		}

		return float_buffer;
	}

	/**
	 * The whole stream is taken in one read of available() bytes. Format 0 tables are
	 * little-endian doubles (8 bytes per pixel); formats 1 and 2 are floats (4 bytes). A count
	 * other than cLENGTH returns false before the out file is opened. Any other format leaves
	 * float_buffer unchanged yet still writes the out file and returns true.
	 */
	private boolean ExtractFile ( InputStream input, float [] float_buffer, String out_file_name)
	{
		boolean success = false;

		try {
			int size = input.available();
			byte [] byte_buffer = new byte[size];
			input.read(byte_buffer);
			input.close();

			// The format comes from versionFormat, so ReadParamData must run before any table is
			// read. For 384x288, format 1 needs 442368 bytes (110592 floats) and format 0 needs
			// 884736.
			if(GetVersionFormat()==0)
			{
				double [] double_buffer = new double [size>>3]; // div 8
				ByteBuffer.wrap(byte_buffer).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(double_buffer);
				if(float_buffer.length != double_buffer.length){
					return success;
				}
				for (int i = 0; i < float_buffer.length; i++) {
					float_buffer[i] = (float) double_buffer[i];
				}
			}
			else if((GetVersionFormat()==1)||(GetVersionFormat()==2))
			{
				float [] float_array_buffer = new float [size>>2]; // div 4
				ByteBuffer.wrap(byte_buffer).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(float_array_buffer);
				if(float_buffer.length != float_array_buffer.length){
					return success;
				}
				for (int i = 0; i < float_buffer.length; i++) {
					float_buffer[i] = float_array_buffer[i];
				}
			}
			// For formats 0 to 2 the copy is written only after the size matched, so an asset of
			// the wrong size never replaces the file on disk.
			if(out_file_name != null){
				OutputStream out = new FileOutputStream(out_file_name);
				out.write ( byte_buffer, 0, size);
				out.close();
			}
			success = true;
		} catch (Exception e) {

		}
		return success;
	}
	
	/**
	 * Releases each RenderScript allocation held in these fields and skips any that were never
	 * created. The fields keep their references afterwards.
	 */
	private void Destroy()
	{
		if(rawBufferAllocation != null){
			rawBufferAllocation.destroy();
		}

		if(after_hpfBufferAllocation != null){
			after_hpfBufferAllocation.destroy();
		}

		if(bitmapBufferAllocation != null){
			bitmapBufferAllocation.destroy();
		}

		if(indAllocation != null){
			indAllocation.destroy();
		}

		if(after_nucBufferAllocation != null){
			after_nucBufferAllocation.destroy();
		}

		if(after_NucBprBufferAllocation != null){
			after_NucBprBufferAllocation.destroy();
		}

		if(tfpa_nuc_Allocation != null){
			tfpa_nuc_Allocation.destroy();
		}

		if(tfpa_sq_nuc_Allocation != null){
			tfpa_sq_nuc_Allocation.destroy();
		}

		if(tfpa_X_pix_nuc_Allocation != null){
			tfpa_X_pix_nuc_Allocation.destroy();
		}

		if(vgsk_nuc_Allocation != null){
			vgsk_nuc_Allocation.destroy();
		}

		if(vgsk_sq_nuc_Allocation != null){
			vgsk_sq_nuc_Allocation.destroy();
		}

		if(vgsk_X_pix_nuc_Allocation != null){
			vgsk_X_pix_nuc_Allocation.destroy();
		}

		if(offset_nuc_Allocation != null){
			offset_nuc_Allocation.destroy();
		}	

		if(linear_nuc_Allocation != null){
			linear_nuc_Allocation.destroy();
		}			

		if(square_nuc_Allocation != null){
			square_nuc_Allocation.destroy();
		}

		if(lutBufferAllocation != null){
			lutBufferAllocation.destroy();
		}

		if(paletteBufferAllocation != null){
			paletteBufferAllocation.destroy();
		}

		if(delta_t_therm_tfpa_Allocation!= null){
			delta_t_therm_tfpa_Allocation.destroy();
		}
		
		if(transient_offset_Allocation!= null){
			transient_offset_Allocation.destroy();
		}
		if(allBitmap_Allocation != null){
			allBitmap_Allocation.destroy();
		}	
		if(allPalette_Allocation != null){
			allPalette_Allocation.destroy();
		}	
	}

	private boolean IsConnected()
	{
		return mSerial_Number != 0xdeadbeef;// 0xdeadbeef marks "no serial read yet"
	}

	/**
	 * Returns 0 when no USB device is attached; ConnectToDevice compares this value with 5396 to
	 * choose its path.
	 */
	public int getVendorId()
	{
		return mIntSdk.usbDevice!=null ? mIntSdk.usbDevice.getVendorId(): 0;
	}
	public int getProductId()
	{
		return mIntSdk.usbDevice!=null ? mIntSdk.usbDevice.getProductId(): 0;
	}

	/**
	 * Returns -1000 if a serial is already known, the negative InitUSB status after releasing
	 * allocations, -1001 on any exception including a serial timeout, and 0 on success. For vendor
	 * 5396 the serial comes from the USB descriptor and mSerial_Number is fixed. Otherwise
	 * streaming starts and the method waits for onRawReceived to parse a frame.
	 */
	public int ConnectToDevice()
	{
		try {
			if (IsConnected()) {
				return -1000;
			}

			UsbManager manager = (UsbManager) mParentContext.getSystemService(Context.USB_SERVICE);

			PendingIntent permissionIntent = PendingIntent.getBroadcast(mParentContext, 0, new Intent("com.android.example.USB_PERMISSION"), 0);

			int open_usb_status = mIntSdk.InitUSB(manager, permissionIntent);

			if(open_usb_status < 0){
				Destroy();
				return open_usb_status;
			}


			// This fixed serial marks the path; InitDeviceData and RollbackBPR test for it.
			if (getVendorId() == 5396) {
				mSerial_Number = 1234567890;
				mSyrelioPath = Environment.getExternalStorageDirectory().getPath()+ "/Xtherm";
				new File(mSyrelioPath).mkdir();

				//Extract last 6 char
				DeviceSerialNumber = mIntSdk.usbDevice.getSerialNumber();
				// Keeps the last six characters, so the numeric form fits in an int.
				if (DeviceSerialNumber.length() > 6){
					DeviceSerialNumber = DeviceSerialNumber.substring(DeviceSerialNumber.length()-6);
				}
				DeviceName = mIntSdk.usbDevice.getProductName();

				int serial = 0;
				// The digits-only pattern also matches an empty string, which makes parseInt
				// throw; the outer catch then returns -1001.
				Pattern pattern = Pattern.compile("[0-9]*");
				Matcher isNum = pattern.matcher(DeviceSerialNumber);
				if(isNum.matches()){
					serial = Integer.parseInt(DeviceSerialNumber);
				}
				else {
					//Two letters and four digits: letters are replaced by their char codes
					pattern = Pattern.compile("[A-Z]{2}\\d{4}"); 
					if(pattern.matcher(DeviceSerialNumber).matches()){
						// For example, AB1234 gives 65, 66 and 1234, parsed as 65661234. A serial
						// that matches neither pattern stays 0.
						serial = Integer.parseInt((int)DeviceSerialNumber.charAt(0)+""+(int)DeviceSerialNumber.charAt(1)+DeviceSerialNumber.substring(2));
					}
				}

				setSerial(DeviceSerialNumber, serial);

				//Setting version and serial number
				InitDeviceData();

				mMaintenanceMngr = MaintenanceManager.getInstance(mParentContext, this, mSyrelioPath + "/" + DeviceSerialNumber, 1,1);

			}else{
				mSyrelioPath = Environment.getExternalStorageDirectory().getPath()+ "/SyreLio";
				new File(mSyrelioPath).mkdir();

				// Streams frames so that onRawReceived can read the serial. The wait ends on its
				// notify or after 2 s; an interrupt is ignored, and the serial check still decides
				// the result.
				mUsbHeader.header[mUsbHeader.GetControl_Index()] = 0x02;
				ApplyConfiguration();
				synchronized (mSyncToDevice) {
					try {
						mSyncToDevice.wait(2000);
					} catch (InterruptedException e) {
					}

					if(!IsValidSerial()){
						throw new Exception("Failed to read serial number");
					}
				}
			}
		} catch (Exception e) {

			return -1001;
		}
		return 0;
	}

	/**
	 * Call only after ConnectToDevice has returned 0, since the serial decides the folder paths.
	 * It leaves control word 0x01 in the header, and StartVideo switches it back to 0x02.
	 */
	public void AfterConnect() throws Exception
	{
		InitIP();

		mUsbHeader.header[mUsbHeader.GetControl_Index()] = 0x01;
		ApplyConfiguration();

		//Setting version and serial number
		InitDeviceData();
		mMaintenanceMngr = MaintenanceManager.getInstance(mParentContext, this, mSyrelioPath + "/" + String.valueOf(GetSerialNumber()),GetVersionFormat(),0);

	}

	/**
	 * Rebuilds the static mClientRequest and mDeviceData from scratch on each call;
	 * ConnectToDevice, AfterConnect and StartVideo all call it. The firmware and hardware numbers
	 * are whatever onRawReceived last parsed.
	 */
	private void InitDeviceData(){

		//get IMEI
		TelephonyManager telephonyManager = ((TelephonyManager)mParentContext.getSystemService(Context.TELEPHONY_SERVICE));

		String sIMEI = telephonyManager.getDeviceId();
		if (sIMEI == null) {
			sIMEI = "N/A";
		}

		//Get Version
		PackageManager packageManager = mParentContext.getPackageManager();
		String packageName = mParentContext.getPackageName();
		String sVersionName = "N/A";
		try {
			sVersionName = packageManager.getPackageInfo(packageName, 0).versionName;
			appVercode = packageManager.getPackageInfo(packageName, 0).versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		//Setting data to Client request
		mClientRequest = new ClientRequest();
		mClientRequest.clientIP =  getipAddress();
		// The fixed-serial path reports the USB serial string instead of the number.
		mClientRequest.serialNumber = (mSerial_Number == 1234567890)?DeviceSerialNumber:String.valueOf(mSerial_Number);
		mClientRequest.androidVersion = Build.VERSION.RELEASE;

		mClientRequest.appVersion = sVersionName;
		mClientRequest.appVercode = appVercode;
		mClientRequest.targetSdkVersion = mParentContext.getApplicationContext().getApplicationInfo().targetSdkVersion;
		
		mClientRequest.calibType = String.valueOf(GetVersionFormat());
		mClientRequest.fWVersion = String.valueOf(GetFirmwareNumber());
		mClientRequest.hWVersion = String.valueOf(GetHardwareNumber());

		mClientRequest.phoneHWVersion = Build.MANUFACTURER + " " + Build.MODEL;
		mClientRequest.phoneIMEI = sIMEI;
		mClientRequest.data = null;//No need for client Request

		//Prepare data structure with requested mode
		mDeviceData = new DeviceData(mClientRequest);

	}

	private String getipAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if(!(inetAddress instanceof Inet6Address)){
						String ip = inetAddress.getHostAddress();
						if(!"127.0.0.1".equals(ip))
							return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns false until InitDeviceData has run; StartVideo calls this with mode 1.
	 */
	public static boolean CheckDeviceData(int mode)
	{
		if(mDeviceData != null){
			return mDeviceData.IsDataAvailable(mode);
		}
		return false;
	}

	/**
	 * Needs InitDeviceData to have run first, otherwise it throws.
	 */
	public static void DownloadDeviceData(DeviceData_Callback callBack) throws Exception
	{
		if(mDeviceData != null){
			mDeviceData.StartDownload(callBack);
		} else {
			throw new Exception("Unable to start download! Make sure device is connected.");
		}
	}

	/**
	 * A null palette turns IC_MODE off but leaves the last array in IC_DATA. The method always
	 * returns true.
	 */
	public boolean SetICDATA(int [] palette) throws Exception
	{
		if(palette != null)
		{
			IC_DATA = palette;
			IC_MODE = true;
		}
		else
		{
			IC_MODE=false;
		}
		
		return true;
	}
	
	/**
	 * Needs InitIP to have created paletteBufferAllocation. Switching between enhanced and
	 * thermography sets ModeChanged, which IP turns into a table switch on the next frame.
	 * Entering thermography also restarts FrameCounter, so smoothing waits 11 frames again. A null
	 * palette selects the built-in one for the mode, and a null coloring_mode throws
	 * NullPointerException at the switch.
	 */
	public boolean SetMode(Mode mode, int [] palette, Coloring_Mode coloring_mode) throws Exception
	{
		switch (mode) {
		case Enhanced:
			if(palette == null){
				palette = mGrayPalette;
			}
			// Only a switch from thermography counts; calling Enhanced twice leaves ModeChanged
			// unchanged.
			if(fHpf_Alpha == 0.0f)
			{
				ModeChanged = true;
			}

			fHpf_Alpha = cHPF_ALPHA_NV;
			if(IsThDevice()){
				gainValue=gainValuesArray[0];
			}
			else
			{
				gainValue=gainValuesArray[1];
			}
			break;
		case Thermography:
			if(palette == null){
				palette = mThermPalette;
			}
			if(fHpf_Alpha != 0.0f)
			{
				ModeChanged = true;
				FrameCounter = 0;
			}

			fHpf_Alpha = cHPF_ALPHA_THERMOGRAPHY;
			if(IsThDevice()){
				gainValue=gainValuesArray[2];
			}
			else
			{
				gainValue=gainValuesArray[3];
			}
			break;
		default:
			throw new Exception("Unsupported video mode");
		}

		switch(coloring_mode){
		case Normal:
			break;
		case Spotter:
			break;
		default:
			coloring_mode = Coloring_Mode.Normal;
			break;
		}
		
		coloring_Mode = coloring_mode;
		mStaticPalette = palette;


		// The palette is uploaded as a 256x1 bitmap, so an array shorter than 256 makes
		// createBitmap throw.
		paletteBufferAllocation.copyFrom(Bitmap.createBitmap(palette,PALETTE_SIZE,1,Bitmap.Config.ARGB_8888));
		return true;
	}

	/**
	 * Does nothing unless paletteNumber is positive and equals palette.length. All palettes are
	 * joined into one row of 256 entries each, and the output is a single bitmap with the frames
	 * stacked vertically. With 3 palettes at 384x288, that is a 768x1 row and a 384x864 output.
	 */
	public void setAllPalette(int[][] palette, int paletteNumber) {
		if(paletteNumber > 0 && paletteNumber == palette.length){
			this.paletteNumber = paletteNumber;
			mScriptDRC.set_palette_number(this.paletteNumber);
			allPaletteBitmapArray = new Bitmap[this.paletteNumber];
			allBitmap = new Bitmap[this.paletteNumber];
			allColors = Bitmap.createBitmap(cWIDTH, cHEIGHT * paletteNumber, Bitmap.Config.ARGB_8888);
			allBitmap_Allocation  = Allocation.createFromBitmap(mRenderScript,
					Bitmap.createBitmap(cWIDTH, cHEIGHT*paletteNumber, Bitmap.Config.ARGB_8888), 
					Allocation.MipmapControl.MIPMAP_NONE, 1);

			allPalette_Allocation = Allocation.createFromBitmap(mRenderScript, 
					Bitmap.createBitmap(PALETTE_SIZE*paletteNumber, 1, Bitmap.Config.ARGB_8888),
					Allocation.MipmapControl.MIPMAP_NONE, 1);
			
			for(int i = 0; i < paletteNumber; i++){
				allBitmap[i] = Bitmap.createBitmap(cWIDTH, cHEIGHT, Bitmap.Config.ARGB_8888);
			}

			mScriptDRC.set_all_bitmaps_output(allBitmap_Allocation);

			mScriptDRC.bind_all_palettes_holder(allPalette_Allocation);

			int [] all = new int[paletteNumber*PALETTE_SIZE];
			for (int i = 0; i < paletteNumber; i++) {
				System.arraycopy(palette[i], 0, all, i*PALETTE_SIZE, palette[i].length);
			}

			allPalette_Allocation.copyFrom(Bitmap.createBitmap(all,all.length,1,Bitmap.Config.ARGB_8888));

		}

	}
	
	/**
	 * Requires a serial, video not yet started and device data for mode 1. It reloads the
	 * parameter file, points table lookups at mSyrelioPath/<serial> and reloads the tables before
	 * setting the flags that let IP run, then sends control 0x02. Resetting vgskResetCount lets
	 * the next five Vgsk corrections drop frames again.
	 */
	public void StartVideo() throws Exception{
		//Start video
		if(!IsConnected()){
			throw new Exception("Unable to start video with stable connection to device. Call ConnectToDevice");
		}
		if (mIsVideoStarted){
			throw new Exception("Video was already started");
		}


		//if all have data Start Video.
		if(CheckDeviceData(1)){
			vgskResetCount = 0;
			resetVideo();
			ReadParamData();
			mNucTablesPath = mSyrelioPath+"/"+ String.valueOf(mSerial_Number);
			mNucTablesLoadedBySN = true;
			ReadNucTables();
			InitDeviceData();

			mUsbHeader.header[mUsbHeader.GetControl_Index()] = 0x02;
			ApplyConfiguration();

			mIsVideoStarted = true;
		}
		else
		{
			throw new Exception("Unable to start video with device data");
		}
	}

	/**
	 * Sends control 0x01 and clears mIsVideoStarted, so onRawReceived stops calling IP; the
	 * loaded-tables flag stays set.
	 */
	public void StopVideo() throws Exception
	{
		//Stop Video
		if(!IsConnected()){
			throw new Exception("Unable to start video with stable connection to device. Call ConnectToDevice");
		}
		
		mUsbHeader.header[mUsbHeader.GetControl_Index()] = 0x01;
		ApplyConfiguration();
		mIsVideoStarted = false;
		
	}

    /**
     * @return int. serial number
     */
	public int GetSerialNumber() {
		return mSerial_Number;
	}
	
	public String GetDeviceSerialNumber() {
		return DeviceSerialNumber;
	}

    /**
     * @return String. device name.
     */
	public String GetDeviceName() {
		return DeviceName;
	}
	
	public int GetFirmwareNumber(){
		return mFirmware_Number;
	}
	
	public int GetHardwareNumber(){
		return mHardware_Number;
	}

	/**
	 * Stops frame processing until StartVideo runs again and reloads the tables.
	 */
	public void ReloadDeviceData() {
		mNucTablesLoadedBySN = false;
		mIsVideoStarted = false;
	}

	/**
	 * Expects frames of cLENGTH values each, and checks the length of the first frame. An empty
	 * outer array throws ArrayIndexOutOfBoundsException at that check. Returns {-1, -1} when
	 * MaintenanceManager finds the frames not uniform, otherwise its BPR result.
	 */
	public int [] StartBPR(final int [][] grabed_temp) throws Exception
	{
		if(!IsConnected()){
			throw new Exception("Unable to initiate a stable connection to the device. Call ConnectToDevice");
		}

		if(grabed_temp == null || grabed_temp[0].length != cLENGTH){
			throw new Exception("Invalid input! Check that each frame size is " + cWIDTH + "x" + cHEIGHT);
		}

		boolean uniform = mMaintenanceMngr.isUniform(grabed_temp, cWIDTH, cHEIGHT);
		if(!uniform){
			return new int[] {-1,-1};
		}
		return mMaintenanceMngr.runBPR(grabed_temp, cWIDTH, cHEIGHT);
	}

	/**
	 * Clears the processing flags. On the fixed-serial device, video stays stopped until
	 * StartVideo is called. Other devices restart here, which throws if device data for mode 1 is
	 * missing.
	 */
	public void RollbackBPR(boolean toFactory) throws Exception{
		if(!IsConnected()){
			throw new Exception("Unable to initiate a stable connection to the device. Call ConnectToDevice");
		}
		mMaintenanceMngr.rollbackBPR(toFactory);
		ReloadDeviceData();
		if(mSerial_Number != 1234567890){//if not XTherm
			StartVideo(); //Restart Video Renders
		}
	}

	public void AcceptBPR() throws Exception{
		if(!IsConnected()){
			throw new Exception("Unable to initiate a stable connection to the device. Call ConnectToDevice");
		}
		mMaintenanceMngr.acceptBPR();
	}

	/**
	 * DeviceIF calls this for every frame. If video is on, the frame first goes through IP. Then,
	 * while no serial is known, bytes 10-13 give the serial little-endian, 14-15 the hardware
	 * number and 16-17 the firmware number; for example, 78 56 34 12 at bytes 10-13 give
	 * 0x12345678. The notify at the end releases the wait in ConnectToDevice.
	 */
	@Override
	public void onRawReceived(byte[] raw_data) {
		if(mNucTablesLoadedBySN && mIsVideoStarted)
		{
			IP(raw_data);
		}

		if(mSerial_Number == 0xdeadbeef)
		{
			parseSerial(raw_data);

			mSerial_Number = ((raw_data[10]&0xFF) << 0 | (raw_data[11]&0xFF) << 8 | (raw_data[12]&0xFF) << 16 | (raw_data[13]&0xFF) << 24); 
			mHardware_Number = ((raw_data[14]&0xFF) << 0 | (raw_data[15]&0xFF) << 8); 
            mFirmware_Number = ((raw_data[16]&0xFF) << 0 | (raw_data[17]&0xFF) << 8);
			
            // Firmware value 256 is reported as 7.
            if (256 == mFirmware_Number)
            	mFirmware_Number = 7;
            
            if( mFirmware_Number == 118 ){
            	DeviceName = "SyreLio-HZ";
            }else if(mFirmware_Number == 120){
            	// For firmware 120, the name depends on whether the third little-endian short of
            	// this serial's parameter file equals 2.
            	String file_path = mSyrelioPath+"/" + Integer.toString(mSerial_Number) +"/0.bin";// thermistors and distortion param
            	File param_file = new File(file_path);
            	if(param_file.exists()){
            		byte [] data_buffer_byte = null;
            		short [] data_buffer_short = null;
            		int buffLength = (int) param_file.length();
            		if(buffLength > 1){
            			data_buffer_byte = new byte[buffLength];
            			data_buffer_short = new short [data_buffer_byte.length/2];
            			try {
            				FileInputStream ios = new FileInputStream(param_file);
            				ios.read(data_buffer_byte);
            				ios.close();
            			} catch (FileNotFoundException e) {
            			} catch (IOException e) {
            			}
            			ByteBuffer.wrap(data_buffer_byte).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data_buffer_short);
            			calibType = data_buffer_short[2]; 
            			
            			if(calibType == 2){
                        	DeviceName = "SyreLio-TH";
            			}else{
                        	DeviceName = "SyreLio";
            			}
            		}else{
                    	DeviceName = "SyreLio";
            		}
            	}else{
                	DeviceName = "SyreLio";
            	}
            }else if(raw_data.length > 300000){//640 x 480
            	DeviceName = "SyreLio-PRO";
            }else{
                DeviceName = "SyreLio";
            }

			// notify requires holding the monitor; it wakes the wait in ConnectToDevice.
			synchronized (mSyncToDevice) {
				mSyncToDevice.notify();
			}
		}
	}
	/**
	 * Loads the header file for a calibration set from the serial folder and sends it; a missing
	 * or empty file leaves the header and target unchanged. Format 0 files hold doubles, which are
	 * truncated to words, and force adrTarget to 0.5. Other formats hold little-endian shorts.
	 * Words 0-31 go to the header except word 13, and words 32-33 plus the floats at bytes 68 to
	 * 103 give the Vgsk range, target, thermistor deltas and distortion parameters.
	 */
	private void setHeader(Calibration_Set mode)
	{
		String mSerialpath = Integer.toString(mSerial_Number);
		String path = new String();
		
		switch(mode)
		{
			case NV:
				path = mSyrelioPath+"/"+mSerialpath+"/11.bin";
				break;
			case LOW:
				path = mSyrelioPath+"/"+mSerialpath+"/11a.bin";// low range
				break;
			case MED:
				path = mSyrelioPath+"/"+mSerialpath+"/11b.bin";// med range
				break;
			case HIGH:
				path = mSyrelioPath+"/"+mSerialpath+"/11c.bin";// high range
				break;
		}

		File header_file = new File(path);
		int buffLength= (int) header_file.length();
		
		if(buffLength > 0){
			if(GetVersionFormat()==0)
			{
				byte [] data_buffer_byte = new byte[buffLength];
				double [] data_buffer_double = new double [buffLength/8];

				try {
					FileInputStream ios = new FileInputStream(header_file);
					ios.read(data_buffer_byte);
					ios.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}

				ByteBuffer.wrap(data_buffer_byte).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(data_buffer_double);
				for (int i = 0; i < 32; i++) {
					mUsbHeader.header[i] = (short) data_buffer_double[i];
				}

				adrTarget = 0.5;
				ApplyConfiguration();
			}
			else
			{
				byte [] data_buffer_byte = new byte[buffLength];
				short [] data_buffer_short = new short[buffLength/2];
	
				try {
					FileInputStream ios = new FileInputStream(header_file);
					ios.read(data_buffer_byte);
					ios.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
	
				ByteBuffer bfHeader_Buffer = ByteBuffer.wrap(data_buffer_byte).order(ByteOrder.LITTLE_ENDIAN);
				ByteBuffer.wrap(data_buffer_byte).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data_buffer_short);
				
				for(int i=0;i<32;i++)
				{
				    // Skipping 13 keeps the value already in the header; format 2 then sets it to
				    // 2500 explicitly.
				    if(13==i)
				    {i++;}
					// Format 2 keeps words unsigned, so 0xFFFE stays 65534; other formats
					// sign-extend it to -2.
					if(versionFormat==2)//640 x 480
						mUsbHeader.header[i] = (data_buffer_short[i]&0xFFFF);
					else//384 x 288
						mUsbHeader.header[i] = data_buffer_short[i];
				}
				if(versionFormat==2)// 640 x 480
				{
					mUsbHeader.header[13] = 2500;
				}
				
				ApplyConfiguration();
	
				dgskMin = data_buffer_short[32];
				dgskMax = data_buffer_short[33];
				adrTarget = bfHeader_Buffer.getFloat(17*4);
				for (int i = 0, position = 18*4; i < 3; i++, position+=4) {
					mDeltaThermistor[i] = bfHeader_Buffer.getFloat(position);//thermistor deltas
				}
				Int_SetVgskRange(dgskMin, dgskMax, adrTarget);
	
				for (int i = 0, position = 21*4; i < 5; i++, position+=4) {
					mDistParam[i] = bfHeader_Buffer.getFloat(position);
				}
			}
		}
	}
	 
	/**
	 * Integer.MIN_VALUE for either bound makes that bound automatic and keeps the last manual
	 * value stored. For example, SetTmaxTmin(3000, Integer.MIN_VALUE) fixes the maximum at 3000
	 * and leaves the minimum automatic.
	 */
	public void SetTmaxTmin(int max, int min)
	{	//auto: Integer.MIN_VALUE
		bAuto_mTmax = max == ciTEMPERATURE_NOT_SET;// if max is not automatic calculation otherwise automatically is true
		if(!bAuto_mTmax){
			mTmax = max;
		}
		bAuto_mTmin = min == ciTEMPERATURE_NOT_SET;
		if(!bAuto_mTmin){
			mTmin = min;
		}
	}
	
	/**
	 * Returns the live array, not a copy.
	 */
	public int [] GetDynamicPalette()
	{
		return mDynamicPalette;
	}

	/**
	 * Does nothing when the parameter file is missing or empty, so every thermal parameter keeps
	 * its previous value. The layout is little-endian. Shorts 0-2 hold the format, data version
	 * and calibration type, and bytes 6-71 hold text split into model, lens, description and date.
	 * Floats 18-37 hold the calibration limits, the tfpa and thermistor coefficients, the
	 * smoothing alphas, the set thresholds and the transient parameters.
	 */
	private void ReadParamData()
	{
		String mSerialpath = Integer.toString(mSerial_Number);
		String file_path = mSyrelioPath+"/"+mSerialpath+"/0.bin";// thermistors and distortion param
		File param_file = new File(file_path);
		byte [] data_buffer_byte = null;
		short [] data_buffer_short = null;
		float [] data_buffer_float = null;
		int buffLength= (int) param_file.length();
		
		if(buffLength > 0){ 
			data_buffer_byte = new byte[buffLength];
			data_buffer_short = new short [data_buffer_byte.length/2];
			data_buffer_float = new float [data_buffer_byte.length/4];

			try {
				FileInputStream ios = new FileInputStream(param_file);
				ios.read(data_buffer_byte);
				ios.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}

			byte[] string_array = Arrays.copyOfRange(data_buffer_byte, 6, 72);
			String info = new String(string_array, Charset.forName("UTF-8"));
			syreLioModel = info.substring(0,19);
			lens = info.substring(20,29);
			description = info.substring(30,59);
			calibrationDate = info.substring(60,65);
			
			ByteBuffer.wrap(data_buffer_byte).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data_buffer_short);
			
			versionFormat = data_buffer_short[0]; //format version
			versionData = data_buffer_short[1]; //data version for backward compatibility

			calibType = data_buffer_short[2];
            if(calibType == 2){
            	DeviceName = "SyreLio-TH";
            }
			
			Log.e(TAG,"versionFormat: "+versionFormat);
			Log.e(TAG,"versionData: "+versionData);
			Log.e(TAG,"calibType: "+calibType);
			
			ByteBuffer.wrap(data_buffer_byte).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(data_buffer_float);
			
			minCalibTemp = data_buffer_float[18];//minimum calibration temperature of camera
			maxCalibTemp = data_buffer_float[19];//maximum calibration temperature of camera
			fpaDiode[0] =  data_buffer_float[20];//coefficient of tfpa linear transform to temperature in Celcius
			fpaDiode[1] =  data_buffer_float[21];//coefficient of tfpa linear transform to temperature in Celcius
			
			// 22-28 thermistor correction polynomial coefficients
			for (int i = 22,j=0; i < 28; i++,j++){
				thermistorTemps[j] = data_buffer_float[i];
			}

			tfpa_alpha =  data_buffer_float[28];
			ttherm_alpha =  data_buffer_float[29];
			tfpaLowMed1 =  data_buffer_float[30];//[ tTherm < tfpaLowMed1 ] return from MED -> LOW
			tfpaLowMed2 =  data_buffer_float[31];//[ tTherm > tfpaLowMed2 ] return from LOW -> MED
			tfpaMedHigh1 =  data_buffer_float[32];//[ tTherm < tfpaMedHigh1 ] return from HIGH -> MED
			tfpaMedHigh2 =  data_buffer_float[33];//[ tTherm > tfpaMedHigh2 ] return from MED -> HIGH

			fTransient_Operation_Time_Min_Param =  data_buffer_float[34];//max transient operation time (minutes); transient is disabled at this point by sTransient_Enabled = 0;               
			fDelta_Temp_Max_Param =  data_buffer_float[35];// degrees Celsius to disable transition when this value is reached 
			fDelta_Temp_Min_Param =  data_buffer_float[36]; //degrees Celsius per step consider as small enough to disable transition
			fTransient_Step_Time_Nano_Param =  data_buffer_float[37]; //seconds, time to make transient decisions; converted to nanoseconds below
			// Three consecutive small steps end compensation in IP.
			iTransient_Number_Of_Steps_Param = 3; 
			// Data version 1 and older replace the step time and the minimum delta with fixed
			// values.
			if(this.versionData<=1)
			{
				fTransient_Step_Time_Nano_Param =	10.0f; //seconds
				fDelta_Temp_Min_Param = 0.005f;
			}
			// Whole seconds only: 10.0 becomes 10000000000 ns, and 2.5 would become 2 s.
			fTransient_Step_Time_Nano_Param = TimeUnit.NANOSECONDS.convert((long) fTransient_Step_Time_Nano_Param, TimeUnit.SECONDS);
			
		}
	}
	
	/**
	 * Zero until ReadParamData has read a file; the table and header readers branch on this value.
	 */
	private short GetVersionFormat()
	{
		return versionFormat;
	}
	
	public int getVersionData()
	{
		return versionData;
	}
	
	/**
	 * Pass-throughs to the static state of DeviceData.
	 */
	public static boolean FilesList_Json(){
		return DeviceData.FilesList_Json;
	}
	
	public static boolean FilesList2_Json(){
		return DeviceData.FilesList2_Json;
	}
	
	public static int FilesList_Num(){
		return DeviceData.FilesList_Num;
	}
	
	public static int FilesList2_Num(){
		return DeviceData.FilesList2_Num;
	}
	
	public static boolean SyrelioServerTrue(){
		return DeviceData.SyrelioServerTrue;
	}
	
	public static boolean DownRegisterKey(){
		return DeviceData.DownRegisterKey;
	}
	
	public static int applastVercode(){
		return DeviceData.applastVercode;
	}
	
	public static int appVercode(){
		return appVercode;
	}
	
	public static ClientRequest GetClientRequest(){
		return mClientRequest;
	}
	
	/**
	 * Public static wrappers over the private native registration calls.
	 */
	public static byte[] nGetRegisterInfo(){
		return GetRegisterInfo();
	}
	
	public static int nGetCameraType(){
		return GetCameraType();
	}
	
	public static int nGetRegisterState(){
		return GetRegisterState();
	}
	
	public static int nGetRegisterTime(){
		return GetRegisterTime();
	}
	
	public static int nChkRegisterKey(){
		return ChkRegisterKey();
	}
	
	/**
	 * Calibration type 2 comes from the parameter file and decides the thermal path, the gains and
	 * the measurement modes allowed.
	 */
	public boolean IsThDevice()
	{
		return calibType == 2;
	}


	/**
	 * Creates the RenderScript context and both kernels first, because InitIP binds allocations to
	 * them, then fills the two built-in palettes.
	 */
	public SyreLioAPI(Context parent) {
		mParentContext = parent;
		mRenderScript = RenderScript.create(parent);

		mScriptNUC = new ScriptC_SyreLioSDK_IPN(mRenderScript);
		mScriptDRC = new ScriptC_SyreLioSDK_IPD(mRenderScript);

		mAssetsManager = parent.getAssets();
		// The parent Context must implement SyreLioAPI_Callback; otherwise this cast throws.
		mProcessedCallback = (SyreLioAPI_Callback)parent;

		mIntSdk = new DeviceIF(this);

		// Static and set on each construction; InitIP compares it to choose the script's my_app
		// flag.
		PACKAGE_NAME = mParentContext.getApplicationContext().getPackageName();
		final int PALETTE_MAX_IND = 255;
		for (int i = 0; i < PALETTE_SIZE; i++)
		{
			// Gray: equal red, green and blue, so i = 128 gives 0xFF808080.
			mGrayPalette[i] = 0xFF000000 | i << 0 | i << 8 | i << 16;
			// Thermal: red rises with i, blue falls, and green dips in the middle. i = 0 gives
			// 0xFF00FFFF; i = 128 gives red 128, green 255 - (127*128 >> 6) = 1 and blue 127; i =
			// 255 gives 0xFFFFFF00.
			mThermPalette[i] = 0xFF000000 | i << 16 | (PALETTE_MAX_IND - ((PALETTE_MAX_IND - i) * i >> 6)) << 8 | (PALETTE_MAX_IND - i) << 0;
		}
	}
		
	 /**
	  * Restoring the sentinel makes IsConnected false, so the next ConnectToDevice reads the
	  * serial again. The video counts as stopped, so StartVideo works after reconnecting.
	  */
	 public void Close() {
		 mIntSdk.Stop();
		 mIsVideoStarted = false;
		 mSerial_Number = 0xdeadbeef;
	 }

	 /**
	  * ConnectToDevice treats a serial that is not positive as a failed read and returns -1001.
	  */
	 public boolean IsValidSerial()
	 {
	    return mSerial_Number != 0xdeadbeef && mSerial_Number > 0;

	 }

	 /**
	  * Accepts values from 0 up to but not including 1; any other value leaves the ratio unchanged
	  * and returns false.
	  */
	 public boolean SetIgnoringRatio(float ig_ratio){
		 if(ig_ratio<1.0f && ig_ratio >=0.0f){
			 fIgnoreRatio = ig_ratio;
			 return true;
		 }
		 else
		 {
			 return false;
		 }
	 }

	 /**
	  * Maps 0.25-5.0 to an alpha of 0.01-0.2; for example, 1.0 gives 0.04. The result is never 0,
	  * so this setter cannot select thermography.
	  */
	 public boolean SetEnhancedRatio(float ratio){
		 if(ratio>=0.25f && ratio<=5.0f ){
			 fHpf_Alpha = 4.0f * ratio / 100.0f;			
			 return true;
		 }
		 else {
			 return false;
		 }
	 }

	 public boolean SetSpotterThreshold(int threshold){
		 if(threshold>=icTHRESHOLD_MIN && threshold<=icTHRESHOLD_MAX ){
			 iColoring_Threshold = threshold;
			 return true;
		 }
		 else {
			 return false;
		 }
	 }

	 /**
	  * Alias for SetSpotterThreshold.
	  */
	 public boolean SetThreshold(int threshold){
		 return SetSpotterThreshold(threshold);
	 }

	 /**
	  * Returns 0 when the mode is applied, -1 when a device that is not TH asks for HILO, AREA or
	  * LINE, and -2 when the points fail the checks. The bounds test covers start >= 0 and end
	  * inside the frame. HILO and AREA also need start left of end with a larger y, such as start
	  * (10, 200) and end (100, 50). LINE stores the point with the larger y as start.
	  */
	 public int SetMeasurementMode(Measurement_Mode measurement_mode, Point point_start, Point point_end){	 
		 /*
		  * SPOT - spot temp, HILO - min max, AREA - min max and average temps
		  */  
		 int status = 0;
		 if(IsThDevice() || measurement_mode == Measurement_Mode.SPOT || 
				 measurement_mode == Measurement_Mode.NONE || measurement_mode == Measurement_Mode.ALERT){
			 if(point_start.x >= 0 && point_start.y >= 0 && point_end.x < cWIDTH && point_end.y < cHEIGHT){
				 if(!(measurement_mode == Measurement_Mode.AREA || measurement_mode == Measurement_Mode.HILO)  || (point_start.x < point_end.x && point_start.y > point_end.y)){
					 // On a TH device in the enhanced view a mode change sets ModeChanged, because
					 // ALERT turns on the thermal path in IP.
					 if(measurement_Mode != measurement_mode && IsThDevice() && fHpf_Alpha == cHPF_ALPHA_NV){
							ModeChanged = true;
						}
					 measurement_Mode = measurement_mode;
					 point_measurement_start = point_start;
					 point_measurement_end = point_end;
					 if(measurement_Mode == Measurement_Mode.LINE && point_start.y < point_end.y){
						 point_measurement_start = point_end;
						 point_measurement_end = point_start;
					 }				 
				 }
				 else { status= -2;}// arguments not consistent for areas
			 }
			 else { status= -2;}// arguments not consistent
		 }
		 else { status= -1;}// not th device
		 
		 return status;
	 }

	 public Measurement_Mode GetMeasurementMode(){	 
		 return measurement_Mode;
	 }

	 public boolean ismGainLimitMode() {
		 return mGainLimitMode;
	 }

	 public void setmGainLimitMode(boolean mGainLimitMode) {
		 this.mGainLimitMode = mGainLimitMode;
	 }

	 public short getmNoiseCleaning() {
		 return mNoiseCleaning;
	 }

	 public void setmNoiseCleaning(short mNoiseCleaning) {
		 this.mNoiseCleaning = mNoiseCleaning;
	 }
	 
	 /**
	  * Static, so it reflects the folder chosen by the last ConnectToDevice of any instance.
	  */
	 public static String getSyrelioPath(){
		 return mSyrelioPath;
	 }
}
