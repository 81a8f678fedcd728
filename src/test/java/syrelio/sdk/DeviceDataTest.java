package syrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ViewerService;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final DeviceData_Callback callback = new DeviceData_Callback() {
        public void OnDownloadFinished() {
            events.add("finished");
        }

        public void OnUpdateProgress(String sProgressText, int value) {
            events.add("progress " + value);
        }

        public void OnError(String errorMsg) {
            events.add("error " + errorMsg);
        }
    };
    private ViewerService service;
    private SyreLioAPI api;

    @Before
    public void setUp() throws Exception {
        SdkFixture.freshPhone();
        service = SdkFixture.service();
        api = SdkFixture.connectedWithoutData(Robolectric.buildActivity(SdkFixture.CallbackActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        api.Close();
        service.stop();
    }

    /** Checks the data first, as Welcome does: the check tells the download what is missing. */
    private void download(String last) throws Exception {
        assertFalse(SyreLioAPI.CheckDeviceData(0));
        events.clear();
        SyreLioAPI.DownloadDeviceData(callback);
        SdkFixture.waitFor(() -> events.contains(last));
    }

    private void assertSameAsService(String name) throws Exception {
        File served = new File(SdkFixture.SDCARD.getParentFile(), "service/" + SdkFixture.SERIAL + "/" + name);
        assertArrayEquals(name, Files.readAllBytes(served.toPath()),
                Files.readAllBytes(new File(SdkFixture.CAMERA_DIR, name).toPath()));
    }

    @Test
    public void downloadsEveryListedFileWithProgressThenFinishes() throws Exception {
        download("finished");
        assertTrue(events.get(0).startsWith("progress"));
        assertTrue(events.contains("progress 100"));
        for (String name : new String[]{"0.bin", "1.bin", "FilesList.json"}) {
            assertSameAsService(name);
        }
        assertTrue(SyreLioAPI.CheckDeviceData(0));
    }

    @Test
    public void fetchesAMissingOrResizedFileAgain() throws Exception {
        download("finished");
        new File(SdkFixture.CAMERA_DIR, "0.bin").delete();
        try (RandomAccessFile file = new RandomAccessFile(new File(SdkFixture.CAMERA_DIR, "1.bin"), "rw")) {
            file.setLength(1000);
        }
        download("finished");
        assertSameAsService("0.bin");
        assertSameAsService("1.bin");
        assertTrue(SyreLioAPI.CheckDeviceData(0));
    }

    @Test
    public void anUnknownSerialIsABadSerialError() throws Exception {
        SdkFixture.deleteTree(new File(SdkFixture.SDCARD.getParentFile(), "service/" + SdkFixture.SERIAL));
        download("error DownloadFailedBadSN");
        assertFalse(events.contains("finished"));
    }

    @Test
    public void aServiceThatIsDownFailsTheDownload() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            WCFService.ThermviewerServer = "http://127.0.0.1:" + socket.getLocalPort() + "/mobileservice/";
        }
        download("error DownloadFailed");
        assertEquals(1, events.size());
    }
}
