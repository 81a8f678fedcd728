package syrelio.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.Cameras;
import stubs.ViewerService;

/** The phone, camera and service that the tests share. */
public final class SdkFixture {
    public static final int SERIAL = 123456789;
    /** One folder for all tests: SyreLioAPI keeps the first storage path it sees. */
    public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
    public static final File CAMERA_DIR = new File(SDCARD, "SyreLio/" + SERIAL);

    private SdkFixture() {
    }

    /** Empty phone storage, no SDK singleton left from another test. */
    public static void freshPhone() {
        deleteTree(SDCARD);
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        ReflectionHelpers.setStaticField(MaintenanceManager.class, "instance", null);
    }

    public static UsbDevice attachSyreLio() throws IOException {
        Cameras.makeSyreLioFrame(new File(SDCARD.getParentFile(), "frame.raw"), SERIAL);
        return Cameras.attach(RuntimeEnvironment.getApplication(), Cameras.SYRELIO_VID, Cameras.SYRELIO_PID, "", "SyreLio");
    }

    /** A service replacement on a fresh folder that holds the camera's device data. */
    public static ViewerService service() throws IOException {
        File folder = new File(SDCARD.getParentFile(), "service");
        deleteTree(folder);
        Cameras.makeDeviceData(new File(folder, String.valueOf(SERIAL)));
        ViewerService service = new ViewerService(folder, 0);
        service.start();
        WCFService.ThermviewerServer = service.url();
        return service;
    }

    /** A SyreLio camera connected and set up, with its device data on the phone. */
    public static SyreLioAPI connected(Activity activity) throws Exception {
        Cameras.makeDeviceData(CAMERA_DIR);
        return connectedWithoutData(activity);
    }

    public static SyreLioAPI connectedWithoutData(Activity activity) throws Exception {
        attachSyreLio();
        SyreLioAPI api = new SyreLioAPI(activity);
        assertTrue(api.ConnectToDevice() == 0);
        api.AfterConnect();
        return api;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    /** An activity that receives the SDK's frames. */
    public static class CallbackActivity extends Activity implements SyreLioAPI_Callback {
        public volatile int frames;
        public volatile int width;
        public volatile int height;

        @Override
        public void OnFrameGetSyreLioBMP(Bitmap bmp, int[] minMaxHistThresholdValues, Bitmap[] allBitmap) {
        }

        @Override
        public void OnFrameGetSyreLioTemperatures(int[] after_nuc, int width, int height, MeasurementData measurement) {
            this.width = width;
            this.height = height;
            frames++;
        }
    }
}
