/*
 * Stand-in for the phone's user and the cameras (devices): plugs a camera into Robolectric's
 * UsbManager with or without permission, grants what the app's calls need, accepts the USB
 * permission dialog, and makes the raw frame that the SyreLio camera stand-in (ShadowDeviceIF)
 * sends.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public final class Cameras {
    public static final int SYRELIO_VID = 0x1772;
    public static final int SYRELIO_PID = 2;
    public static final int XTHERM_T3_VID = 0x1514;
    public static final int XTHERM_T3_PID = 1;
    /** DeviceIF's bulk size: a 384 x 288 frame of 16-bit pixels behind a 512-byte header. */
    public static final int FRAME_BYTES = 0x36200;

    private Cameras() {
    }

    /** Plugs a camera in with permission, as the user would accept the permission dialog. */
    public static UsbDevice attach(Application app, int vendorId, int productId, String serial, String product) {
        return attach(app, vendorId, productId, 0xEF, 2, serial, product);
    }

    public static UsbDevice attach(Application app, int vendorId, int productId, int deviceClass, int subclass,
                                   final String serial, String product) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId, deviceClass, subclass, 1,
                "stubs", product, "1.0", new UsbConfiguration[0], serial, false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Plugs a camera in whose USB permission the user has not given yet. */
    public static UsbDevice attachWithoutPermission(Application app, int vendorId, int productId, String serial, String product) {
        UsbDevice device = attach(app, vendorId, productId, serial, product);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).revokePermission(device, app.getPackageName());
        return device;
    }

    /** The user accepts the permission dialog: the system grants it and answers the app's last request. */
    public static void grant(Application app, UsbDevice device) throws PendingIntent.CanceledException {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        ShadowUsbManagerStandIn.asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    public static void detach(Application app, UsbDevice device) {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    }

    /**
     * Writes a raw SyreLio frame whose little-endian header holds the serial at bytes 10..13,
     * hardware 1 at 14..15 and firmware 7 at 16..17, and points the camera stand-in at it.
     */
    public static File makeSyreLioFrame(File file, int serial) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(FRAME_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(10, serial).putShort(14, (short) 1).putShort(16, (short) 7);
        for (int i = 512; i < FRAME_BYTES; i += 2) {
            frame.putShort(i, (short) (8000 + (i / 2) % 384));
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), frame.array());
        System.setProperty("stubs.syrelio.frame", file.getPath());
        return file;
    }

    /**
     * Writes a SyreLio camera's device data into dir, as the viewer service holds it: 0.bin (format
     * 1 parameters: model, lens, description and date texts, calibration floats), 1.bin (the
     * bad-pixel map, every pixel good) and FilesList.json listing them with their lengths.
     */
    public static void makeDeviceData(File dir) throws IOException {
        dir.mkdirs();
        ByteBuffer param = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN);
        param.putShort(0, (short) 1).putShort(2, (short) 2).putShort(4, (short) 0);
        param.position(6);
        param.put(String.format("%-20s%-10s%-30s%-6s", "SyreLio 384", "19mm", "Stand-in camera", "01/26").getBytes("US-ASCII"));
        float[] calibration = {-20f, 150f, -10f, 0.01f, 25f, 0f, 0f, 0f, 0f, 0f, 0.5f, 0.5f, 20f, 25f, 60f, 65f, 10f, 5f, 0.005f, 10f};
        for (int i = 0; i < calibration.length; i++) {
            param.putFloat((18 + i) * 4, calibration[i]);
        }
        Files.write(new File(dir, "0.bin").toPath(), param.array());
        ByteBuffer pixels = ByteBuffer.allocate(384 * 288 * 4).order(ByteOrder.LITTLE_ENDIAN);
        while (pixels.hasRemaining()) {
            pixels.putFloat(1.0f);
        }
        Files.write(new File(dir, "1.bin").toPath(), pixels.array());
        Files.write(new File(dir, "FilesList.json").toPath(), ("{\"files\":[{\"name\":\"0.bin\",\"length\":152},"
                + "{\"name\":\"1.bin\",\"length\":" + pixels.capacity() + "}]}").getBytes("US-ASCII"));
    }
}
