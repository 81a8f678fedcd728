/*
 * Tests MyUsbDeviceHelper against stub USB devices attached through Cameras. GetDeviceType must
 * map vendor and product ids, or for a webcam the class and subclass, to DeviceInfo constants, and
 * GetUsbDevice must find an attached device of a given type. The helper's broadcast receiver must
 * turn attach, permission and detach intents into Callback calls, in order.
 */
package com.obnetro.ThermViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.obnetro.ThermViewer.MyUsbDeviceHelper.DeviceInfo;

import stubs.Cameras;

@RunWith(RobolectricTestRunner.class)
public class MyUsbDeviceHelperTest {
    /**
     * Each callback call is logged with the device's vendor id, plus the granted flag for
     * permission, so both order and content can be checked.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    private Application app;
    private UsbManager manager;
    private MyUsbDeviceHelper helper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The callback only records calls; it never connects to anything.
        helper = new MyUsbDeviceHelper(app, manager, new MyUsbDeviceHelper.Callback() {
            public void OnPermission(UsbDevice device, boolean has) { calls.add("permission " + device.getVendorId() + " " + has); }
            public void OnAttached(UsbDevice device) { calls.add("attached " + device.getVendorId()); }
            public void OnDetached(UsbDevice device) { calls.add("detached " + device.getVendorId()); }
        });
    }

    private UsbDevice plug(int vendorId, int productId, int deviceClass, int subclass) {
        // Every device gets the same serial and name; only the ids, class and subclass vary
        // between tests.
        return Cameras.attach(app, vendorId, productId, deviceClass, subclass, "1", "device");
    }

    @Test
    public void identifiesEachListedCameraAndTheUvcClass() {
        assertEquals(DeviceInfo.USB2_SERIAL_SINGARD, MyUsbDeviceHelper.GetDeviceType(plug(6790, 29987, 0, 0)));
        assertEquals(DeviceInfo.IRCAMERA_SYRELIO, MyUsbDeviceHelper.GetDeviceType(plug(6002, 2, 0, 0)));
        // The Xtherm T3 has class 0xEF and subclass 2, yet its ids still take precedence over the
        // generic webcam match.
        assertEquals(DeviceInfo.IRCAMERA_XTHERM_T3, MyUsbDeviceHelper.GetDeviceType(plug(5396, 1, 0xEF, 2)));
        assertEquals(DeviceInfo.IRCAMERA_IR_PLUG_in_FS_Mode, MyUsbDeviceHelper.GetDeviceType(plug(1155, 32896, 0, 0)));
        assertEquals(DeviceInfo.VICAMERA_VICamera, MyUsbDeviceHelper.GetDeviceType(plug(0x18EC, 0x9186, 0, 0)));
        // Unknown ids with class 0xEF and subclass 2 fall back to VICAMERA_VICamera, while
        // subclass 1 gives -1.
        assertEquals(DeviceInfo.VICAMERA_VICamera, MyUsbDeviceHelper.GetDeviceType(plug(0x1234, 0x5678, 0xEF, 2)));
        assertEquals(-1, MyUsbDeviceHelper.GetDeviceType(plug(0x1234, 0x5678, 0xEF, 1)));
        // A null device gives -1 instead of throwing.
        assertEquals(-1, MyUsbDeviceHelper.GetDeviceType(null));
    }

    @Test
    public void findsTheAttachedDeviceOfEachType() {
        // With nothing attached yet, the lookup returns null.
        assertNull(helper.GetUsbDevice(DeviceInfo.IRCAMERA_SYRELIO));
        UsbDevice keyboard = plug(0x046D, 0xC31C, 0, 0);
        UsbDevice syrelio = plug(6002, 2, 0, 0);
        UsbDevice webcam = plug(0x1234, 0x5678, 0xEF, 2);
        // A keyboard, a SyreLio and a generic webcam are attached together; each lookup picks only
        // the device of the matching type.
        assertSame(syrelio, helper.GetUsbDevice(DeviceInfo.IRCAMERA_SYRELIO));
        assertSame(webcam, helper.GetUsbDevice(DeviceInfo.VICAMERA_VICamera));
        assertNull(helper.GetUsbDevice(DeviceInfo.IRCAMERA_XTHERM_T3));
        // Type -1 matches no device, even though the keyboard's own type is -1.
        assertNull(helper.GetUsbDevice(-1));
        assertEquals(-1, MyUsbDeviceHelper.GetDeviceType(keyboard));
    }

    @Test
    public void attachDetachAndPermissionReachTheCallback() {
        UsbDevice device = plug(6002, 2, 0, 0);
        // Intents use the helper's own action constants.
        app.sendBroadcast(new Intent(MyUsbDeviceHelper.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(MyUsbDeviceHelper.ACTION_USB_DEVICE_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // A permission intent without EXTRA_PERMISSION_GRANTED reports false.
        app.sendBroadcast(new Intent(MyUsbDeviceHelper.ACTION_USB_DEVICE_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(MyUsbDeviceHelper.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Broadcasts are delivered on the main looper, so it is idled before the check; the calls
        // arrive in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("attached 6002", "permission 6002 true", "permission 6002 false", "detached 6002"), calls);
    }
}
