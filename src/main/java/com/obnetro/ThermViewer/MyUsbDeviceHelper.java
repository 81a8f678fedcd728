/*
 * Maps connected USB devices to the type codes in DeviceInfo by vendor and product id, with a
 * class and subclass fallback for the camera type. It reports attach, detach and permission
 * broadcasts to a Callback. The constructor stores the context, manager and callback and then
 * calls Init, which registers a receiver at once, so callbacks can arrive as soon as the object
 * exists. The receiver is kept in a static field that each Init overwrites, and nothing here
 * unregisters it. GetDeviceType classifies one device, while GetUsbDevice searches the manager's
 * current device list for a type.
 */
package com.obnetro.ThermViewer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class MyUsbDeviceHelper {
    public static final String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    public static final String ACTION_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    /**
     * Custom action carried by permissionIntent; the receiver's filter includes it, so a
     * permission reply sent through that intent reaches OnPermission.
     */
    public static final String ACTION_USB_DEVICE_PERMISSION = "com.obnetro.singardsee.USB_DEVICE_PERMISSION";
    public static final String TAG = "MyUsbDeviceHelper";
    public static BroadcastReceiver usBroadcastReceiver;
    PendingIntent permissionIntent;

    /**
     * Type codes 0 to 4, each with its vendor and product ids; GetDeviceType returns -1 when none
     * matches.
     */
    public static class DeviceInfo {
        public static final int IRCAMERA_XTHERM_T3 = 2;
        public static final int IRCAMERA_XTHERM_T3_VID = 5396;
        public static final int IRCAMERA_XTHERM_T3_PID = 1;

        public static final int IRCAMERA_IR_PLUG_in_FS_Mode = 4;
        public static final int IRCAMERA_IR_PLUG_in_FS_Mode_VID = 1155;
        public static final int IRCAMERA_IR_PLUG_in_FS_Mode_PID = 32896;

        public static final int IRCAMERA_SYRELIO = 1;
        public static final int IRCAMERA_SYRELIO_VID = 6002;
        public static final int IRCAMERA_SYRELIO_PID = 2;

        public static final int USB2_SERIAL_SINGARD = 0;
        public static final int USB2_SERIAL_SINGARD_VID = 6790;
        public static final int USB2_SERIAL_SINGARD_PID = 29987;

        /**
         * USB miscellaneous device class 0xEF with subclass 2. A device that reports these at
         * device level counts as the camera type even when its ids are not listed.
         */
        public static final int UVC_CAMERA_CLASS = 0xEF;
        public static final int UVC_CAMERA_SUBCLASS = 2;

        public static final int VICAMERA_VICamera = 3;
        /**
         * Parallel to VICAMERA_VICamera_PIDS: index k of each array forms one vendor/product pair.
         * The loops take their length from this array, so both arrays must keep the same length.
         */
        public static final int[] VICAMERA_VICamera_VIDS = new int[]{
                0xBDA, 0x581, 0x18EC, 0x337B, 0x507
        };
        public static final int[] VICAMERA_VICamera_PIDS = new int[]{
                0x5842, 0xB00, 0x9186, 0x90C, 0x581
        };
    }

    private final UsbManager mUsbManager;

    private final Context mContext;

    private final Callback mCallback;

    /**
     * Called from the receiver's onReceive, which runs on the main thread because the receiver is
     * registered without a handler.
     */
    public interface Callback {
        void OnPermission(UsbDevice device, boolean has);

        void OnAttached(UsbDevice device);

        void OnDetached(UsbDevice device);
    }

    public Callback getCallback() {
        return mCallback;
    }

    public MyUsbDeviceHelper(final Context context, UsbManager usbManager, Callback callback) {
        mContext = context;
        mCallback = callback;
        mUsbManager = usbManager;
        // Init registers the receiver immediately, so the callback must be ready before
        // construction.
        Init();
    }

    public void Init() {
        if (!UsbFeatureSupported())
            Log.e(TAG, "不支持USB HOS");
        // Broadcast PendingIntent for the custom permission action, with request code 0 and no
        // flags.
        permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_DEVICE_PERMISSION), 0);
        usBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    mCallback.OnAttached(device);
                } else if (ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    mCallback.OnDetached(device);
                } else {
                    mCallback.OnPermission(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_DEVICE_PERMISSION);
        mContext.registerReceiver(usBroadcastReceiver, filter);
    }

    /**
     * Checks the fixed id pairs first, then the listed camera pairs, then the class fallback, so
     * an id match takes precedence. Returns -1 for a null or unrecognised device.
     */
    public static int GetDeviceType(UsbDevice device) {
        int VendorId;
        int ProductID;
        if (device != null) {
            VendorId = device.getVendorId();
            ProductID = device.getProductId();
            Log.e(TAG, device.getVendorId() + ", " + device.getProductId() + ", " + device.getProductName() + ", " + device.getSerialNumber() + ", " + device.getDeviceClass() + ", " + device.getDeviceSubclass());
            if (VendorId == DeviceInfo.USB2_SERIAL_SINGARD_VID && ProductID == DeviceInfo.USB2_SERIAL_SINGARD_PID) {
                return DeviceInfo.USB2_SERIAL_SINGARD;
            } else if (VendorId == DeviceInfo.IRCAMERA_SYRELIO_VID && ProductID == DeviceInfo.IRCAMERA_SYRELIO_PID) {
                return DeviceInfo.IRCAMERA_SYRELIO;
            } else if (VendorId == DeviceInfo.IRCAMERA_XTHERM_T3_VID && ProductID == DeviceInfo.IRCAMERA_XTHERM_T3_PID) {
                return DeviceInfo.IRCAMERA_XTHERM_T3;
            } else if (VendorId == DeviceInfo.IRCAMERA_IR_PLUG_in_FS_Mode_VID && ProductID == DeviceInfo.IRCAMERA_IR_PLUG_in_FS_Mode_PID) {
                return DeviceInfo.IRCAMERA_IR_PLUG_in_FS_Mode;
            } else {
                for (int index = 0; index < DeviceInfo.VICAMERA_VICamera_VIDS.length; index++) {
                    if (VendorId == DeviceInfo.VICAMERA_VICamera_VIDS[index] && ProductID == DeviceInfo.VICAMERA_VICamera_PIDS[index])
                        return DeviceInfo.VICAMERA_VICamera;
                }
                if (device.getDeviceClass() == DeviceInfo.UVC_CAMERA_CLASS && device.getDeviceSubclass() == DeviceInfo.UVC_CAMERA_SUBCLASS)
                    return DeviceInfo.VICAMERA_VICamera;
            }
        }else{
            Log.e(TAG, "GetDeviceType(UsbDevice device) device: null");
        }
        return -1;
    }

    /**
     * Returns the first matching device in HashMap iteration order, which is unspecified, so with
     * two matching devices either may come back. Returns null when none matches or when type is
     * not one of the codes.
     */
    public UsbDevice GetUsbDevice(int type) {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device = null;
        int VendorId = 0, ProductID = 0;
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            VendorId = device.getVendorId();
            ProductID = device.getProductId();
            Log.e(TAG, VendorId + ", " + ProductID + ", " + device.getProductName() + ", " + device.getSerialNumber() + ", " + device.getDeviceClass() + ", " + device.getDeviceSubclass());
            // type stays fixed for the whole loop and only the current device's ids change; break
            // leaves the switch, not the loop.
            switch (type) {
                case DeviceInfo.USB2_SERIAL_SINGARD:
                    if (VendorId == DeviceInfo.USB2_SERIAL_SINGARD_VID && ProductID == DeviceInfo.USB2_SERIAL_SINGARD_PID) {
                        return device;
                    }
                    break;
                case DeviceInfo.IRCAMERA_SYRELIO:
                    if (VendorId == DeviceInfo.IRCAMERA_SYRELIO_VID && ProductID == DeviceInfo.IRCAMERA_SYRELIO_PID) {
                        return device;
                    }
                    break;
                case DeviceInfo.IRCAMERA_XTHERM_T3:
                    if (VendorId == DeviceInfo.IRCAMERA_XTHERM_T3_VID && ProductID == DeviceInfo.IRCAMERA_XTHERM_T3_PID) {
                        return device;
                    }
                    break;
                case DeviceInfo.VICAMERA_VICamera:
                    for (int index = 0; index < DeviceInfo.VICAMERA_VICamera_VIDS.length; index++) {
                        if (VendorId == DeviceInfo.VICAMERA_VICamera_VIDS[index] && ProductID == DeviceInfo.VICAMERA_VICamera_PIDS[index])
                            return device;
                    }
                    if (device.getDeviceClass() == DeviceInfo.UVC_CAMERA_CLASS && device.getDeviceSubclass() == DeviceInfo.UVC_CAMERA_SUBCLASS)
                        return device;
                    break;
                case DeviceInfo.IRCAMERA_IR_PLUG_in_FS_Mode:
                    if (VendorId == DeviceInfo.IRCAMERA_IR_PLUG_in_FS_Mode_VID && ProductID == DeviceInfo.IRCAMERA_IR_PLUG_in_FS_Mode_PID)
                        return device;
                    break;
                default:
                    break;
            }
        }
        Log.e(TAG, "GetUsbDevice(int type) device: null");
        return null;
    }

    /**
     * True when the system reports the USB host feature.
     */
    public boolean UsbFeatureSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }


}
