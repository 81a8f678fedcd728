/*
 * Stand-in for libusbthermapp, the SyreLio camera (a device): a Robolectric shadow of DeviceIF's
 * native methods. Each GetNextFrame waits about one frame time and fills the buffer with the raw
 * frame read from the file that the system property "stubs.syrelio.frame" names.
 */
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "syrelio.sdk.DeviceIF", isInAndroidSdk = false)
public class ShadowDeviceIF {
    private volatile boolean opened;
    private int frameIndex;
    private byte[] header;

    @Implementation
    protected int initUSB(int mfd) {
        opened = mfd >= 0;
        return opened ? 0 : -1;
    }

    @Implementation
    protected int SendConfigurationHeader(byte[] data, int size) {
        header = Arrays.copyOf(data, size);
        return size;
    }

    @Implementation
    protected int GetNextFrame(byte[] buf_in, int buflen) {
        String file = System.getProperty("stubs.syrelio.frame");
        if (!opened || file == null) return -1;
        try {
            Thread.sleep(40);
            byte[] frame = Files.readAllBytes(Paths.get(file));
            System.arraycopy(frame, 0, buf_in, 0, Math.min(frame.length, buflen));
        } catch (IOException | InterruptedException e) {
            return -1;
        }
        return ++frameIndex;
    }

    @Implementation
    protected void CloseUSB() {
        opened = false;
    }
}
