/*
 * Runs the viewer screen. On creation it builds the renderer, the dialog host, the camera API and
 * the USB helper, then looks for a SyreLio camera and falls back to an Xtherm T3. The connect runs
 * on a worker thread; when it succeeds, the device name, serial and version go to a Welcome screen
 * on the UI thread. When Welcome calls onNext, the start-up layouts are hidden and either SyreLio
 * video or an Xtherm handler is started. Frames from either camera come back through callbacks,
 * become bitmaps and are drawn on the TextureView, while USB attach, permission and detach events
 * re-run connect or close.
 */
package com.obnetro.ThermViewer;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.obnetro.xtherm.sdk.XthermAPI;
import com.serenegiant.usb.IFrameCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import syrelio.sdk.MeasurementData;
import syrelio.sdk.SyreLioAPI;
import syrelio.sdk.SyreLioAPI_Callback;

/**
 * Connects the attached camera, runs the start-up screen (Welcome) and then shows the live
 * picture on the player view.
 */
public class MainActivity extends Activity implements SyreLioAPI_Callback, Welcome.OnCallback,
        MyUsbDeviceHelper.Callback, IFrameCallback {
    private static final String TAG = "MainActivity";
    /**
     * Frame size asked of the Xtherm handler and assumed by onFrame when it unpacks raw pixels:
     * 384 × 288 = 110592 values, or 221184 bytes.
     */
    private static final int XTHERM_WIDTH = 384;
    private static final int XTHERM_HEIGHT = 288;

    private SyreLioAPI mSyreLioAPI;
    private MyUsbDeviceHelper mUsbDeviceHelper;
    private AlertDialogHelper mAlertDialogHelper;
    private PictureRenderer mPictureRenderer;
    private TextureView mPlayer;
    /**
     * Set only in onNext for an Xtherm camera; close releases it and sets it back to null.
     */
    private XthermAPI.handler mXthermHandler;
    /**
     * Written by the connect worker thread after a successful connect, and read on the UI thread
     * in onNext to choose which video path to start.
     */
    private boolean mIsXtherm = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mPlayer = (TextureView) findViewById(R.id.player);
        mPictureRenderer = new PictureRenderer(true, true, false, 2, mPlayer);
        mAlertDialogHelper = new AlertDialogHelper(this, (RelativeLayout) findViewById(R.id.AlertDialog_div));
        mSyreLioAPI = new SyreLioAPI(this);
        // The activity is both the context and the callback, so USB events come back to
        // OnAttached, OnDetached and OnPermission.
        mUsbDeviceHelper = new MyUsbDeviceHelper(this, (UsbManager) getSystemService(USB_SERVICE), this);
        // Runs once at creation; with no camera attached it returns at once, and a later attach
        // event calls it again.
        connect();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before close so no further USB event reaches this activity while it is torn
        // down.
        unregisterReceiver(MyUsbDeviceHelper.usBroadcastReceiver);
        close();
        super.onDestroy();
    }

    /**
     * Connects a SyreLio or Xtherm T3 camera off the UI thread, then starts the Welcome screen. A
     * camera without permission is asked for it first; OnPermission connects it once granted.
     */
    private void connect() {
        // A SyreLio is preferred; the Xtherm T3 is looked up only when no SyreLio is found, and
        // xtherm records which one was found. With neither attached, connect does nothing.
        UsbDevice device = mUsbDeviceHelper.GetUsbDevice(MyUsbDeviceHelper.DeviceInfo.IRCAMERA_SYRELIO);
        final boolean xtherm = device == null;
        if (xtherm && (device = mUsbDeviceHelper.GetUsbDevice(MyUsbDeviceHelper.DeviceInfo.IRCAMERA_XTHERM_T3)) == null) {
            return;
        }
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        // Without permission nothing connects now; the grant arrives through the helper's
        // permissionIntent, and OnPermission calls connect again.
        if (!manager.hasPermission(device)) {
            manager.requestPermission(device, mUsbDeviceHelper.permissionIntent);
            return;
        }
        // The SDK connect runs off the UI thread, and the UI is touched again only through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = mSyreLioAPI.ConnectToDevice();
                // A nonzero status is a failed connect: it is logged and no Welcome screen
                // appears.
                if (status != 0) {
                    Log.e(TAG, "ConnectToDevice: " + status);
                    return;
                }
                try {
                    // AfterConnect runs only for a SyreLio; an exception there also stops before
                    // Welcome.
                    if (!xtherm) {
                        mSyreLioAPI.AfterConnect();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "AfterConnect", e);
                    return;
                }
                // Recorded only after a successful connect, so onNext starts the path that matches
                // the camera that actually connected.
                mIsXtherm = xtherm;
                final String serial = xtherm ? mSyreLioAPI.GetDeviceSerialNumber() : String.valueOf(mSyreLioAPI.GetSerialNumber());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Welcome gets this activity as its callback and later calls onNext,
                        // onExit or onShowMsg on it.
                        new Welcome(MainActivity.this, mSyreLioAPI.GetDeviceName(), serial,
                                String.valueOf(mSyreLioAPI.getVersionData()), MainActivity.this);
                    }
                });
            }
        }).start();
    }

    private void close() {
        try {
            // Any exception from StopVideo is only logged, so Close and the Xtherm release below
            // still run.
            mSyreLioAPI.StopVideo();
        } catch (Exception e) {
            Log.w(TAG, "StopVideo: " + e.getMessage());
        }
        mSyreLioAPI.Close();
        // Null when no Xtherm stream was started; clearing it makes a repeated close, such as a
        // detach followed by destroy, skip the release.
        if (mXthermHandler != null) {
            mXthermHandler.Close();
            mXthermHandler = null;
        }
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onNext() {
        // Welcome may call this from another thread, so the view work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides every start-up layout Welcome may have shown, which uncovers the player.
                for (int id : new int[]{R.id.default_lay, R.id.retry_lay, R.id.donwload_lay, R.id.ontrial_lay}) {
                    findViewById(id).setVisibility(View.GONE);
                }
                if (mIsXtherm) {
                    // A handler is created on each start, with the fixed frame size and this
                    // activity as frame callback, so frames arrive in onFrame; the device is
                    // looked up again at start time.
                    mXthermHandler = XthermAPI.getInstance(MainActivity.this).initCamera(null, XTHERM_WIDTH, XTHERM_HEIGHT, MainActivity.this);
                    mXthermHandler.start(mUsbDeviceHelper.GetUsbDevice(MyUsbDeviceHelper.DeviceInfo.IRCAMERA_XTHERM_T3));
                    return;
                }
                try {
                    mSyreLioAPI.StartVideo();
                } catch (Exception e) {
                    Log.e(TAG, "StartVideo", e);
                }
            }
        });
    }

    @Override
    public void onShowMsg(final String title, final String Msg,
                          final DialogInterface.OnClickListener btnListener,
                          final DialogInterface.OnClickListener btnListener1,
                          final String enter_text, final String cancel_text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Adapts the caller's DialogInterface listeners to the helper's own listener type:
                // the dialog argument passes as null, only which is forwarded, and a null listener
                // is simply skipped.
                mAlertDialogHelper.Builder().setTitle(title).setMessage(Msg)
                        .setPositiveButton(enter_text, new AlertDialogHelper.OnClickListener() {
                            public void onClick(AlertDialogHelper.Builder dialog, int which) {
                                if (btnListener != null) btnListener.onClick(null, which);
                            }
                        })
                        .setNegativeButton(cancel_text, new AlertDialogHelper.OnClickListener() {
                            public void onClick(AlertDialogHelper.Builder dialog, int which) {
                                if (btnListener1 != null) btnListener1.onClick(null, which);
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void OnPermission(UsbDevice device, boolean has) {
        // A refused permission is ignored; only a grant retries the connect.
        if (has) connect();
    }

    @Override
    public void OnAttached(UsbDevice device) {
        // Any attached device triggers connect, which looks for a SyreLio or Xtherm T3 and returns
        // when neither is present.
        connect();
    }

    @Override
    public void OnDetached(UsbDevice device) {
        close();
    }

    @Override
    public void OnFrameGetSyreLioBMP(Bitmap bmp, int[] minMaxHistThresholdValues, Bitmap[] allBitmap) {
        // Only the processed bitmap is drawn; the threshold values and the extra bitmaps are not
        // used.
        draw(bmp);
    }

    @Override
    public void OnFrameGetSyreLioTemperatures(int[] after_nuc, int width, int height, MeasurementData measurement) {
        // The measurement is ignored; the picture is rebuilt from the raw temperatures with their
        // own minimum and maximum.
        drawTemperatures(after_nuc, width, height);
    }

    /** An Xtherm T3 frame in raw temperature mode: one little-endian 16-bit value a pixel. */
    @Override
    public void onFrame(ByteBuffer frame) {
        // The byte order must be set before the getShort calls; the reads use absolute indexes, so
        // the buffer's position does not matter.
        frame.order(ByteOrder.LITTLE_ENDIAN);
        int[] temps = new int[XTHERM_WIDTH * XTHERM_HEIGHT];
        // Stops at the shorter of the expected pixel count and the bytes received, so a short
        // frame leaves the remaining temperatures at 0 instead of reading past the limit.
        for (int i = 0; i < temps.length && 2 * i + 1 < frame.limit(); i++) {
            // Masking with 0xFFFF reads the value as unsigned: the bytes 0x10, 0x80 give 0x8010 =
            // 32784, not a negative short.
            temps[i] = frame.getShort(2 * i) & 0xFFFF;
        }
        drawTemperatures(temps, XTHERM_WIDTH, XTHERM_HEIGHT);
    }

    private void drawTemperatures(int[] temps, int width, int height) {
        // The frame's own minimum and maximum set the range that GradientFilter spreads across its
        // output.
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int i = 0; i < width * height; i++) {
            min = Math.min(min, temps[i]);
            max = Math.max(max, temps[i]);
        }
        // filter2 returns one ARGB pixel per temperature, and a new bitmap is built from them for
        // each frame.
        draw(Bitmap.createBitmap(GradientFilter.filter2(this, temps, width, height, min, max), width, height, Bitmap.Config.ARGB_8888));
    }

    private void draw(Bitmap bitmap) {
        // Passes the bitmap's size and the player's current size, read on each frame so the
        // picture follows any resize.
        mPictureRenderer.onDraw(0, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, mPlayer.getWidth(), mPlayer.getHeight());
    }
}
