/*
 * Tests bad pixel repair in the SDK against a fixture camera directory whose pixel map is 1.bin.
 * StartBPR takes frames of a scene, marks outliers of a uniform scene in 1.bin and keeps the
 * previous map as 1.bin.old. AcceptBPR drops that backup, and RollbackBPR restores either the
 * backup or the factory map. Each test starts from a fresh fixture and a connected API, and closes
 * the API afterwards.
 */
package syrelio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadPixelRepairTest {
    private static final int LENGTH = 384 * 288;
    /**
     * Four hot pixels, including the first and the last index, so both ends of the map are
     * covered.
     */
    private static final int[] OUTLIERS = {0, 1000, 50000, LENGTH - 1};
    private final File map = new File(SdkFixture.CAMERA_DIR, "1.bin");
    private final File backup = new File(SdkFixture.CAMERA_DIR, "1.bin.old");
    private SyreLioAPI api;

    @Before
    public void setUp() throws Exception {
        SdkFixture.freshPhone();
        api = SdkFixture.connected(Robolectric.buildActivity(SdkFixture.CallbackActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        api.Close();
    }

    /** Three frames of a uniform scene, 1000 units, with hot outliers. */
    private static int[][] uniformFrames(int... more) {
        int[][] frames = new int[3][LENGTH];
        for (int[] frame : frames) {
            java.util.Arrays.fill(frame, 1000);
            // Every frame is 1000 except the outliers at 5000, identical across all three frames.
            for (int outlier : OUTLIERS) frame[outlier] = 5000;
            for (int outlier : more) frame[outlier] = 5000;
        }
        return frames;
    }

    /**
     * Reads a pixel's map entry. Entries are four bytes each, read as a big-endian int, and the
     * tests expect 0 for a marked pixel and nonzero otherwise.
     */
    private static int pixel(File map, int index) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(map, "r")) {
            file.seek(index * 4L);
            return file.readInt();
        }
    }

    @Test
    public void startBPRMarksTheOutliersOfAUniformScene() throws Exception {
        byte[] before = Files.readAllBytes(map.toPath());
        // The pair is expected as marked before, then marked now: none before, and the four
        // outliers now.
        assertArrayEquals(new int[]{0, OUTLIERS.length}, api.StartBPR(uniformFrames()));
        for (int outlier : OUTLIERS) assertEquals(0, pixel(map, outlier));
        assertTrue(pixel(map, 2000) != 0);
        assertArrayEquals(before, Files.readAllBytes(backup.toPath()));
        // The first repair also keeps the untouched map as Factory.1.bin, the source for
        // RollbackBPR(true).
        assertArrayEquals(before, Files.readAllBytes(new File(SdkFixture.CAMERA_DIR, "Factory.1.bin").toPath()));
    }

    @Test
    public void aSceneThatIsNotUniformIsNotRepaired() throws Exception {
        int[][] frames = uniformFrames();
        // The left half of the first frame is 3000, so the scene is not uniform; -1, -1 is
        // expected and no backup is written.
        java.util.Arrays.fill(frames[0], 0, LENGTH / 2, 3000);
        assertArrayEquals(new int[]{-1, -1}, api.StartBPR(frames));
        assertFalse(backup.exists());
        // A single frame of ten pixels instead of 384x288 must throw.
        assertThrows(Exception.class, () -> api.StartBPR(new int[][]{new int[10]}));
    }

    @Test
    public void acceptAndRollbackNeedTheirBackups() throws Exception {
        // Before any repair there is neither a backup nor a factory copy, so all three calls must
        // throw.
        assertThrows(Exception.class, api::AcceptBPR);
        assertThrows(Exception.class, () -> api.RollbackBPR(false));
        assertThrows(Exception.class, () -> api.RollbackBPR(true));
        byte[] factory = Files.readAllBytes(map.toPath());

        api.StartBPR(uniformFrames());
        api.AcceptBPR();
        assertFalse(backup.exists());
        byte[] repaired = Files.readAllBytes(map.toPath());

        // Pixel 3000 is a new outlier while the four accepted ones are already marked, so the
        // count goes from 4 to 5.
        assertArrayEquals("the marked outliers, then the new one too", new int[]{OUTLIERS.length, OUTLIERS.length + 1},
                api.StartBPR(uniformFrames(3000)));
        // Rolling back without the factory flag restores 1.bin.old, the accepted map, and deletes
        // the backup.
        api.RollbackBPR(false);
        assertArrayEquals(repaired, Files.readAllBytes(map.toPath()));
        assertFalse(backup.exists());

        // With true the map returns to the factory copy saved by the first StartBPR, even after
        // repairs were accepted.
        api.RollbackBPR(true);
        assertArrayEquals(factory, Files.readAllBytes(map.toPath()));
    }
}
