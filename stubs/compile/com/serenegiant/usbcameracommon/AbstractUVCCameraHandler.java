/*
 * Stand-in for the UVC camera library (not served by any registry here): a camera that opens,
 * previews and records the values sent to it. Callbacks run on the caller's thread; while it
 * previews, the frame callback gets the frame read from the file that the system property
 * "stubs.uvc.frame" names, about 25 times a second.
 */
package com.serenegiant.usbcameracommon;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.ITemperatureCallback;
import com.serenegiant.usb.USBMonitor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractUVCCameraHandler {
    public interface CameraCallback {
        void onOpen();

        void onClose();

        void onStartPreview();

        void onStopPreview();

        void onStartRecording();

        void onStopRecording();

        void onError(Exception e);
    }

    private final int mWidth;
    private final int mHeight;
    private final List<CameraCallback> mCallbacks = new CopyOnWriteArrayList<CameraCallback>();
    private final Map<Integer, List<Integer>> mValues = new HashMap<Integer, List<Integer>>();
    private volatile IFrameCallback mFrameCallback;
    private ITemperatureCallback mTemperatureCallback;
    private USBMonitor.UsbControlBlock mCtrlBlock;
    private volatile boolean mPreviewing;
    private boolean mTemperaturing;
    private int mTempRange = 120;
    private Thread mFrameThread;

    protected AbstractUVCCameraHandler(int width, int height, IFrameCallback frameCallback,
                                       ITemperatureCallback temperatureCallback) {
        mWidth = width;
        mHeight = height;
        mFrameCallback = frameCallback;
        mTemperatureCallback = temperatureCallback;
    }

    public void addCallback(CameraCallback callback) {
        if (callback != null) mCallbacks.add(callback);
    }

    public void setFrameCallback(IFrameCallback callback) {
        mFrameCallback = callback;
    }

    public void setTemperatureCallback(ITemperatureCallback callback) {
        mTemperatureCallback = callback;
    }

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || mCtrlBlock != null) return;
        mCtrlBlock = ctrlBlock;
        for (CameraCallback callback : mCallbacks) callback.onOpen();
    }

    public boolean isOpened() {
        return mCtrlBlock != null;
    }

    public boolean isPreviewing() {
        return mPreviewing;
    }

    public boolean isTemperaturing() {
        return mTemperaturing;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getDeviceSN() {
        return isOpened() ? mCtrlBlock.getDevice().getSerialNumber() : "";
    }

    /**
     * The surface is ignored, where the library draws the preview into it. Here nothing is drawn,
     * and only the frame callback gets data, from the preview thread.
     */
    public void startPreview(Object surface) {
        if (!isOpened() || mPreviewing) return;
        mPreviewing = true;
        mFrameThread = new Thread(this::sendFrames, "uvc-preview");
        mFrameThread.start();
        for (CameraCallback callback : mCallbacks) callback.onStartPreview();
    }

    public void stopPreview() {
        if (!mPreviewing) return;
        mPreviewing = false;
        try {
            mFrameThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (CameraCallback callback : mCallbacks) callback.onStopPreview();
    }

    public void startTemperaturing() {
        mTemperaturing = isOpened();
    }

    public void stopTemperaturing() {
        mTemperaturing = false;
    }

    public void setTempRange(int range) {
        mTempRange = range;
    }

    public int getTempRange() {
        return mTempRange;
    }

    public synchronized int setValue(int index, int value) {
        if (!isOpened()) return 0;
        if (!mValues.containsKey(index)) mValues.put(index, new ArrayList<Integer>());
        mValues.get(index).add(value);
        return value;
    }

    /** The last value sent to index, or 0. */
    public synchronized int getValue(int index) {
        List<Integer> values = getSentValues(index);
        return values.isEmpty() ? 0 : values.get(values.size() - 1);
    }

    /** Every value sent to index, oldest first. */
    public synchronized List<Integer> getSentValues(int index) {
        return mValues.containsKey(index) ? new ArrayList<Integer>(mValues.get(index)) : new ArrayList<Integer>();
    }

    public void close() {
        stopPreview();
        mTemperaturing = false;
        if (mCtrlBlock == null) return;
        mCtrlBlock = null;
        for (CameraCallback callback : mCallbacks) callback.onClose();
    }

    private void sendFrames() {
        String file = System.getProperty("stubs.uvc.frame");
        while (mPreviewing) {
            try {
                Thread.sleep(40);
                IFrameCallback callback = mFrameCallback;
                if (file != null && callback != null) {
                    callback.onFrame(ByteBuffer.wrap(Files.readAllBytes(Paths.get(file))));
                }
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }
}
