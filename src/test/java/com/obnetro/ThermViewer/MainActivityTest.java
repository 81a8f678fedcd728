/*
 * End-to-end Robolectric tests of MainActivity against stub cameras and a stub viewer service set
 * up through SdkFixture. Each test attaches a device, starts the activity, then polls with
 * SdkFixture.waitFor until a start-up layout such as ontrial_lay or retry_lay shows. It then
 * checks texts, saved files and the player's bitmap. waitForLayout also records in seen each
 * download progress text it passes, so a test can check whether the download step happened.
 */
package com.obnetro.ThermViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.Cameras;
import stubs.ViewerService;
import syrelio.sdk.SdkFixture;
import syrelio.sdk.SyreLioAPI;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the distinct download texts seen while polling; the same text seen on repeated polls
     * is stored once.
     */
    private final Set<String> seen = new CopyOnWriteArraySet<String>();
    private ViewerService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh phone state and its own service, which tearDown stops.
        SdkFixture.freshPhone();
        service = SdkFixture.service();
    }

    @After
    public void tearDown() {
        // Only an activity not yet destroyed is paused, stopped and destroyed, so a test that
        // already ended it is not torn down twice.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        service.stop();
    }

    private void start() {
        // setup() drives the activity through create and resume, so onCreate's connect happens
        // here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the app until the layout shows, noting the layouts it passes through. */
    private void waitForLayout(int id) throws InterruptedException {
        SdkFixture.waitFor(() -> {
            // The download text is read each time the download layout is visible during polling.
            if (visible(R.id.donwload_lay)) seen.add("download " + text(R.id.textView_rec));
            return visible(id);
        });
    }

    private void setNetwork(NetworkInfo network) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);
    }

    private boolean framesOnThePlayer() {
        // The player counts as showing frames once its TextureView returns a bitmap.
        return ((TextureView) activity.findViewById(R.id.player)).getBitmap() != null;
    }

    @Test
    public void startsWithTheSerialAndTheDownloadThenTheTrialWhoseButtonStartsThePicture() throws Exception {
        SdkFixture.attachSyreLio();
        start();
        assertTrue(visible(R.id.default_lay));
        waitForLayout(R.id.ontrial_lay);
        assertEquals("SyreLio #: 123456789", text(R.id.wellcom_serial));
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("download Downloading the camera data (")));
        // The download saved the camera data as 1.bin in the fixture's camera directory.
        assertTrue(new File(SdkFixture.CAMERA_DIR, "1.bin").exists());
        // The trial text fills [C] with 0 and [T] with 5 followed by the minute word.
        assertEquals(activity.getString(R.string.welcome_download_text_chkregisterkey_err).replace("[C]", "0")
                .replace("[T]", "5" + activity.getString(R.string.welcome_download_text_chkregisterkey_minute)), text(R.id.textViewontrial));

        activity.findViewById(R.id.ontrial_trial_button).performClick();
        SdkFixture.waitFor(this::framesOnThePlayer);
        // After the trial button, frames reach the player and onNext has hidden the start-up
        // layouts.
        assertTrue(!visible(R.id.ontrial_lay) && !visible(R.id.default_lay));
    }

    @Test
    public void withNoNetworkTheRetryLayoutShowsAndRetryTriesAgain() throws Exception {
        SdkFixture.attachSyreLio();
        NetworkInfo network = ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network makes Welcome show the retry layout with the no-internet text; the
        // network is restored before Retry so the flow can reach the trial.
        setNetwork(null);
        start();
        waitForLayout(R.id.retry_lay);
        assertEquals(activity.getString(R.string.welcome_retry_text_no_internet), text(R.id.textViewRetry));
        setNetwork(network);
        activity.findViewById(R.id.retry_button).performClick();
        waitForLayout(R.id.ontrial_lay);
        assertTrue(SyreLioAPI.CheckDeviceData(0));
    }

    @Test
    public void theCloseButtonFinishes() throws Exception {
        SdkFixture.attachSyreLio();
        setNetwork(null);
        start();
        waitForLayout(R.id.retry_lay);
        // The close button ends in finish through Welcome's onExit.
        activity.findViewById(R.id.close_button).performClick();
        SdkFixture.waitFor(activity::isFinishing);
    }

    @Test
    public void buyingAsksFirstAndTheBillingLeavesTheLicenceUnpaid() throws Exception {
        SdkFixture.attachSyreLio();
        start();
        waitForLayout(R.id.ontrial_lay);
        // The exit button first asks through the in-app dialog; continuing runs a billing stub
        // that leaves the licence unpaid.
        activity.findViewById(R.id.ontrial_exit_button).performClick();
        SdkFixture.waitFor(() -> AlertDialogHelperTest.find(activity.findViewById(R.id.AlertDialog_div),
                activity.getString(R.string.dialog_buylicense_text1)) != null);
        ((View) AlertDialogHelperTest.find(activity.findViewById(R.id.AlertDialog_div),
                activity.getString(R.string.dialog_continuebuy)).getParent()).performClick();
        String unpaid = activity.getString(R.string.welcome_retry_text_buyok1);
        SdkFixture.waitFor(() -> visible(R.id.ontrial_lay) && unpaid.equals(text(R.id.textViewontrial)));
        // The unpaid state shows the get-licence button in place of the exit button.
        assertTrue(visible(R.id.ontrial_getlicense_button) && !visible(R.id.ontrial_exit_button));

        activity.findViewById(R.id.ontrial_getlicense_button).performClick();
        // Asking for the licence key then fails with the get-key error text.
        String refused = activity.getString(R.string.welcome_retry_text_getkeyerr);
        SdkFixture.waitFor(() -> visible(R.id.ontrial_lay) && refused.equals(text(R.id.textViewontrial)));
    }

    @Test
    public void aCameraAttachedLaterConnectsDetachingItClosesItAndPluggedInAgainItShowsItsPicture() throws Exception {
        start();
        // Started with no camera: connect returned at once, so the serial field stays empty.
        assertEquals("", text(R.id.wellcom_serial));
        // The private API field is read so the test can watch the connection state after a detach.
        SyreLioAPI api = ReflectionHelpers.getField(activity, "mSyreLioAPI");
        TextureView player = activity.findViewById(R.id.player);
        // Two rounds show that after a detach closes the camera, a new attach connects and streams
        // again.
        for (int plugged = 0; plugged < 2; plugged++) {
            UsbDevice device = SdkFixture.attachSyreLio();
            activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
            SdkFixture.waitFor(() -> visible(R.id.ontrial_lay));
            assertEquals("SyreLio #: 123456789", text(R.id.wellcom_serial));
            Bitmap shown = player.getBitmap();
            activity.findViewById(R.id.ontrial_trial_button).performClick();
            // The bitmap changes once trial frames are drawn.
            SdkFixture.waitFor(() -> player.getBitmap() != shown);

            // The stub device is removed before the detach broadcast; IsValidSerial turning false
            // shows that close ran.
            Cameras.detach(RuntimeEnvironment.getApplication(), device);
            activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
            SdkFixture.waitFor(() -> !api.IsValidSerial());
        }
    }

    @Test
    public void aCameraWithoutPermissionConnectsOnceTheUserGrantsIt() throws Exception {
        Cameras.makeSyreLioFrame(new File("target/frame.raw"), SdkFixture.SERIAL);
        // The camera is attached without permission, so connect only requests it.
        UsbDevice device = Cameras.attachWithoutPermission(RuntimeEnvironment.getApplication(),
                Cameras.SYRELIO_VID, Cameras.SYRELIO_PID, "", "SyreLio");
        start();
        // Waiting and idling the main looper gives a wrongful connect time to show a serial.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(R.id.wellcom_serial));
        // Once permission is granted, OnPermission connects and the trial layout appears.
        Cameras.grant(RuntimeEnvironment.getApplication(), device);
        waitForLayout(R.id.ontrial_lay);
        assertEquals("SyreLio #: 123456789", text(R.id.wellcom_serial));
    }

    @Test
    public void anXthermT3GoesStraightToTheLicenceAndItsTrialShowsItsPicture() throws Exception {
        File frame = new File("target/uvc-frame.raw");
        // A frame of 384 × 288 two-byte values, the size onFrame reads, is handed to the stub UVC
        // camera through a system property.
        Files.write(frame.toPath(), new byte[384 * 288 * 2]);
        System.setProperty("stubs.uvc.frame", frame.getPath());
        Cameras.attach(RuntimeEnvironment.getApplication(), Cameras.XTHERM_T3_VID, Cameras.XTHERM_T3_PID, "T3A0123456", "Xtherm T3");
        start();
        waitForLayout(R.id.ontrial_lay);
        assertEquals("Xtherm T3 #: 123456", text(R.id.wellcom_serial));
        // No download layout appeared, because the Xtherm path skips the camera data download.
        assertTrue(seen.isEmpty());
        activity.findViewById(R.id.ontrial_trial_button).performClick();
        SdkFixture.waitFor(this::framesOnThePlayer);
    }
}
