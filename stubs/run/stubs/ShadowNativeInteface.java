/*
 * Stand-in for NativeInteface's native library: a Robolectric shadow. Plain: getHeader gives the
 * 64-byte frame header as little-endian 16-bit words, getNum gives 0.
 */
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.obnetro.ThermViewer.NativeInteface", isInAndroidSdk = false)
public class ShadowNativeInteface {
    @Implementation
    protected int getNum() {
        return 0;
    }

    @Implementation
    protected int[] getHeader(byte[] buf) {
        int[] header = new int[Math.min(buf.length, 64) / 2];
        for (int i = 0; i < header.length; i++) {
            header[i] = (buf[2 * i] & 0xFF) | (buf[2 * i + 1] & 0xFF) << 8;
        }
        return header;
    }
}
