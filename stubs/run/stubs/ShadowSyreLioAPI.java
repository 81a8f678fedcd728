/*
 * Stand-in for libipthermapp: a Robolectric shadow of SyreLioAPI's native methods. The image
 * kernels are plain: Func2 sets each listed bad pixel to the value it is given, the others leave
 * the data as it is. The licence functions always refuse; no key is made anywhere.
 */
package stubs;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "syrelio.sdk.SyreLioAPI", isInAndroidSdk = false)
public class ShadowSyreLioAPI {
    private static volatile String connectedSerial = "";

    @Implementation
    protected static int GetCameraType() {
        return 0;
    }

    /** The licence request: the connected camera's serial. */
    @Implementation
    protected static byte[] GetRegisterInfo() {
        return connectedSerial.getBytes(StandardCharsets.UTF_8);
    }

    /** Never registered (1) nor on trial (2). */
    @Implementation
    protected static int GetRegisterState() {
        return 0;
    }

    @Implementation
    protected static int GetRegisterTime() {
        return 0;
    }

    @Implementation
    protected static int ChkRegisterKey() {
        return 0;
    }

    @Implementation
    protected int Func0(byte[] raw) {
        int serial = (raw[10] & 0xFF) | (raw[11] & 0xFF) << 8 | (raw[12] & 0xFF) << 16 | (raw[13] & 0xFF) << 24;
        connectedSerial = String.valueOf(serial);
        return serial;
    }

    @Implementation
    protected int Func02(String serial, int number) {
        connectedSerial = serial;
        return 0;
    }

    @Implementation
    protected short Func1(byte[] raw, int data_offset, int width, int height, short voltage) {
        return voltage;
    }

    @Implementation
    protected int Func10() {
        return 0;
    }

    @Implementation
    protected int Func2(int[] b_nuc, int[] bp, int bp_num, int W, int H, int max_pix_val, int average_val, int tfpa) {
        for (int i = 0; i < bp_num; i++) {
            b_nuc[bp[i]] = average_val;
        }
        return 0;
    }

    @Implementation
    protected void Func6(double min, double max, double adrTarget) {
    }
}
