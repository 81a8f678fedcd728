/*
 * Stand-in for the UVC camera library (not served by any registry here): opening a device gives
 * the control block that a camera handler opens.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public final class USBMonitor {
    public interface OnDeviceConnectListener {
    }

    public static final class UsbControlBlock {
        private final UsbDevice mDevice;

        UsbControlBlock(UsbDevice device) {
            mDevice = device;
        }

        public UsbDevice getDevice() {
            return mDevice;
        }
    }

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
    }

    public UsbControlBlock openDevice(UsbDevice device) {
        return new UsbControlBlock(device);
    }
}
