/*
 * Finds an attached USB device by vendor ID, opens it once permission is granted, and for one
 * vendor ID starts a thread that pulls frames through native code. InitUSB requests permission,
 * opens the connection and hands its file descriptor to the native initUSB; on success InitUSBip
 * runs a loop that sends the current configuration, reads a frame into a reused buffer and passes
 * it to the DeviceIF_Callback. Stop clears the shared volatile flag, waits for the thread to close
 * the native side, then closes the connection.
 */
package syrelio.sdk;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

class DeviceIF {

	public UsbDevice usbDevice;
	
	private native int initUSB(int mfd);
	private native int SendConfigurationHeader(byte [] data, int size);
	private native int  GetNextFrame(byte[] buf_in, int buflen);
	private native void CloseUSB();

	private volatile boolean mVideoEnable = false;
    private UsbEndpoint mEndPointIN = null;
    private UsbEndpoint mEndPointOut = null;
    private UsbRequest mBulkRequestIn = null;
    private UsbDeviceConnection mConnection = null;
    
    private byte [] mConfiguration = null;
    
	public int cBULK_SIZE = 0x36200;
	public byte [][] mGrabBuffer = new byte [4][cBULK_SIZE];
    private volatile boolean [] mBufferStatus = new boolean[4]; 

	private final Semaphore mSemaphore = new Semaphore(0);
	private static final int cVID = 0x1772;  // SyreLio
	private static final int cPID = 2;	
	private String TAG = "USBHelper";

	private DeviceIF_Callback mRawCallback;
	private Thread mVideoThread;
	private int readFnum = 0;

	static {
		 System.loadLibrary("usbthermapp");   
	}
	
	
	/**
	 * Permission is requested at most once per instance; later InitUSB calls only check whether it
	 * was granted, so a call made before that returns -1.
	 */
	private boolean SetUSBPermission=true;
    
	public DeviceIF(DeviceIF_Callback callBack){
		mRawCallback = callBack;
	}

	//Init data thread
	private void InitUSBip(){
		
		// Set before the thread starts, so a Stop that comes first is not undone.
		mVideoEnable = true;
		mVideoThread = new Thread(new Runnable() {
			public synchronized void run()
			{
				// prev_sf_index keeps the last index passed on, so a repeated index can be
				// detected.
				int sf_index = -1;
				int prev_sf_index = -1;

				byte [] mSfFullBuffer = new byte[cBULK_SIZE]; 
			
				while (mVideoEnable) 
				{
					// The configuration is sent again before every frame read, so SetConfiguration
					// takes effect on the next pass; null sends nothing.
					if (mConfiguration != null)
						SendConfigurationHeader(mConfiguration,mConfiguration.length);
                                        
					// cBULK_SIZE is public and can change, so the buffer is replaced whenever its
					// length no longer matches.
					if (mSfFullBuffer.length != cBULK_SIZE)
					{
						mSfFullBuffer = new byte[cBULK_SIZE]; 
					}
	
					
					sf_index = GetNextFrame(mSfFullBuffer, mSfFullBuffer.length);
					
					// While readFnum is below 5, a -1 result or a repeat of the last index is
					// dropped after a 3 ms pause instead of reaching the callback.
					if (readFnum < 5)
					{
						if (sf_index == -1 || sf_index == prev_sf_index) {
							try {
								Thread.sleep(3);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					}

					prev_sf_index = sf_index;
				
					// The same array is passed on each pass and the next GetNextFrame call writes
					// into it, so a callback that keeps the data past its return needs its own
					// copy.
					mRawCallback.onRawReceived(mSfFullBuffer);
				}
            	// The thread closes the native side itself once the flag is cleared, which is why
            	// Stop joins it before closing the connection.
            	CloseUSB();
			}
		});
		mVideoThread.setPriority(Thread.MIN_PRIORITY);
		mVideoThread.start();

	}  

     /*==========================================================================
     *      InitUSB
     *     -sets up driver for communication if device found
     *     -returns file descriptor in int, if no device returns -3
     *==========================================================================*/
	public int InitUSB(UsbManager usbManager,PendingIntent permissionIntent) 
	{
		// -1 stays the result when permission is missing or openDevice returns null.
		int fd=-1;
		
		HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = usbDevices.values().iterator();
		UsbDevice device;

		while(deviceIterator.hasNext())
		{
			device = deviceIterator.next();
			// For this vendor ID the device is opened and its descriptor returned without the
			// native setup or the reader thread.
			if(device.getVendorId() == 0x1514)
			{
				usbDevice = device;
				
				if(SetUSBPermission == true)
				{
					SetUSBPermission = false;
					usbManager.requestPermission(device,permissionIntent);
				}
				
		        if(usbManager.hasPermission(device))
				{					
					mConnection = usbManager.openDevice(device);				
		            if(mConnection!=null)  
		            {
		            	fd = mConnection.getFileDescriptor();
		            } 
				}
				return fd;
			}
			else if(cVID == device.getVendorId())
			{		
				usbDevice = device;
				if(SetUSBPermission == true)
				{
					SetUSBPermission = false;
					usbManager.requestPermission(device,permissionIntent);
				}
		        if(usbManager.hasPermission(device))
				{		
					mConnection = usbManager.openDevice(device);				
		            if(mConnection!=null)  
		            {
		            	fd = mConnection.getFileDescriptor();
		                // A negative native init result closes the connection and returns -2;
		                // otherwise the reader thread starts.
		                if(initUSB(fd) < 0){
		                fd = -2;
		                mConnection.close();
		                }
			    else{
				InitUSBip();
				}
		            } 
			}
	        // Only the first device with either vendor ID is handled, since the method returns
	        // inside the loop.
	        return fd;   
		}
		}
		// -3 means no attached device matched either vendor ID.
		return -3;                     
	}

    
    public void SetConfiguration(byte [] config)
    {
    	// The array is kept by reference and read by the reader thread on every pass.
    	mConfiguration = config;
    }
    
	/**
	 * Blocks until the reader thread ends, then closes the device. If no thread was started, it
	 * only clears the flag and closes the device.
	 */
	public void Stop(){
		mVideoEnable = false;
		try {
			if(mVideoThread != null)
				mVideoThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(mConnection != null)
			mConnection.close();
	}

}
