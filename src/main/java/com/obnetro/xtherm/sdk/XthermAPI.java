/*
 * Wraps a UVC thermal camera handler behind one process-wide instance. Each initCamera builds a
 * UVCCameraHandler, and addlist wraps it in an inner handler, linking the view's surface events
 * and the camera's lifecycle events to it. When preview starts on a device whose vendor and
 * product IDs match the listed ones, the wrapper starts temperature measurement and queues the
 * output type, emissivity, correction and a refresh on short delays. Settings reach the device as
 * int messages written with setValue at index 0x0200; the parameter setters place a command code
 * above one data byte, and split float and int values into four bytes sent under four consecutive
 * codes.
 */
package com.obnetro.xtherm.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.ITemperatureCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.AbstractUVCCameraHandler;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.CameraViewInterface;

/**
 *  1.create object by " XthermAPI.getInstance(context)  "
 *  2.call "initCamera()...." method   () return handler
 *  3.call "handler.start()"
 */

public class XthermAPI {
    /**
     * onStartPreview compares the opened device against these two IDs to decide whether to run the
     * temperature setup sequence.
     */
    public static final int IRCAMERA_XTHERM_T3_VID = 0x1514;
    public static final int IRCAMERA_XTHERM_T3_PID = 0x0001;
    public static final int OUTPUT_TYPE_GRAY = 0x0000;
    public static final int OUTPUT_TYPE_THERM_RAW = 0x0001;
    public static final int OUTPUT_TYPE_YUV = 0x0000;
    private static final String TAG = "XthermAPI";
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 512;
    private static final int PREVIEW_MODE = 0;
    private static final float[] BANDWIDTH_FACTORS = {0.5f, 0.5f, 0.5f};
    private static final boolean USE_SURFACE_ENCODER = false;
    private static XthermAPI mXthermAPI = null;
    private final Context mContext;
    private USBMonitor mUSBMonitor;
    private boolean isXTHERM = false;
    /**
     * Only the frame-only initCamera overloads read this, passing 1 minus it (0.5 with the current
     * constants); the temperature overloads pass BANDWIDTH_FACTORS[0], also 0.5.
     */
    private float IRBandwidthFactor = BANDWIDTH_FACTORS[0];

    private XthermAPI(Context context) {
        mContext = context;
        // Built with no device listener; it serves only to open the device in handler.start.
        mUSBMonitor = new USBMonitor(mContext, null);
    }

    /**
     * get XthermAPI
     */
    public static XthermAPI getInstance(Context context) {
        // Double-checked lazy creation: the context from the first call is kept in the static
        // instance, and contexts passed in later calls are ignored.
        if (mXthermAPI == null) {
            synchronized (XthermAPI.class) {
                if (mXthermAPI == null) {
                    mXthermAPI = new XthermAPI(context);
                }
            }
        }
        return mXthermAPI;
    }

    /**
     * return handler
     */
    public handler initCamera(CameraViewInterface uvcCameraInterface, int Width, int Height) {
        // The stored context is cast to Activity, so the first getInstance call must pass an
        // Activity or this cast throws ClassCastException.
        UVCCameraHandler cameraHandler = UVCCameraHandler.createHandler((Activity) mContext, uvcCameraInterface, Width, Height,
                1 - IRBandwidthFactor);
        return addlist(uvcCameraInterface, Width, Height, cameraHandler);
    }

    /**
     * set On-line data callback return handler
     */
    public handler initCamera(CameraViewInterface uvcCameraInterface, int Width, int Height, IFrameCallback frameCallback) {
        UVCCameraHandler cameraHandler = UVCCameraHandler.createHandler((Activity) mContext, uvcCameraInterface, Width, Height,
                1 - IRBandwidthFactor, frameCallback);
        return addlist(uvcCameraInterface, Width, Height, cameraHandler);
    }

    /**
     * set On-line temperature callback return handler
     */
    public handler initCamera(CameraViewInterface uvcCameraInterface, int Width, int Height, ITemperatureCallback temperatureCallback) {
        UVCCameraHandler cameraHandler = UVCCameraHandler.createHandler((Activity) mContext, uvcCameraInterface, Width, Height,
                BANDWIDTH_FACTORS[0], temperatureCallback);
        return addlist(uvcCameraInterface, Width, Height, cameraHandler);
    }


    /**
     * set On-line data and temperature callback
     */
    public handler initCamera(CameraViewInterface uvcCameraInterface, int Width, int Height,
                                                  IFrameCallback frameCallback, ITemperatureCallback temperatureCallback) {
        UVCCameraHandler cameraHandler = UVCCameraHandler.createHandler((Activity) mContext, uvcCameraInterface, Width, Height,
                BANDWIDTH_FACTORS[0], frameCallback, temperatureCallback);
        return addlist(uvcCameraInterface, Width, Height, cameraHandler);
    }

    private handler addlist(final CameraViewInterface uvcCameraInterface, int Width, int Height, final UVCCameraHandler cameraHandler) {
        final handler xthermHandler = new handler(uvcCameraInterface, cameraHandler);
        if (uvcCameraInterface != null) {
            uvcCameraInterface.setCallback(new CameraViewInterface.Callback() {
                @Override
                public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
                }

                @Override
                public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {
                }

                @Override
                public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
                    // The surface is stored first so getSurface can return it; preview starts here
                    // only if the camera opened before the view's surface existed.
                    xthermHandler.surface = surface;
                    if (xthermHandler.isOpened())
                        cameraHandler.startPreview(surface);
                }
            });
        }
        cameraHandler.addCallback(new AbstractUVCCameraHandler.CameraCallback() {
            @Override
            public void onOpen() {
                // Width and height come from the camera handler after it opens; with a null
                // handler they read 0.
                int w = xthermHandler.getWidth();
                int h = xthermHandler.getHeight();
                if (xthermHandler.getCallback() != null) {
                    xthermHandler.getCallback().onOpen(w, h);
                }

                // Preview draws into a new Surface over the view's texture; if the texture does
                // not exist yet, onSurfaceCreated starts preview later. With no view at all,
                // preview is started with a null surface.
                if (uvcCameraInterface != null) {
                    final SurfaceTexture st = uvcCameraInterface.getSurfaceTexture();
                    if (st != null) {
                        final Surface frameSurface = new Surface(st);
                        cameraHandler.startPreview(frameSurface);
                    }
                } else {
                    cameraHandler.startPreview(null);
                }
            }

            @Override
            public void onClose() {
                if (xthermHandler.getCallback() != null)
                    xthermHandler.getCallback().onClose();
            }

            @Override
            public void onStartPreview() {
                if (xthermHandler.getCallback() != null) {
                    xthermHandler.getCallback().onStartPreview();
                }

                // Reads the device stored by start(UsbDevice) or setUsbDevice, so one of them must
                // have run before preview starts.
                int VendorId = xthermHandler.getUsbDevice().getVendorId();
                int ProductID = xthermHandler.getUsbDevice().getProductId();
                if (VendorId == IRCAMERA_XTHERM_T3_VID
                        && ProductID == IRCAMERA_XTHERM_T3_PID
                ) {
                    xthermHandler.startTemperaturing();
                    isXTHERM = true;
                    // Delayed starts at 10 and is raised before each of the first three posts, so
                    // the runnables are due at 20, 30, 40 and 40 ms. The correction and the
                    // refresh share 40 ms and run in the order they were posted, giving output
                    // type, emissivity, correction, then refresh.
                    Handler h = new Handler();
                    int Delayed = 10;
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Applies the stored outputType, which is OUTPUT_TYPE_THERM_RAW unless
                            // setOutputType changed it, to the camera that just started.
                            xthermHandler.setOutputType(xthermHandler.outputType);
                        }
                    }, Delayed += 10);
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //设置辐射率
                            xthermHandler.setEmissivity(1.0f);
                        }
                    }, Delayed += 10);
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //设置辐射点校正值
                            xthermHandler.setCorrection(0.0f);
                        }
                    }, Delayed += 10);

                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //刷新
                            xthermHandler.Refresh();
                        }
                    }, Delayed);
                } else {
                    isXTHERM = false;
                }

            }

            @Override
            public void onStopPreview() {
                if (xthermHandler.getCallback() != null)
                    xthermHandler.getCallback().onStopPreview();
            }

            @Override
            public void onStartRecording() {

            }

            @Override
            public void onStopRecording() {

            }

            @Override
            public void onError(Exception e) {

            }
        });

        return xthermHandler;
    }

    /**
     * UVCCamera
     */
    public class handler {
        /**
         * Close sets this to null; after that, each method that checks it does nothing or returns
         * 0, false or an empty string.
         */
        private UVCCameraHandler cameraHandler;
        /**
         * Set by the first start(UsbDevice) or setUsbDevice call; later calls do not replace it.
         */
        private UsbDevice usbDevice;

        /**
         * Set when the view's surface is created; null until then and whenever there is no view.
         */
        private Surface surface;
        private Callback callback;
        private CameraViewInterface uvcCameraInterface;
        private sendCommand mSendCommand;
        private Handler AutoRefreshHandler;
        /**
         * Auto-refresh period in ms; 0 turns off rescheduling, and setAutoRefreshTime stores
         * either 0 or a value of at least 10000.
         */
        private long setAutoRefreshTime = 0;
        private int outputType = OUTPUT_TYPE_THERM_RAW;
        /**
         * While true, Refresh does nothing and setLookRefresh cancels the queued auto-refresh.
         */
        private boolean lookRefresh = false;
        /**
         * The last value passed to setDeviceTempCorrection, after clamping to the range -12.7 to
         * 12.7.
         */
        private float deviceTempCorrection = 0f;

        public handler(final CameraViewInterface uvcCameraInterface, final UVCCameraHandler cameraHandler) {
            this.cameraHandler = cameraHandler;
            this.uvcCameraInterface = uvcCameraInterface;
            // A no-argument Handler binds to the looper of the thread building this wrapper, so
            // initCamera must run on a looper thread, and AutoRefresh runs on that thread.
            AutoRefreshHandler = new Handler();
            mSendCommand = new sendCommand();
        }

        public void setCallback(final Callback cb) {
            callback = cb;
        }

        public Callback getCallback() {
            return callback;
        }

        public UVCCameraHandler getCameraHandler() {
            return cameraHandler;
        }

        public CameraViewInterface uvcCameraInterface() {
            return uvcCameraInterface;
        }

        /**
         * Opens again the device already stored; does nothing when none is set.
         */
        public void start() {
            if (usbDevice != null)
                cameraHandler.open(mUSBMonitor.openDevice(usbDevice));
        }

        public void start(UsbDevice usbDevice) {
            // Only the first device is kept: once one is stored, the argument is ignored and the
            // stored device is opened instead.
            if (this.usbDevice == null) {
                this.usbDevice = usbDevice;
                cameraHandler.open(mUSBMonitor.openDevice(this.usbDevice));
            } else {
                start();
            }
        }

        public void stop() {
            // Only preview is stopped here; Close is what releases the camera handler.
            if (cameraHandler != null)
                cameraHandler.stopPreview();
        }

        public void setUsbDevice(UsbDevice usbDevice) {
            if (this.usbDevice == null)
                this.usbDevice = usbDevice;
        }

        public UsbDevice getUsbDevice() {
            return usbDevice;
        }

        public Surface getSurface() {
            return surface;
        }

        /**
         * 数据回调
         *
         * @param callback
         * @return
         */
        public int setFrameCallback(IFrameCallback callback) {
            // Returns 1 when the callback was passed to the camera handler and 0 after Close.
            int r = 0;
            if (cameraHandler != null) {
                cameraHandler.setFrameCallback(callback);
                r = 1;
            }
            return r;
        }

        /**
         * 温度回调
         *
         * @param callback
         * @return
         */
        public int setTemperatureCallback(ITemperatureCallback callback) {
            int r = 0;
            if (cameraHandler != null) {
                cameraHandler.setTemperatureCallback(callback);
                r = 1;
            }
            return r;
        }

        /**
         * 数据模式设置
         *
         * @param type
         * @return
         */
        public int setOutputType(int type) {
            int r = 0;
            if (cameraHandler != null) {
                outputType = type;
                // outputType is stored first, and any type other than OUTPUT_TYPE_THERM_RAW
                // selects the second mode value.
                setValue(0x0200, type == OUTPUT_TYPE_THERM_RAW ? 0x8004 : 0X8005);
                r = 1;
            }
            return r;
        }

        public int getOutputType() {
            return outputType;
        }

        public boolean isOpened() {
            return cameraHandler != null ? cameraHandler.isOpened() : false;
        }

        public boolean isPreviewing() {
            return cameraHandler != null ? cameraHandler.isPreviewing() : false;
        }

        public boolean isTemperaturing() {
            return cameraHandler != null ? cameraHandler.isTemperaturing() : false;
        }

        public int getWidth() {
            return cameraHandler != null ? cameraHandler.getWidth() : 0;
        }

        public int getHeight() {
            return cameraHandler != null ? cameraHandler.getHeight() : 0;
        }

        /**
         * true cancels a queued auto-refresh; false queues one only when a period of at least
         * 10000 ms is set.
         */
        public void setLookRefresh(boolean refresh) {
            if (cameraHandler != null) {
                lookRefresh = refresh;
                if (lookRefresh)
                    AutoRefreshHandler.removeCallbacks(AutoRefresh);
                else if (setAutoRefreshTime >= 10000) {
                    AutoRefreshHandler.postDelayed(AutoRefresh, setAutoRefreshTime);
                }
            }
        }

        /**
         * Skipped while refresh is locked or after Close. Otherwise it calls onRefresh, restarts
         * the timer so the next auto-refresh is a full period away, and then writes the refresh
         * command. Example: with a 15000 ms period, a manual call 5 s into the period moves the
         * next auto-refresh to 15 s after this call.
         */
        public void Refresh() {
            if (!lookRefresh && cameraHandler != null) {
                if (callback != null) {
                    callback.onRefresh();
                }
                if (setAutoRefreshTime >= 10000) {
                    AutoRefreshHandler.removeCallbacks(AutoRefresh);
                    AutoRefreshHandler.postDelayed(AutoRefresh, setAutoRefreshTime);
                }
                whenShutRefresh();
            }
        }

        /**
         * A period under 10000 ms stores 0, so Refresh stops reposting, though an auto-refresh
         * already queued still fires once. Example: 5000 stores 0, while 30000 gives a refresh
         * every 30 s unless refresh is locked.
         */
        public void setAutoRefreshTime(long autoRefreshTime) {
            if (autoRefreshTime >= 10000) {
                setAutoRefreshTime = autoRefreshTime;
                if (!lookRefresh) {
                    AutoRefreshHandler.removeCallbacks(AutoRefresh);
                    AutoRefreshHandler.postDelayed(AutoRefresh, setAutoRefreshTime);
                }
            } else
                setAutoRefreshTime = 0;
        }

        /**
         * 设置温度范围
         *
         * @param high true high temp range
         */
        public void HighTempRange(final boolean high) {
            // The range is set on the camera handler at once, 400 for high and 120 otherwise.
            // After 10 ms the matching mode value is written, a refresh runs, and one auto-refresh
            // is queued 2500 ms out, replacing any periodic one that Refresh just posted; when
            // that refresh runs, it restarts the periodic timer if a period is set.
            if (cameraHandler != null) {
                cameraHandler.setTempRange(high ? 400 : 120);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        setValue(0x0200, high ? 0x8021 : 0X8020);
                        Refresh();
                        AutoRefreshHandler.removeCallbacks(AutoRefresh);
                        AutoRefreshHandler.postDelayed(AutoRefresh, 2500);
                    }
                }, 10);
            }
        }

        /**
         * Each run calls Refresh, which posts this runnable again while a period is set, so
         * refreshes repeat.
         */
        private Runnable AutoRefresh = new Runnable() {
            public void run() {
                Refresh();
            }
        };

        public void startTemperaturing() {
            if (cameraHandler != null)
                cameraHandler.startTemperaturing();
        }

        public void stopTemperaturing() {
            if (cameraHandler != null)
                cameraHandler.stopTemperaturing();
        }

        public String getDeviceSN() {
            return cameraHandler != null ? cameraHandler.getDeviceSN() : "";
        }

        public void Close() {
            if (cameraHandler != null) {
                cameraHandler.close();
                cameraHandler = null;
            }
        }

        /**
         * Spot 0 or 1 selects a pair of bases for x and y, and any other index sends nothing.
         * Example: i=1, x=20, y=30 writes 0xf414 and then 0xf61e.
         */
        public void setSpot(int i, int x, int y) {

            int messagex = 0, messagey = 0;
            switch (i) {
                case 0:
                    messagex = 0xf000 + x;
                    messagey = 0xf200 + y;
                    break;
                case 1:
                    messagex = 0xf400 + x;
                    messagey = 0xf600 + y;
                    break;
            }
            if (messagex != 0) {
                setValue(0x0200, messagex);
                setValue(0x0200, messagey);
            }

        }

        private int getValue(int index) {
            if (cameraHandler != null)
                return cameraHandler.getValue(index);
            else
                return 0;
        }

        private int setValue(int index, int value) {
            if (cameraHandler != null)
                return cameraHandler.setValue(index, value);
            else
                return 0;
        }

        private void whenShutRefresh() {
            if (cameraHandler != null) {
                setValue(0x0200, 0x8000);
            }
        }

        /**
         * 发送辐射率值
         *
         * @param value
         */
        public void setEmissivity(float value) {
            // Each float setter uses four consecutive codes from its base: correction 0x00,
            // reflection 0x04, ambient temperature 0x08, humidity 0x0C, emissivity 0x10, distance
            // 0x14, so the code ranges do not overlap. Emissivity, for one, goes out under 0x10 to
            // 0x13.
            mSendCommand.send(0x10, value);
        }

        /**
         * 发送辐射率点校正值
         *
         * @param value
         */
        public void setCorrection(float value) {
            mSendCommand.send(0x00, value);
        }


        /**
         * 设置外部环境的反射温度
         *
         * @param value
         */
        public void setReflection(float value) {
            mSendCommand.send(0x04, value);
        }

        /**
         * 发送环境温度
         *
         * @param value
         */
        public void setAmb_temp(float value) {
            mSendCommand.send(0x08, value);
        }

        /**
         * 发送湿度
         *
         * @param value
         */
        public void setHumidity(float value) {
            mSendCommand.send(0x0C, value);
        }

        /**
         * 设置目标到设备的距离
         *
         * @param value
         */
        public void setDistance(float value) {
            mSendCommand.send(0x14, value);
        }

        public float getDeviceTempCorrection() {
            return deviceTempCorrection;
        }

        public void setDeviceTempCorrection(float deviceTempCorrection) {
            // Clamping keeps the value times 10 within a signed byte. Example: 1.5 sends 15 as
            // 0x950F, -12.7 sends -127 as 0x9581, 20 is clamped and sends 127, and since the cast
            // truncates, 0.05 sends 0.
            if (deviceTempCorrection < -12.7f)
                deviceTempCorrection = -12.7f;
            else if (deviceTempCorrection > 12.7f)
                deviceTempCorrection = 12.7f;
            mSendCommand.sendByteCommand(0x95, (byte) (deviceTempCorrection * 10));
            this.deviceTempCorrection = deviceTempCorrection;
        }

        /**
         * 发送指令
         *
         * @param i
         * @param value
         */
        public void sendByteCommand(int i, byte value) {
            if (cameraHandler != null)
                mSendCommand.sendByteCommand(i, value);
        }

        /**
         * 浮点数转换byte，分四次发送命令到设备
         */
        public class sendCommand {
            /**
             * Queues four writes on a new Handler at 0, 10, 20 and 20 ms, because delayed grows
             * only before the second and third posts; the last two share a due time and run in the
             * order they were posted. Byte k goes under code i+k: for i=0x10, a first byte of 0x3F
             * becomes 0x103F.
             */
            private void sendFloatCommand(final int i, final byte value0, final byte value1, final byte value2, final byte value3) {
                int delayed = 0;
                Handler timerHandler = new Handler();

                timerHandler.postDelayed(new Runnable() {
                    public void run() {
                        // Masking with 0xff stops a negative byte from sign-extending over the
                        // code bits: byte -1 adds 0xFF, not -1.
                        int message = i << 8 | (value0 & 0xff);
                        setValue(0x0200, message);
                    }
                }, delayed);

                timerHandler.postDelayed(new Runnable() {
                    public void run() {
                        int message = ((i + 1) << 8) | (value1 & 0xff);
                        setValue(0x0200, message);
                    }
                }, delayed += 10);

                timerHandler.postDelayed(new Runnable() {
                    public void run() {
                        int message = ((i + 2) << 8) | (value2 & 0xff);
                        setValue(0x0200, message);
                    }
                }, delayed += 10);

                timerHandler.postDelayed(new Runnable() {
                    public void run() {
                        int message = ((i + 3) << 8) | (value3 & 0xff);
                        setValue(0x0200, message);
                    }
                }, delayed);
            }

            public void send(final int i, final float value) {

                // ByteUtil fills the four-byte array from offset 0, and the bytes are sent in
                // array order under codes i to i+3.
                byte[] iputEm = new byte[4];
                ByteUtil.putFloat(iputEm, value, 0);
                sendFloatCommand(i, iputEm[0], iputEm[1], iputEm[2], iputEm[3]);
            }

            /**
             * Integer form of send, using the same four-code layout and timing.
             */
            public void send(final int i, final int value) {

                byte[] iputEm = new byte[4];
                ByteUtil.putInt(iputEm, value, 0);
                sendFloatCommand(i, iputEm[0], iputEm[1], iputEm[2], iputEm[3]);
            }

            public void sendByteCommand(final int i, final byte value1) {
                // Writes one message at once on the calling thread, unlike the delayed four-part
                // sequence.
                int message = ((i) << 8) | (value1 & 0xff);
                setValue(0x0200, message);
            }
        }
    }

    /**
     * 回调
     */
    public interface Callback {
        /**
         * onOpen gets the width and height read from the camera handler after it opens; onRefresh
         * runs inside Refresh, before the refresh command is written.
         */
        void onOpen(int w, int h);

        void onClose();

        void onStartPreview();

        void onStopPreview();

        void onRefresh();

        void onError(final boolean isTemperaturing, final int status);
    }

}
