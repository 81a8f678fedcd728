/*
 * Tests downloading device data from a stub viewer service into the fixture camera directory. Each
 * test gets a fresh fixture, a running service and an API connected without that data. The
 * download helper first checks the data, then starts the download and waits for a given callback
 * event. The callback records progress, finish and error events as strings. Downloaded files are
 * compared byte for byte with the copies the service holds for the fixture serial.
 */
package syrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.ViewerService;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {
    /**
     * Written by the download callbacks and read by the test thread, so a copy-on-write list is
     * used.
     */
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
        // The check must report the data as missing before every download, including after files
        // were deleted or resized.
        assertFalse(SyreLioAPI.CheckDeviceData(0));
        events.clear();
        SyreLioAPI.DownloadDeviceData(callback);
        SdkFixture.waitFor(() -> events.contains(last));
    }

    private void assertSameAsService(String name) throws Exception {
        // The service holds its files under service/<serial>, next to the fixture sdcard
        // directory.
        File served = new File(SdkFixture.SDCARD.getParentFile(), "service/" + SdkFixture.SERIAL + "/" + name);
        assertArrayEquals(name, Files.readAllBytes(served.toPath()),
                Files.readAllBytes(new File(SdkFixture.CAMERA_DIR, name).toPath()));
    }

    @Test
    public void downloadsEveryListedFileWithProgressThenFinishes() throws Exception {
        download("finished");
        // The first event must be progress, and progress 100 must appear among the events.
        assertTrue(events.get(0).startsWith("progress"));
        assertTrue(events.contains("progress 100"));
        assertTrue("no error on a good download", events.stream().noneMatch(e -> e.startsWith("error")));
        for (String name : new String[]{"0.bin", "1.bin", "FilesList.json"}) {
            assertSameAsService(name);
        }
        // After a full download the same check reports the data as present.
        assertTrue(SyreLioAPI.CheckDeviceData(0));
    }

    @Test
    public void fetchesAMissingOrResizedFileAgain() throws Exception {
        download("finished");
        // Deleting 0.bin and cutting 1.bin to 1000 bytes must both make the next check fail and
        // make the next download fetch both files again.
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
    public void withoutTheFirstListFileMissingSecondListFilesFollowTheFirstList() throws Exception {
        String[] names = {"FilesList.json", "0.bin", "a.bin", "b.bin", "c.bin"};
        DeviceFile[] all = new DeviceFile[names.length];
        for (int i = 0; i < names.length; i++) {
            all[i] = new DeviceFile();
            all[i].name = names[i];
        }
        // Only c.bin is in the given set. With the arguments shown, the list kept is
        // FilesList.json, 0.bin and c.bin, in input order, with a.bin and b.bin dropped.
        DownloadAsync task = new DownloadAsync(new ClientRequest(), new HashSet<String>(List.of("c.bin")), false, true, 2, 1,
                SdkFixture.CAMERA_DIR + "/");
        // Called through Robolectric's reflection helper, with the array passed as one
        // DeviceFile[] argument.
        DeviceFile[] list = ReflectionHelpers.callInstanceMethod(task, "GenerateSerialsDownloadList",
                ReflectionHelpers.ClassParameter.from(DeviceFile[].class, all));
        assertArrayEquals(new DeviceFile[]{all[0], all[1], all[4]}, list);
    }

    @Test
    public void anUnknownSerialIsABadSerialError() throws Exception {
        // Deleting the service's folder for the serial is expected to yield DownloadFailedBadSN
        // and no finish event.
        SdkFixture.deleteTree(new File(SdkFixture.SDCARD.getParentFile(), "service/" + SdkFixture.SERIAL));
        download("error DownloadFailedBadSN");
        assertFalse(events.contains("finished"));
    }

    @Test
    public void aServiceThatIsDownFailsTheDownload() throws Exception {
        // The socket only reserves a free port and is closed at the end of the block, so the URL
        // points at a port where nothing is expected to listen.
        try (ServerSocket socket = new ServerSocket(0)) {
            WCFService.ThermviewerServer = "http://127.0.0.1:" + socket.getLocalPort() + "/mobileservice/";
        }
        download("error DownloadFailed");
        // The error is the only event: no progress is reported before the connection fails.
        assertEquals(1, events.size());
    }
}
