/*
 * Stand-in for libosburdip: a Robolectric shadow of talrolioSDK's native methods. Plain: the
 * enhancement passes the image through unchanged.
 */
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "talrolio.thermal.enhance.talrolioSDK", isInAndroidSdk = false)
public class ShadowTalrolioSDK {
    @Implementation
    protected static int AdfLut(int[] input, int[] output, byte[] Lut, int width, int height, int bits) {
        System.arraycopy(input, 0, output, 0, width * height);
        return 0;
    }
}
