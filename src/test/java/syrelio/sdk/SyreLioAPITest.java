/*
 * Robolectric tests of SyreLioAPI against cameras plugged into the shadow UsbManager by Cameras.
 * Before each test, SdkFixture.freshPhone empties the phone folder and drops the
 * MaintenanceManager singleton, and a CallbackActivity is built to count temperature frames and
 * record their size. The tests connect, stream and save raw frames, then check return codes, frame
 * counts and files. Most of them get a ready API from SdkFixture.connected, which writes the
 * device data before connecting. A few tests set or read private fields of the API by reflection.
 */
package syrelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.Cameras;

@RunWith(RobolectricTestRunner.class)
public class SyreLioAPITest {
    private SdkFixture.CallbackActivity activity;

    @Before
    public void setUp() {
        SdkFixture.freshPhone();
        activity = Robolectric.buildActivity(SdkFixture.CallbackActivity.class).setup().get();
    }

    @Test
    public void connectsToASyreLioCameraAndReadsItsSerialFromAFrame() throws Exception {
        // attachSyreLio writes a raw frame with SERIAL in its header and points
        // stubs.syrelio.frame at it, so the serial checked below has to come from that frame.
        SdkFixture.attachSyreLio();
        SyreLioAPI api = new SyreLioAPI(activity);
        assertEquals(0, api.ConnectToDevice());
        assertEquals(SdkFixture.SERIAL, api.GetSerialNumber());
        assertEquals("SyreLio", api.GetDeviceName());
        // A second ConnectToDevice on an already connected API is expected to give -1000 rather
        // than 0.
        assertEquals(-1000, api.ConnectToDevice());
        api.Close();
    }

    @Test
    public void connectsToAnXthermT3WithTheSerialOfTheDevice() {
        // The USB serial T3A0123456 is expected back as 123456, here its last six characters,
        // while GetSerialNumber gives the fixed 1234567890.
        UsbDevice device = Cameras.attach(RuntimeEnvironment.getApplication(), Cameras.XTHERM_T3_VID, Cameras.XTHERM_T3_PID,
                "T3A0123456", "Xtherm T3");
        SyreLioAPI api = new SyreLioAPI(activity);
        assertEquals(0, api.ConnectToDevice());
        assertEquals("123456", api.GetDeviceSerialNumber());
        assertEquals(device.getProductName(), api.GetDeviceName());
        assertEquals(1234567890, api.GetSerialNumber());
        api.Close();
    }

    @Test
    public void withNoCameraConnectingFails() {
        // With no device in the shadow UsbManager, connecting is expected to return -3.
        assertEquals(-3, new SyreLioAPI(activity).ConnectToDevice());
    }

    @Test
    public void streamsTemperaturesAfterStartVideoUntilStopVideo() throws Exception {
        SyreLioAPI api = SdkFixture.connected(activity);
        // The pause gives any frame thread time to run, so a zero count shows that frames wait for
        // StartVideo.
        Thread.sleep(300);
        assertEquals("no frame is processed before StartVideo", 0, activity.frames);
        api.StartVideo();
        SdkFixture.waitFor(() -> activity.frames > 2);
        // 384 x 288 is the frame layout that Cameras.FRAME_BYTES describes.
        assertEquals(384, activity.width);
        assertEquals(288, activity.height);
        api.StopVideo();
        // The first pause lets a frame that is in flight finish; after that, the count has to stay
        // fixed for another 300 ms.
        Thread.sleep(200);
        int frames = activity.frames;
        Thread.sleep(300);
        assertEquals(frames, activity.frames);
        api.Close();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void startVideoInAThermographyRangeSendsThatRangesHeader() throws Exception {
        SyreLioAPI api = SdkFixture.connected(activity);
        System.clearProperty("stubs.syrelio.frame"); // no frame moves the range meanwhile
        // The test keeps this array object and reads it after StartVideo, so it expects the range
        // header to be copied into this same array, not into a new one.
        int[] header = ReflectionHelpers.<SyreLioAPI_Header>getField(api, "mUsbHeader").header;
        for (String range : new String[]{"11a", "11b"}) {
            // Each range file holds the current 32 header words as little-endian shorts, which is
            // 64 bytes in a 128-byte buffer whose second half stays zero.
            ByteBuffer file = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 32; i++) file.putShort(i * 2, (short) header[i]);
            file.putShort(5 * 2, (short) (range.equals("11a") ? 1 : 2)); // word 5 tells the ranges apart
            Files.write(new File(SdkFixture.CAMERA_DIR, range + ".bin").toPath(), file.array());
        }
        // With modeTH on and the LOW calibration set, StartVideo is expected to load 11a.bin,
        // whose word 5 is 1. The enum value is looked up by name through reflection.
        ReflectionHelpers.setField(api, "modeTH", true);
        ReflectionHelpers.setField(api, "calibration_table_set",
                Enum.valueOf((Class) Class.forName("syrelio.sdk.SyreLioAPI$Calibration_Set"), "LOW"));
        api.StartVideo();
        assertEquals("the LOW range's header", 1, header[5]);
        api.Close();
    }

    @Test
    public void startVideoNeedsAConnectionAndTheDeviceData() throws Exception {
        SyreLioAPI api = new SyreLioAPI(activity);
        assertEquals("Unable to start video with stable connection to device. Call ConnectToDevice",
                assertThrows(Exception.class, api::StartVideo).getMessage());
        api = SdkFixture.connected(activity);
        // Deleting only 1.bin, the bad-pixel map from makeDeviceData, is expected to make
        // StartVideo refuse.
        new File(SdkFixture.CAMERA_DIR, "1.bin").delete();
        assertEquals("Unable to start video with device data", assertThrows(Exception.class, api::StartVideo).getMessage());
        api.Close();
    }

    @Test
    public void savesEachRawFrameWhileSaving() throws Exception {
        SyreLioAPI api = SdkFixture.connected(activity);
        api.StartVideo();
        api.StartSavaRAWS();
        // Waiting for more than three frames leaves time for at least two to be written. The one
        // .raw file must then hold whole frames, for example 2 × 0x36200 = 443392 bytes.
        SdkFixture.waitFor(() -> activity.frames > 3);
        api.StopSavaRAWS();
        File[] saved = SdkFixture.CAMERA_DIR.listFiles((dir, name) -> name.endsWith(".raw"));
        assertEquals(1, saved.length);
        long length = saved[0].length();
        assertTrue(length >= 2 * Cameras.FRAME_BYTES && length % Cameras.FRAME_BYTES == 0);
        Thread.sleep(200);
        assertEquals("nothing is written after StopSavaRAWS", length, saved[0].length());
        api.Close();
    }

    @Test
    public void aFailedWriteStopsSaving() throws Exception {
        SyreLioAPI api = SdkFixture.connected(activity);
        api.StartVideo();
        // The camera folder is removed after StartVideo, so the raw writes are expected to fail,
        // which sets SavaRAWS_Err and clears SavaRAWS_True.
        SdkFixture.deleteTree(SdkFixture.CAMERA_DIR);
        api.StartSavaRAWS();
        SdkFixture.waitFor(() -> activity.frames > 2);
        assertTrue(ReflectionHelpers.<Boolean>getField(api, "SavaRAWS_Err"));
        assertFalse(ReflectionHelpers.<Boolean>getField(api, "SavaRAWS_True"));
        api.Close();
    }
}
