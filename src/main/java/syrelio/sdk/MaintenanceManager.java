/*
 * Finds defective sensor pixels in a stack of captured frames and records them in a per-pixel map
 * file, 1.bin, under the configured directory, keeping backups so the result can be undone. runBPR
 * sums the frames per pixel and mirror-pads the summed frame by four cells on each side. It then
 * compares every pixel with the median of the 32-pixel border of the 9x9 window around it, and
 * marks a pixel when its difference lies four standard deviations or more from the mean
 * difference. The fields frame_width/frame_height, sum_temp, padded_temp_arr and delta_arr_double
 * carry state between these steps, so padding must be built before the deltas and the deltas
 * before detection. Before marking, runBPR copies 1.bin to 1.bin.old, and to Factory.1.bin if that
 * is missing; acceptBPR discards the .old copy and rollbackBPR restores either copy. Map entries
 * are 4 bytes wide when version_format is at least 1 and 8 bytes otherwise, and an entry of zero
 * means a bad pixel.
 */
package syrelio.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class MaintenanceManager {
	
	protected MaintenanceManager() {		
	}
	
	private static MaintenanceManager instance = null;

	private SyreLioAPI dev_sdk = null;

	private String mSyrelioPath = null;

	/**
	 * Defaults to 384x288, becomes 640x480 when version_format is 2, and is replaced by the w and
	 * h passed to runBPR once it reaches its detection steps.
	 */
	private int frame_width = 384;

	private int frame_height = 288;

	/**
	 * Mirror border width on each side; 4 gives the 9x9 window whose border ring feeds the median,
	 * and every padded row is frame_width + 8 cells long.
	 */
	private final int PADDING = 4;

	/**
	 * A pixel is flagged when its delta is at or beyond the mean plus or minus this many standard
	 * deviations.
	 */
	private final int DEVIATION_NUMBER = 4;

	/**
	 * The bad value 0 is also what countBadPixels counts and createBinFile writes into 1.bin.
	 */
	private final int GOOD_PIXEL_INDICATOR = 0xF03F;
	
	private final int BAD_PIXEL_INDICATOR = 0x0000;

	/**
	 * Centre value minus ring median for every frame pixel, in the row-major order of the unpadded
	 * frame.
	 */
	private double[] delta_arr_double = null;

	/**
	 * Summed frame inside a mirrored border, (frame_width + 8) x (frame_height + 8) cells,
	 * row-major.
	 */
	private int[] padded_temp_arr = null;

	private int[] sum_temp = null;
	
	private static final double UNIFORMITY_THRESHOLD = 0.06;
	
	private static final String BPR_TAG = "Maintenance:BPR";
	
	private Context mParentContext;
	
	/**
	 * At least 1 selects 4-byte entries and int output, below 1 selects 8-byte entries and long
	 * output; exactly 2 also selects the 640x480 default frame.
	 */
	private int version_format = 0;
	
	/**
	 * Value 1 lets runBPR create a missing 1.bin and skips the device reload; other values require
	 * 1.bin to exist.
	 */
	private int deviceType = 0;
	
	/**
	 * Builds the instance on the first call only; later calls return it and ignore every argument,
	 * so the first caller's path, version and device type stay in effect.
	 */
	public static MaintenanceManager getInstance(Context context,
			SyreLioAPI sdk, String pathname, int version, int type) {
		
		if (instance == null) {
			instance = new MaintenanceManager(context, sdk, pathname, version, type);
		}		
		return instance;
	}
	
	private MaintenanceManager(Context context, 
			SyreLioAPI sdk, String pathname, int version, int type) {
		dev_sdk = sdk;
		mParentContext = context;
		mSyrelioPath = pathname;
		version_format = version;
		deviceType = type;
		if (version_format == 2) {
			frame_width = 640;
			frame_height = 480;
		}
	}
	
	/**
	 * Each grabed_temp[i] is one frame; values are summed per pixel, and the scene is uniform when
	 * standard deviation over mean of the sums is at most 0.06. Mean 1000 with deviation 50 gives
	 * 0.05, so true; deviation 70 gives 0.07, so false. A frame longer than w*h throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean isUniform(int[][] grabed_temp, int w, int h) throws Exception {
		double[] sum_temp_double = new double[w*h];
		double sdev, avg;

		for (int i = 0; i < grabed_temp.length; i++) {
			for (int j = 0; j < grabed_temp[i].length; j++) {
				sum_temp_double[j] += grabed_temp[i][j];
			}
		}

		Statistics stat_class = new Statistics(sum_temp_double);
		sdev = stat_class.getStdDev();
		avg = stat_class.getMean();
		
		return (sdev/avg > UNIFORMITY_THRESHOLD) ? false : true;
	}

	/**
	 * Returns {bad pixels in 1.bin before, bad pixels after}, where after adds only entries that
	 * were not already zero. Returns {-2, 0} without touching any file when deviceType is not 1
	 * and 1.bin is missing.
	 */
	public int[] runBPR(int[][] grabed_temp, int w, int h) throws Exception {

		int no_bad_pixels_after = 0;
		File f = new File(mSyrelioPath + "/1.bin");
		PreferenceManager.getDefaultSharedPreferences(mParentContext);
		
		//Checks if .bin exists, otherwise it creates one
		if (deviceType == 1) {
			// A missing map is built with every entry holding the same non-zero pattern, so
			// countBadPixels finds no bad pixel in it; its size uses the frame fields as they
			// stand before w and h are taken over below.
			if (!f.exists()) {
		        try {
		        	byte[] buffer = new byte[4096];
		        	FileOutputStream fs = new FileOutputStream(mSyrelioPath + "/1.bin");
		        	int read = 0;

	                // size = frame_width * frame_height * bytes_per_pixel
	                byte[] uncheckedpixel = 
	                    new byte[frame_width * frame_height * (version_format >= 1 ? 4 : 8)];
	                
	                if (version_format >= 1) {
	                	int pixelCnt = uncheckedpixel.length / 4;	                	
	                	int curIdx = 0;
	                	for (int i = 0; i < pixelCnt; i++) {
	                		uncheckedpixel[curIdx++] = 0x00;
	                		uncheckedpixel[curIdx++] = 0x00;
	                		uncheckedpixel[curIdx++] = (byte) 0x80 ;
	                		uncheckedpixel[curIdx++] = (byte) 0xF3 ;
	                	}
	                } else {
	                	int pixelCnt = uncheckedpixel.length / 8;
	                	int curIdx = 0;
	                	for (int i = 0; i < pixelCnt; i++) {
	                		uncheckedpixel[curIdx++] = 0x00;
	                		uncheckedpixel[curIdx++] = 0x00;
	                		uncheckedpixel[curIdx++] = 0x00;
	                		uncheckedpixel[curIdx++] = 0x00;
	                		uncheckedpixel[curIdx++] = 0x00;
	                		uncheckedpixel[curIdx++] = 0x00;
	                		uncheckedpixel[curIdx++] = (byte) 0xF0 ;
	                		uncheckedpixel[curIdx++] = (byte) 0xF3 ;
	                	}
	                }
	                // The prepared bytes are streamed to the file in 4096-byte chunks.
	                ByteArrayInputStream uncheckedStream = new ByteArrayInputStream(uncheckedpixel);
                    
                    while (( read = uncheckedStream.read(buffer)) != -1) {
	                    fs.write(buffer, 0, read);
                    }		                     
                    uncheckedStream.close();
                    fs.close();
		            f = new File(mSyrelioPath + "/1.bin");
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }

	        // The factory copy is taken only once, from the first map seen, while 1.bin.old is
	        // overwritten on every run, so a normal rollback undoes only the latest run.
	        f = new File(mSyrelioPath + "/Factory.1.bin");
	        if (!f.exists())  copyFile(
	        		new File(mSyrelioPath + "/1.bin"), 
	        		new File(mSyrelioPath + "/Factory.1.bin"));
	        
	        copyFile(
	        		new File(mSyrelioPath + "/1.bin"), 
	        		new File(mSyrelioPath + "/1.bin.old"));
		}
		else {
			// Other device types never create the map; the same backups are taken only when it
			// already exists.
			if (f.exists()) {
				f = new File(mSyrelioPath + "/Factory.1.bin");
				
		        if (!f.exists()) copyFile(
		        		new File(mSyrelioPath + "/1.bin"), 
		        		new File(mSyrelioPath + "/Factory.1.bin"));
		        
		        copyFile(
		        		new File(mSyrelioPath + "/1.bin"), 
		        		new File(mSyrelioPath + "/1.bin.old"));
		       
			} else {
				return new int[]{-2,0};				
			}
		}

		// Counted before marking, so the two returned numbers differ by the count of newly marked
		// pixels.
		int no_bad_pixels_before = countBadPixels(new File(mSyrelioPath + "/1.bin"));
		           
		sum_temp = new int[w*h];

		for (int i = 0; i < grabed_temp.length; i++) {
			for (int j = 0; j < grabed_temp[i].length; j++) {
				sum_temp[j] += grabed_temp[i][j];
			}
		}
		
		// From here on padding, index helpers and detection use the caller's dimensions.
		frame_width = w;
		frame_height = h;

		// Each step reads the field the previous one fills: deltas read padded_temp_arr and
		// detection reads delta_arr_double.
		padded_temp_arr = mirrorArrayPaddingInt(sum_temp, PADDING);
		
		calcMedianAndOffestInt();

		no_bad_pixels_after = no_bad_pixels_before + calcAverageAndDeviationInt();
		
		// After the map changes, devices other than type 1 are told to reload their data and
		// restart video, when an SDK was given.
		if (deviceType != 1 && dev_sdk != null) {
			dev_sdk.ReloadDeviceData();
			dev_sdk.StartVideo();
		} 
		
		return new int[] {no_bad_pixels_before, no_bad_pixels_after};
	}
	/**
	 * Median of the 32 cells on the border of the 9x9 window centred on center_index; the centre
	 * and the inner 7x7 are left out. The start is four rows and four columns back: with
	 * frame_width 384 a padded row is 392 long, so top_left_index is center_index - 4 - 1568.
	 */
	@SuppressWarnings("static-access")
	private int getPaddingFrameMedianInt(int center_index) {

		int sum_median_frame = 0;
		int top_left_index = center_index - PADDING - ((frame_width + (PADDING*2))*PADDING);
		// The sorted 32 values have their middle pair at indices 15 and 16; their integer average
		// is the result, so 100 and 103 give 101.
		int middle_index = 15;
		int pix_ind = 0;
		int total_pixels_in_frame = 32;
		int lower_mid_index = middle_index;
		int higher_mid_index = middle_index + 1;
		int[] pixels_in_frame = new int[total_pixels_in_frame];

		// walk the border of the 9x9 window: top row, right column, bottom row, left column
		for (int i = 1; i <= 9; i++) {
			sum_median_frame += padded_temp_arr[top_left_index];
			pixels_in_frame[pix_ind++] = padded_temp_arr[top_left_index++];
		}

		// The top row left the index one past the top-right corner; stepping back and down starts
		// the right column below that corner.
		top_left_index--;		
		top_left_index = getLowerPixelIndex(top_left_index);

		// Seven cells down the right column, ending on the bottom-right corner, which the
		// bottom-row loop takes first.
		for (int i = 1; i <= 7; i++) {
			sum_median_frame += padded_temp_arr[top_left_index];
			pixels_in_frame[pix_ind++] = padded_temp_arr[top_left_index];
			top_left_index = getLowerPixelIndex(top_left_index);
		}

		// Eight cells right to left, ending on the bottom-left corner.
		for (int i = 1; i <= 8; i++) {
			sum_median_frame += padded_temp_arr[top_left_index];
			pixels_in_frame[pix_ind++] = padded_temp_arr[top_left_index];
			top_left_index--;
		}

		// Eight cells up the left column, stopping below the top-left corner; 9+7+8+8 covers all
		// 32 border cells once.
		for (int i = 1; i <= 8; i++) {
			sum_median_frame += padded_temp_arr[top_left_index];
			pixels_in_frame[pix_ind++] = padded_temp_arr[top_left_index];
			top_left_index = getUpperPixelIndex(top_left_index);
		}
			
		insertionSort(pixels_in_frame);

		return (pixels_in_frame[lower_mid_index] + pixels_in_frame[higher_mid_index]) / 2;
	}

	/**
	 * Walks the frame pixels row by row inside padded_temp_arr and stores each one minus its ring
	 * median at the index it has in the unpadded frame.
	 */
	private void calcMedianAndOffestInt() {

		int median, center_pixel_value;
		double delta;
		int start_index = getFirstRowIndex();
		
		int delta_arr_index = 0;
		
		delta_arr_double = new double[frame_height * frame_width];

		for (int h = 1; h <= frame_height; h++) {
			for (int w = 1; w <= frame_width; w++) {
				median = getPaddingFrameMedianInt(start_index);
				center_pixel_value = padded_temp_arr[start_index];
				delta = center_pixel_value - median;			
				delta_arr_double[delta_arr_index++] = delta;
				start_index++;
			}

			// The inner loop ran into the row's right padding, so the next row's first pixel is
			// found from the row stride.
			start_index = getFirstRowIndex() + ((frame_width + (PADDING*2)) * h);
		}	
	}

	/**
	 * Places the frame inside the border and fills the border by reflection about the edge,
	 * without repeating the edge itself: padded row 3 takes row 5, row 0 takes row 8. avg_frame
	 * must hold frame_width*frame_height values, and padding_length must equal PADDING because the
	 * start offset and index helpers use PADDING.
	 */
	private int[] mirrorArrayPaddingInt(int[] avg_frame, int padding_length) {

		int[] padded_arr = new int[(frame_width+(2*padding_length))*(frame_height+(2*padding_length))];

		for (int i = 0; i < padded_arr.length; i++) {
			padded_arr[i] = 0;
		}

		// row_counter counts pixels written in the current row; after frame_width of them the
		// index jumps over this row's right padding and the next row's left padding.
		int i = (frame_width+(PADDING*2))*PADDING+PADDING;
		int row_counter = 1;

		for (int j = 0; j < avg_frame.length; j++) {
			padded_arr[i++] = avg_frame[j];
			row_counter++;

			if (row_counter > frame_width) {
				row_counter = 1;
				i += (PADDING*2);
			}
		}


		/* First Rows */
		i = getFirstRowIndex();
		// For each frame column, the row p above the first frame row copies the row p below it.
		for (int j = i; j < frame_width + i; j++) {
			for (int padding = 1; padding <= padding_length; padding++) {
				int next_pixel_index =  j + ((frame_width + (padding_length * 2)) * padding); 
				int mirror_pixel_index = j - ((frame_width + (padding_length * 2)) * padding);
				padded_arr[mirror_pixel_index] = padded_arr[next_pixel_index]; 	
			}
		}

		/* Last Rows */
		i = getLastRowIndex();
		// Mirrors the last frame row downward the same way.
		for (int j = i; j < frame_width + i; j++) {
			for (int padding = 1; padding <= padding_length; padding++) {
				int next_pixel_index =  j - ((frame_width + (padding_length * 2)) * padding); 
				int mirror_pixel_index = j + ((frame_width + (padding_length * 2)) * padding);
				padded_arr[mirror_pixel_index] = padded_arr[next_pixel_index]; 
			}
		}

		/* First Column  */
		i = PADDING;
		// Columns run last and over every padded row, so the corner blocks are filled from border
		// rows already mirrored; i is the first frame column of each row.
		for (int h = 1; h <= frame_height + (2*padding_length); h++) {
			for (int padding = 1; padding <= padding_length; padding++) {
				int next_pixel_index =  i + padding; 
				int mirror_pixel_index = i - padding;				
				padded_arr[mirror_pixel_index] = padded_arr[next_pixel_index]; 
			}
			i+=(frame_width+(padding_length * 2));
		}


		/* Last Column  */
		i = getFirstRowLastColumnIndex();
		// Starts at the last frame column of padded row 0 and mirrors to its right in each row.
		for (int h = 1; h <= frame_height + (2*padding_length); h++) {
			for (int padding = 1; padding <= padding_length; padding++) {
				int next_pixel_index =  i - padding; 
				int mirror_pixel_index = i + padding;
				padded_arr[mirror_pixel_index] = padded_arr[next_pixel_index]; 		
			}
			i+=(frame_width+(padding_length * 2));					
		}

		return padded_arr;
	}

	/**
	 * Deltas are whole numbers, and avg is their sum divided as an int, so deltas 1, 2, 2 give avg
	 * 1 while sdev is taken around the exact mean. With avg 0 and sdev 10, deltas of 40 or more,
	 * or -40 or less, are flagged. When all deltas are equal, sdev is 0 and every pixel is
	 * flagged.
	 */
	private int calcAverageAndDeviationInt() throws IOException {

		int sum = 0;
		double sdev, avg;
		ArrayList<Integer> bad_pixels = new ArrayList<Integer>();

		for (int i = 0; i < delta_arr_double.length; i++) {
			sum = (int) (sum + delta_arr_double[i]);
		}

		avg = sum/(delta_arr_double.length);

		Statistics stat_class = new Statistics(delta_arr_double);
		sdev = stat_class.getStdDev();

		double sigma = sdev * DEVIATION_NUMBER;

		for (int i = 0; i < frame_width*frame_height; i++) {
			if (delta_arr_double[i] >= (avg+sigma) || delta_arr_double[i] <= (avg-sigma))
				bad_pixels.add(i);
		}
			
		return createBinFile(bad_pixels);
	}
	
	/**
	 * Moves one padded row up; getLowerPixelIndex moves one down.
	 */
	private int getUpperPixelIndex(int current_pixel_index) {
		return current_pixel_index - (frame_width+(2*PADDING));
	}

	private int getLowerPixelIndex(int current_pixel_index) {
		return current_pixel_index + (2*PADDING) + frame_width;
	}
	
	/**
	 * Index of frame pixel (0,0) in the padded array; with frame_width 384 it is 392*4 + 4 = 1572.
	 */
	private int getFirstRowIndex() {
		return ((frame_width+(PADDING*2))*PADDING) + PADDING;	
	}
	
	private int getLastRowIndex() {
		return getFirstRowIndex() + (frame_width+(PADDING*2))*(frame_height-1);
	}

	/**
	 * Last frame column in padded row 0, so the right-border loop covers the padded rows too.
	 */
	private int getFirstRowLastColumnIndex() {
		return PADDING + frame_width - 1;
	}

	/**
	 * Fills sum_temp in order from the space-separated integers of temp_avg.txt, across lines.
	 * sum_temp is allocated only by runBPR, which must therefore run first. A token that is not an
	 * integer, such as an empty one from two adjacent spaces, throws NumberFormatException out of
	 * the method.
	 */
	public void readSumFile() {

		BufferedReader br = null;
		int i = 0;
		try {
			br = new BufferedReader(new FileReader(mSyrelioPath + "/temp_avg.txt"));
			String line = br.readLine();
			
			 while (line != null) {				
		         String[] tokens = line.split(" ");

		         for (String t : tokens) {
		        	 sum_temp[i] = Integer.parseInt(t);
		        	 i++;

		        	 // i + 1 > length means i has reached length, so the array is full and reading
		        	 // stops.
		        	 if ((i+1) > sum_temp.length) { br.close(); return; }
		         }
 
				line = br.readLine();
			}
			
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Writes each space-separated value of temp_avg.txt to temp_sum.bin as a big-endian int when
	 * version_format is at least 1, else as a long; line breaks leave no mark and earlier contents
	 * are replaced.
	 */
	public void exportToBinary() {
		File in_txt = new File(mSyrelioPath + "/temp_avg.txt");
		File out_bin = new File(mSyrelioPath + "/temp_sum.bin");
		
		if (!out_bin.exists()) {
			try {
				out_bin.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			FileOutputStream out = new FileOutputStream(out_bin);
			BufferedOutputStream bos = new BufferedOutputStream(out);
			DataOutputStream dos = new DataOutputStream(bos);
			
			
			BufferedReader br = null;
			br = new BufferedReader(new FileReader(in_txt));
			String line = br.readLine();
			
			while (line != null) {	
		         String[] tokens = line.split(" ");

		         for (String t : tokens) {
		        	 if (version_format >= 1) {
		        		 dos.writeInt(Integer.parseInt(t));		        		 
		        	 } else {
		        		 dos.writeLong(Long.parseLong(t));		        		 
		        	 }
		         }
			     line = br.readLine();
			}
			br.close();
						
			dos.close();
			bos.close();
			out.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Returns how many listed pixels were not already zero; a repeated index counts once. Entry i
	 * sits at i times the entry width, so pixel 10 is at byte 40 with 4-byte entries, read and
	 * written big-endian. An index past the end throws EOFException.
	 */
	public int createBinFile(ArrayList<Integer> bad_pixels) throws IOException {
		
		File f = new File(mSyrelioPath + "/1.bin");
	    
	    // A missing map is created with every entry but one zero, so nearly every pixel starts out
	    // counted as bad.
	    if (!f.exists()) {
	        try {
	        	byte[] buffer = new byte[4096];
	        	FileOutputStream	fs = new FileOutputStream(mSyrelioPath + "/1.bin");
	        	int read = 0;
                // size = frame_width * frame_height * bytes_per_pixel
                byte[] uncheckedpixel = 
                    new byte[frame_width * frame_height * (version_format >= 1 ? 4 : 8)];

                uncheckedpixel[0x3e] = (byte) 0x80;
                uncheckedpixel[0x3f] = (byte) 0xF3;
                
                ByteArrayInputStream uncheckedStream = new ByteArrayInputStream(uncheckedpixel);
                
                while (( read = uncheckedStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, read);
                }		                     
                uncheckedStream.close();
                fs.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }

		RandomAccessFile randomFile = new RandomAccessFile(mSyrelioPath + "/1.bin", "rw");		
		
		int pixel_index, new_bad_pixels = 0;
		
		for (Iterator<Integer> ind = bad_pixels.iterator(); ind.hasNext();) {
			pixel_index = ind.next();
			if (version_format >= 1) {
				randomFile.seek(pixel_index*4);
				if (randomFile.readInt() != 0) {
					new_bad_pixels++;
					randomFile.seek(pixel_index*4);
					randomFile.writeInt(BAD_PIXEL_INDICATOR);
				}
			} else {
				randomFile.seek(pixel_index*8);
				if (randomFile.readLong() != 0) {
					new_bad_pixels++;
					randomFile.seek(pixel_index*8);
					randomFile.writeLong(BAD_PIXEL_INDICATOR);
				}
			}
		}
		randomFile.close();
		
		return new_bad_pixels;
	}
	
	/**
	 * Reads 4-byte values for version_format >= 1 and 8-byte values otherwise, as runBPR marks them.
	 * A value counts only if all its bytes are zero, and trailing bytes short of a value are ignored.
	 */
	private int countBadPixels(File f) throws Exception
	{
		if (!f.exists())
			throw new Exception("File doesn't exists");
			
		RandomAccessFile randomFile = new RandomAccessFile(f, "r");
		long value;
		int cnt = 0;
		randomFile.seek(0);
		try
		{
			// reads until the end of the file is reached
			while (true) {
				// The loop ends only through EOFException, whose handler closes the file.
				value = version_format >= 1 ? randomFile.readInt() : randomFile.readLong();
				if (value == 0)
					cnt++;
			}
		}
		catch (EOFException e)
		{
			randomFile.close();
		}
		return cnt;
	}
	
	/**
	 * Writes one entry per frame pixel from the start of 1_detected.bin, bad for listed indices
	 * and good otherwise, using the entry width of 1.bin; indices outside the frame are ignored.
	 */
	public void createBinFileDetectedOnly(ArrayList<Integer> bad_pixels) throws IOException {		
		File f = new File(mSyrelioPath + "/1_detected.bin");
        RandomAccessFile randomFile2 = new RandomAccessFile(mSyrelioPath + "/1_detected.bin", "rw");

        if (!f.exists())
            f.createNewFile();

        for (int i = 0; i < frame_width*frame_height; i++) {
            if (version_format >= 1) {
                if (bad_pixels.contains(i)) {
                    randomFile2.writeInt(BAD_PIXEL_INDICATOR);
                } else {
                    randomFile2.writeInt(GOOD_PIXEL_INDICATOR);
                }
            } else {
                if (bad_pixels.contains(i)) {
                    randomFile2.writeLong(BAD_PIXEL_INDICATOR);
                } else {
                    randomFile2.writeLong(GOOD_PIXEL_INDICATOR);
                }
            }
        }  
		randomFile2.close();	
	}

	/**
	 * Sorts ascending in place by shifting larger earlier values right; equal values keep their
	 * order.
	 */
	public static void insertionSort(int[] input){
        int j;
        for(int i=0;i<input.length;i++){
                int toSort=input[i];
                for(j=i-1;j>=0&&input[j]>toSort;j--){
                        input[j+1]=input[j];
                }
                input[j+1]=toSort;
        }
	}

	/**
	 * Replaces destFile with the bytes of sourceFile; a missing source throws
	 * FileNotFoundException before the destination is opened.
	 */
	private void copyFile( File sourceFile, File destFile) throws IOException {
		FileInputStream inStream = new FileInputStream(sourceFile);
		FileOutputStream outStream = new FileOutputStream(destFile);
		FileChannel source = inStream.getChannel();
		FileChannel destination = outStream.getChannel();
		source.transferTo(0, source.size(), destination);
		inStream.close();
		outStream.close();
	}

	/**
	 * Rollback the last bpr temp file, it works like a back up;
	 * 
	 * @throws Exception if no backup file was stored to retrieve
	 */
	public void rollbackBPR(boolean factory) throws Exception {
		File factoryFile = null;
		File file1 = new File(mSyrelioPath + "/1.bin.old");
		File file2 = new File(mSyrelioPath + "/1.bin");
		
		// The factory path copies Factory.1.bin over 1.bin and keeps 1.bin.old; the other path
		// moves 1.bin.old onto 1.bin, so it works once per run.
		if (factory) {
			factoryFile = new File(mSyrelioPath + "/Factory.1.bin");
			if (!factoryFile.exists()) {
				throw new Exception("The connected device has no BPR backup or BPR was never launched.");
			}				
			copyFile(factoryFile, file2);
		} else {
			if (!file1.exists()) {
				throw new Exception("The connected device has no BPR backup or BPR was never launched.");
			}
			deleteAndRenameTempRollback();		
		}
	}

	/**
	 * Deletes the .old file.
	 * 
	 * @throws Exception in case there is no .old file 
	 */
	public void acceptBPR() throws Exception {
		// Afterwards only the factory rollback remains until the next run.
		File file = new File(mSyrelioPath + "/1.bin.old");
		
		if (!file.exists()) {
			throw new Exception("The connected device has no BPR backup or BPR was never launched.");
		}
		
		file.delete();
	}

	/**
	 * 1.bin is deleted first so the rename of 1.bin.old can take its name.
	 */
	private void deleteAndRenameTempRollback() throws Exception {
		File file1 = new File(mSyrelioPath + "/1.bin");
		File file2 = new File(mSyrelioPath + "/1.bin.old");
		
		if (!file2.exists()) {
			throw new Exception("The connected device has no BPR backup or BPR was never launched.");
		}			
		
		if (!file1.exists()) {
			file2.renameTo(file1);
		} else {
			file1.delete();						
			file2.renameTo(file1);
		}
	}
	
	/**
	 * Population statistics: variance divides by the count, not count - 1, and an empty array
	 * gives a NaN mean.
	 */
	public class Statistics {
		double[] data;
		double size;
		public Statistics(double[] data) {
			this.data = data;
			size = data.length;
			}
			double getMean() {
			double sum = 0.0;
			for(double a : data)
			sum += a;
			return sum/size;
			}
			double getVariance() {
			double mean = getMean();
			double temp = 0;
			for(double a :data)
			temp += (mean-a)*(mean-a);
			return temp/size;
			}
			double getStdDev() {
			return Math.sqrt(getVariance());
		}
		/**
		 * Works on a sorted copy; an even count averages the two middle values, so 1, 3, 5, 9
		 * gives 4.
		 */
		public double median() {
			double[] b = new double[data.length];
			System.arraycopy(data, 0, b, 0, b.length);
			Arrays.sort(b);
			double result = 0d;
			if (data.length % 2 == 0) {
				result = (b[(b.length/2)-1] + b[b.length/2]) / 2.0;
			} else {
				result = b[b.length/2];
				}
			return result;
			}
	}
}
