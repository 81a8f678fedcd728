/*
 * Stand-in for the UVC camera library (not served by any registry here): creates the camera
 * handler of AbstractUVCCameraHandler.
 */
package com.serenegiant.usbcameracommon;

import android.app.Activity;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.ITemperatureCallback;
import com.serenegiant.widget.CameraViewInterface;

public class UVCCameraHandler extends AbstractUVCCameraHandler {
    private UVCCameraHandler(int width, int height, IFrameCallback frameCallback,
                             ITemperatureCallback temperatureCallback) {
        super(width, height, frameCallback, temperatureCallback);
    }

    /**
     * The activity, view and bandwidth factor are dropped, where the library uses them to set up
     * its camera thread and preview. Each overload here only chooses which callbacks to keep, and
     * a callback that is not passed stays null.
     */
    public static UVCCameraHandler createHandler(Activity parent, CameraViewInterface cameraView,
                                                 int width, int height, float bandwidthFactor) {
        return new UVCCameraHandler(width, height, null, null);
    }

    public static UVCCameraHandler createHandler(Activity parent, CameraViewInterface cameraView,
                                                 int width, int height, float bandwidthFactor,
                                                 IFrameCallback frameCallback) {
        return new UVCCameraHandler(width, height, frameCallback, null);
    }

    public static UVCCameraHandler createHandler(Activity parent, CameraViewInterface cameraView,
                                                 int width, int height, float bandwidthFactor,
                                                 ITemperatureCallback temperatureCallback) {
        return new UVCCameraHandler(width, height, null, temperatureCallback);
    }

    public static UVCCameraHandler createHandler(Activity parent, CameraViewInterface cameraView,
                                                 int width, int height, float bandwidthFactor,
                                                 IFrameCallback frameCallback,
                                                 ITemperatureCallback temperatureCallback) {
        return new UVCCameraHandler(width, height, frameCallback, temperatureCallback);
    }
}
