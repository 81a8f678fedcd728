/*
 * Stand-in for the system's USB permission dialog, which Robolectric's UsbManager does not keep:
 * requestPermission notes the PendingIntent that the app asked with, so that Cameras.grant can
 * answer it as the system does when the user accepts.
 */
package stubs;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbManagerStandIn extends ShadowUsbManager {
    static PendingIntent asked;

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        asked = null;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        asked = pi;
    }
}
