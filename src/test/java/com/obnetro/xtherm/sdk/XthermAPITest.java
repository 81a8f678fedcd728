/*
 * Drives XthermAPI's camera handler against stub USB cameras and records what it does. setUp
 * attaches a stub T3, builds the handler at 384x288 and logs callback and frame events as strings
 * in a shared list. Tests call start(device), advance the main looper with idle, and read back the
 * values the stub handler records as sent under 0x0200. Each float setting goes out as four
 * commands, one per little-endian byte, sent to four consecutive registers. floatCommands builds
 * that expected list, and sentTo filters the sent list by register.
 */
package com.obnetro.xtherm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.serenegiant.usb.IFrameCallback;

import stubs.Cameras;

@RunWith(RobolectricTestRunner.class)
public class XthermAPITest {
    /**
     * Callback and frame events as text, in arrival order; a copy-on-write list lets them be
     * appended from any thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private UsbDevice device;
    private XthermAPI.handler handler;

    @Before
    public void setUp() {
        device = Cameras.attach(RuntimeEnvironment.getApplication(), Cameras.XTHERM_T3_VID, Cameras.XTHERM_T3_PID,
                "T3A0123456", "Xtherm T3");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = XthermAPI.getInstance(activity).initCamera(null, 384, 288,
                (IFrameCallback) frame -> events.add("frame " + frame.remaining()));
        handler.setCallback(new XthermAPI.Callback() {
            public void onOpen(int w, int h) { events.add("open " + w + "x" + h); }
            public void onClose() { events.add("close"); }
            public void onStartPreview() { events.add("start preview"); }
            public void onStopPreview() { events.add("stop preview"); }
            public void onRefresh() { events.add("refresh"); }
            public void onError(boolean isTemperaturing, int status) { }
        });
    }

    /**
     * Advances the paused main looper by simulated time, running whatever the handler has posted
     * for that span.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Integer> sent() {
        // Returns every value the stub handler recorded as sent with 0x0200, oldest first.
        return handler.getCameraHandler().getSentValues(0x0200);
    }

    /** The sent commands for the four registers from base, in order. */
    private List<Integer> sentTo(int base) {
        List<Integer> commands = new ArrayList<Integer>();
        for (int command : sent()) {
            // The bits above the low byte are the register and the low byte is the data: 0x1280 >>
            // 8 is 0x12, which falls in the range of base 0x10.
            if ((command >> 8) >= base && (command >> 8) < base + 4) commands.add(command);
        }
        return commands;
    }

    private static List<Integer> floatCommands(int base, float value) {
        // For 1.0f the little-endian bytes are 00 00 80 3F, so with base 0x10 the commands are
        // 0x1000, 0x1100, 0x1280 and 0x133F.
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
        List<Integer> commands = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) commands.add((base + i) << 8 | (bytes[i] & 0xFF));
        return commands;
    }

    @Test
    public void startOpensAT3AndStartsTemperatureMode() throws Exception {
        File frame = new File("target/uvc-frame.raw");
        // Writes an all-zero frame of 384 x 288 pixels at two bytes each to the file named by the
        // stubs.uvc.frame property, which is set next.
        Files.write(frame.toPath(), new byte[384 * 288 * 2]);
        System.setProperty("stubs.uvc.frame", frame.getPath());
        handler.start(device);
        assertTrue(handler.isOpened() && handler.isPreviewing() && handler.isTemperaturing());
        assertEquals(Arrays.asList("open 384x288", "start preview"), events.subList(0, 2));
        assertEquals("T3A0123456", handler.getDeviceSN());
        // The startup commands are expected only after the looper runs. They are first 0x8004,
        // then float 1.0 to registers 0x10–0x13 and 0.0 to 0x00–0x03, plus a refresh with 0x8000
        // among the sent values.
        idle(100);
        assertEquals(0x8004, (int) sent().get(0));
        assertEquals(floatCommands(0x10, 1.0f), sentTo(0x10));
        assertEquals(floatCommands(0x00, 0.0f), sentTo(0x00));
        assertTrue(events.contains("refresh") && sent().contains(0x8000));
        // Real time, not looper time, passes here before the frame event is checked.
        Thread.sleep(200);
        assertTrue(events.contains("frame " + 384 * 288 * 2));
        handler.Close();
    }

    @Test
    public void eachFloatSettingSendsItsFourBytes() {
        handler.start(device);
        idle(100);
        handler.setReflection(25.5f);
        handler.setAmb_temp(-3.25f);
        handler.setHumidity(0.45f);
        handler.setDistance(2.0f);
        handler.setEmissivity(0.95f);
        handler.setCorrection(1.5f);
        idle(100);
        // Reflection, ambient temperature, humidity and distance each own four registers starting
        // at 0x04, 0x08, 0x0C and 0x14.
        assertEquals(floatCommands(0x04, 25.5f), sentTo(0x04));
        assertEquals(floatCommands(0x08, -3.25f), sentTo(0x08));
        assertEquals(floatCommands(0x0C, 0.45f), sentTo(0x0C));
        assertEquals(floatCommands(0x14, 2.0f), sentTo(0x14));
        // Start already sent 1.0 to register 0x10 and 0.0 to 0x00, so emissivity and correction
        // are the second group of four for those registers.
        assertEquals(floatCommands(0x10, 0.95f), sentTo(0x10).subList(4, 8));
        assertEquals(floatCommands(0x00, 1.5f), sentTo(0x00).subList(4, 8));
    }

    @Test
    public void rangeSpotAndDeviceCorrectionSendTheirCommands() {
        handler.start(device);
        idle(100);
        handler.HighTempRange(true);
        idle(20);
        assertEquals(400, handler.getCameraHandler().getTempRange());
        // Turning the high range on is expected to end with 0x8021 followed by 0x8000, and to
        // report a range of 400.
        assertEquals(Arrays.asList(0x8021, 0x8000), sent().subList(sent().size() - 2, sent().size()));
        handler.setSpot(0, 100, 50);
        handler.setSpot(1, 3, 4);
        handler.setSpot(2, 5, 6);
        // Spot 0 at (100, 50) gives 0xF064 and 0xF232, with the coordinate in the low byte; spot 1
        // gives 0xF403 and 0xF604. The last four values hold only these, so index 2 is expected to
        // send nothing.
        assertEquals(Arrays.asList(0xF064, 0xF232, 0xF403, 0xF604), sent().subList(sent().size() - 4, sent().size()));
        handler.setDeviceTempCorrection(20f);
        // The value 20 is expected to be held at 12.7 and sent as 0x7F, that is 127 tenths, in the
        // low byte.
        assertEquals(12.7f, handler.getDeviceTempCorrection(), 0f);
        assertEquals(0x957F, handler.getCameraHandler().getValue(0x0200));
        handler.setDeviceTempCorrection(-2.35f);
        // -2.35 is expected as -23 tenths, the two's-complement byte 0xE9.
        assertEquals(0x95E9, handler.getCameraHandler().getValue(0x0200));
    }

    @Test
    public void autoRefreshRepeatsUntilLocked() {
        handler.start(device);
        idle(100);
        events.clear();
        handler.setAutoRefreshTime(10000);
        idle(25000);
        // With a 10 s interval, 25 s of looper time yields two refreshes.
        assertEquals(Arrays.asList("refresh", "refresh"), events);
        handler.setLookRefresh(true);
        handler.Refresh();
        idle(25000);
        // While locked, neither the manual Refresh nor the timer adds an event.
        assertEquals(2, events.size());
        handler.setLookRefresh(false);
        handler.setAutoRefreshTime(5000);
        idle(25000);
        assertEquals("an interval under 10 s turns auto refresh off after the one posted", 3, events.size());
    }

    @Test
    public void stopEndsThePreviewAndCloseTheCamera() {
        handler.start(device);
        // stop ends the preview but leaves the camera open; only Close closes it.
        handler.stop();
        assertFalse(handler.isPreviewing());
        assertTrue(handler.isOpened());
        assertTrue(events.contains("stop preview"));
        handler.Close();
        assertFalse(handler.isOpened());
        assertTrue(events.contains("close"));
        assertEquals(0, handler.setOutputType(XthermAPI.OUTPUT_TYPE_GRAY));
    }
}
