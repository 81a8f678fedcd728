/*
 * Runs a device's startup screen: it shows the device label, makes sure device data is present
 * (downloading it when needed), then checks the registration key and either hands control to the
 * host or stops on a trial, licence or retry panel. Four panels in the activity's layout (default,
 * retry, download, trial) are switched by the Show* helpers, which post to the UI thread so worker
 * threads can call them. Long steps run on new threads with 500 ms pauses between status texts.
 * Those threads share and write RegisterState and NextBuyRegisterKey. The host is reached only
 * through OnCallback.
 */
package com.obnetro.ThermViewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;

import org.json.JSONException;

import syrelio.sdk.DeviceData_Callback;
import syrelio.sdk.ServiceResponse;
import syrelio.sdk.SyreLioAPI;
import syrelio.sdk.WCFService;

/**
 * Work starts from the constructor, so the activity's content view must already contain every view
 * id looked up in init before an instance is created.
 */
public class Welcome {
    private final String serialNum;
    private final String deviceName;
    /**
     * Kept for preferences, system services and starting the browser intent; the same object is
     * also cast to the Activity below.
     */
    private final Context mContext;
    private final Activity mActivity;
    /**
     * Host hooks for leaving the screen, moving on, or showing a dialog; the class never finishes
     * or navigates by itself.
     */
    private final OnCallback mOnCallback;
    private Button mRetryButton;
    private Button mCloseButton;
    private Button ontrial_trial_button;
    private Button ontrial_exit_button;
    private Button ontrial_getlicense_button;
    private TextView mInitLabel;
    private TextView mSerial;
    private TextView mRetryText;
    private TextView textView_default;
    private LinearLayout mDefaultLayout;
    private LinearLayout mRetryLayout;
    private RelativeLayout mDownloadLayout;
    private LinearLayout mOntrialLayout;
    private ImageView mProgressBar_bg;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private TextView textViewontrial;

    /**
     * These texts are read once in init, so the UI runnables posted later from worker threads only
     * read fields.
     */
    private String welcome_download_text_upper_default;
    private String welcome_download_text_upper;
    private String welcome_download_text_upper_linkserver;
    private String welcome_download_text_chkregisterkey;
    private String dialog_getlicense_text;
    private String welcome_retry_text_no_internet;
    private String welcome_retry_text;
    private String welcome_download_text_chkregisterkey_err;
    private String welcome_download_text_chkregisterkey_test;
    private String welcome_download_text_chkregisterkey_hour;
    private String welcome_download_text_chkregisterkey_minute;
    private String welcome_download_text_chkregisterkey_expire;
    private String welcome_download_text_lower;
    private String welcome_retry_text_unrecognized_begin;
    private String welcome_retry_text_unrecognized_end;
    private String welcome_download_text_upper_downloading;
    private String welcome_retry_text_no_internet3;
    private String welcome_retry_text_no_internet2;
    private String welcome_retry_text_openinglink;
    private String welcome_retry_text_buyok;
    private String welcome_retry_text_buyok1;
    private String welcome_retry_text_getkeyerr;
    private String welcome_download_text_upper_dataerr;

    /**
     * Starts false and becomes true once the user accepts the buy dialog, so later presses of the
     * exit button start the purchase flow directly without asking again.
     */
    protected boolean NextBuyRegisterKey = false;
    /**
     * Last registration state read from SyreLioAPI; 1 leads to onNext, and other values choose
     * which trial or error text appears. Worker threads write it, and GetRegisterKey reads what
     * the caller left in it.
     */
    protected int RegisterState = 0;

    /**
     * Both name and serial must be non-null because init calls length() on them; the Activity must
     * be live and laid out before this runs.
     */
    public Welcome(Context context,
                   String sDeviceName, String sSerialNumber, String sVersionData,
                   OnCallback onCallback) {
        mContext = context;
        // Throws ClassCastException when the context passed in is not an Activity, for example an
        // application context.
        mActivity = (Activity) mContext;
        serialNum = sSerialNumber;
        deviceName = sDeviceName;
        mOnCallback = onCallback;
        // Does all setup and starts the first check, so nothing else needs to be called after
        // construction.
        init();
    }

    /**
     * Binds the views, caches the strings, wires the five buttons, fills the serial label and then
     * picks the first path by serial length.
     */
    private void init() {
        mOntrialLayout = (LinearLayout) mActivity.findViewById(R.id.ontrial_lay);
        textViewontrial = (TextView) mActivity.findViewById(R.id.textViewontrial);

        mDownloadLayout = (RelativeLayout) mActivity.findViewById(R.id.donwload_lay);
        mDefaultLayout = (LinearLayout) mActivity.findViewById(R.id.default_lay);
        textView_default = (TextView) mActivity.findViewById(R.id.textView_default);
        mRetryLayout = (LinearLayout) mActivity.findViewById(R.id.retry_lay);
        mRetryButton = (Button) mActivity.findViewById(R.id.retry_button);
        mCloseButton = (Button) mActivity.findViewById(R.id.close_button);
        ontrial_trial_button = (Button) mActivity.findViewById(R.id.ontrial_trial_button);
        ontrial_exit_button = (Button) mActivity.findViewById(R.id.ontrial_exit_button);
        ontrial_getlicense_button = (Button) mActivity.findViewById(R.id.ontrial_getlicense_button);
        mInitLabel = (TextView) mActivity.findViewById(R.id.textView_rec);
        mRetryText = (TextView) mActivity.findViewById(R.id.textViewRetry);

        welcome_download_text_upper_default = mActivity.getResources().getString(R.string.welcome_download_text_upper_default);
        welcome_download_text_upper = mActivity.getResources().getString(R.string.welcome_download_text_upper);
        welcome_download_text_upper_linkserver = mActivity.getResources().getString(R.string.welcome_download_text_upper_linkserver);
        welcome_download_text_chkregisterkey = mActivity.getResources().getString(R.string.welcome_download_text_chkregisterkey);
        dialog_getlicense_text = mActivity.getResources().getString(R.string.dialog_getlicense_text);
        welcome_retry_text_no_internet = mActivity.getResources().getString(R.string.welcome_retry_text_no_internet);
        welcome_retry_text = mActivity.getResources().getString(R.string.welcome_retry_text);
        welcome_download_text_chkregisterkey_err = mActivity.getResources().getString(R.string.welcome_download_text_chkregisterkey_err);
        welcome_download_text_chkregisterkey_test = mActivity.getResources().getString(R.string.welcome_download_text_chkregisterkey_test);
        welcome_download_text_chkregisterkey_hour = mActivity.getResources().getString(R.string.welcome_download_text_chkregisterkey_hour);
        welcome_download_text_chkregisterkey_minute = mActivity.getResources().getString(R.string.welcome_download_text_chkregisterkey_minute);
        welcome_download_text_chkregisterkey_expire = mActivity.getResources().getString(R.string.welcome_download_text_chkregisterkey_expire);
        welcome_download_text_lower = mActivity.getResources().getString(R.string.welcome_download_text_lower);
        welcome_retry_text_unrecognized_begin = mActivity.getResources().getString(R.string.welcome_retry_text_unrecognized_begin);
        welcome_retry_text_unrecognized_end = mActivity.getResources().getString(R.string.welcome_retry_text_unrecognized_end);
        welcome_download_text_upper_downloading = mActivity.getResources().getString(R.string.welcome_download_text_upper_downloading);
        welcome_retry_text_no_internet2 = mActivity.getResources().getString(R.string.welcome_retry_text_no_internet2);
        welcome_retry_text_no_internet3 = mActivity.getResources().getString(R.string.welcome_retry_text_no_internet3);
        welcome_retry_text_openinglink = mActivity.getResources().getString(R.string.welcome_retry_text_openinglink);
        welcome_retry_text_buyok = mActivity.getResources().getString(R.string.welcome_retry_text_buyok);
        welcome_retry_text_buyok1 = mActivity.getResources().getString(R.string.welcome_retry_text_buyok1);
        welcome_retry_text_getkeyerr = mActivity.getResources().getString(R.string.welcome_retry_text_getkeyerr);
        welcome_download_text_upper_dataerr = mActivity.getResources().getString(R.string.welcome_download_text_upper_dataerr);


        // Only writes the target SDK level to the log at error priority; nothing in the flow reads
        // the value.
        int targetSdkVersion = mActivity.getApplicationContext().getApplicationInfo().targetSdkVersion;
        Log.e("Welcome", "targetSdkVersion: " + targetSdkVersion);

        // Retry reruns the whole device data check from the beginning, including the saved restart
        // flag.
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDeviceData();
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnCallback.onExit();
            }
        });

        // Trial continues exactly as if registration had passed: onNext follows after a 1 s delay.
        ontrial_trial_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OntrialLayoutNext();
            }
        });

        // The first press only asks for confirmation through the host dialog. The positive
        // listener sets the flag and starts the buy flow, and null is passed for the second
        // listener.
        ontrial_exit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NextBuyRegisterKey) {
                    NextBuyRegisterKey();
                } else {
                    DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            NextBuyRegisterKey = true;
                            NextBuyRegisterKey();
                        }
                    };
                    String title = mActivity.getResources().getString(R.string.dialog_buylicense_title);
                    String Msg = mActivity.getResources().getString(R.string.dialog_buylicense_text1);
                    String enter_text = mActivity.getResources().getString(R.string.dialog_continuebuy);
                    String cancel_text = mActivity.getResources().getString(R.string.dialog_cancel);
                    mOnCallback.onShowMsg(title, Msg, btnListener, null, enter_text, cancel_text);
                }
            }
        });

        ontrial_getlicense_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new thread is needed because GetRegisterKey blocks on a network call and
                // sleeps.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ShowDefaultLayout(1);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (getNetWorkState(mContext) > 0) {
                            // Mode 1 makes GetRegisterKey report a failed request on the trial
                            // panel and return, instead of routing by the old RegisterState.
                            GetRegisterKey(1);
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // With no network the user stays on the trial panel, where
                                    // only the get-licence button is visible for another try.
                                    textViewontrial.setText(welcome_retry_text_no_internet2);
                                    ontrial_exit_button.setVisibility(View.GONE);
                                    ontrial_getlicense_button.setVisibility(View.VISIBLE);

                                    mDefaultLayout.setVisibility(View.GONE);
                                    mRetryLayout.setVisibility(View.GONE);
                                    mDownloadLayout.setVisibility(View.GONE);
                                    mOntrialLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        mProgressBar_bg = (ImageView) mActivity.findViewById(R.id.progressBar_bg);
        mProgressBar = (ProgressBar) mActivity.findViewById(R.id.progressBar_download);
        mProgressText = (TextView) mActivity.findViewById(R.id.textView_perc);

        mSerial = (TextView) mActivity.findViewById(R.id.wellcom_serial);
        // For example, name "Cam" and serial "123456789" give "Cam #: 123456789"; an empty name
        // falls back to "Serial #: 123456789".
        if (deviceName.length() > 0) {
            mSerial.setText(deviceName + " #: " + serialNum);
        } else {
            mSerial.setText("Serial #: " + serialNum);
        }

        // Mode 0 puts the initial text on the default panel and makes it the only visible panel
        // before any worker thread starts.
        ShowDefaultLayout(0);

        // Only a serial of exactly 9 characters goes through the device data check and possible
        // download; any other length skips straight to the registration check after 500 ms.
        if (serialNum.length() == 9) {
            checkDeviceData();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    checkDeviceDataNext();
                }
            }).start();
        }
    }

    /**
     * Asks the service for a purchase link and reports the outcome on the trial panel. Local
     * codes: 1 means the link was opened, 2 and 3 mean the response codes of the same value, 4
     * means the call threw or the response had an error, and 5 means no network. Because code
     * starts at 3, a response code other than 1, 2 or 3 shows the same text as code 3.
     */
    protected void NextBuyRegisterKey() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 3;
                ShowDefaultLayout(1);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (getNetWorkState(mContext) > 0) {
                    String language = mActivity.getResources().getString(R.string.app_language);
                    // Mode 2 text stays on screen while the blocking BuyRegisterKey call runs.
                    ShowDefaultLayout(2);
                    boolean isError = false;
                    ServiceResponse ServiceResponse = null;
                    WCFService service = new WCFService();
                    service.setClientRequest(SyreLioAPI.GetClientRequest());
                    try {
                        // If this throws, isError is set and the null response is never read,
                        // because the || below stops evaluating after isError.
                        ServiceResponse = service.BuyRegisterKey(SyreLioAPI.nGetRegisterInfo(), language);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isError = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        isError = true;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isError || ServiceResponse.hasError) {
                        code = 4;
                    } else {
                        if (ServiceResponse.code == 1) {
                            code = 1;
                            ShowDefaultLayout(5);
                            // The language string is added with "&hl=", so the returned url is
                            // expected to already carry a query part; a url ending in "?id=7"
                            // becomes "?id=7&hl=" plus the language resource.
                            Uri uri = Uri.parse(ServiceResponse.url + "&hl=" + language);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // The browser opens from this worker thread through the Activity
                            // context. The 5 s sleep keeps the "opening link" text (mode 5)
                            // visible before the trial panel replaces it.
                            mContext.startActivity(intent);
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else if (ServiceResponse.code == 2) {
                            code = 2;
                        } else if (ServiceResponse.code == 3) {
                            code = 3;
                        }
                    }
                } else {
                    code = 5;
                }

                // A final copy is needed because the anonymous runnable cannot capture the
                // reassigned local code.
                final int thecode = code;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Codes 1 to 3 hide exit and show get-licence so the user can fetch the
                        // key after buying. Codes 4 and 5 do the reverse so the purchase can be
                        // tried again.
                        switch (thecode) {
                            case 1:
                                textViewontrial.setText(welcome_retry_text_buyok);
                                ontrial_exit_button.setVisibility(View.GONE);
                                ontrial_getlicense_button.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                textViewontrial.setText(welcome_retry_text_buyok1);
                                ontrial_exit_button.setVisibility(View.GONE);
                                ontrial_getlicense_button.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                textViewontrial.setText(welcome_retry_text_buyok1);
                                ontrial_exit_button.setVisibility(View.GONE);
                                ontrial_getlicense_button.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                textViewontrial.setText(welcome_retry_text_no_internet3);
                                ontrial_exit_button.setVisibility(View.VISIBLE);
                                ontrial_getlicense_button.setVisibility(View.GONE);
                                break;
                            case 5:
                                textViewontrial.setText(welcome_retry_text_no_internet2);
                                ontrial_exit_button.setVisibility(View.VISIBLE);
                                ontrial_getlicense_button.setVisibility(View.GONE);
                                break;
                        }

                        // Every outcome ends on the trial panel, whatever was showing before.
                        mDefaultLayout.setVisibility(View.GONE);
                        mRetryLayout.setVisibility(View.GONE);
                        mDownloadLayout.setVisibility(View.GONE);
                        mOntrialLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /**
     * Mode picks the default panel's text: 0 initial, 1 before the network check, 2 contacting the
     * server, 3 checking the key, 4 getting the licence, 5 opening the link. Any other mode leaves
     * the text as it is. The panel swap runs only when the default panel is hidden, so repeated
     * calls just change the text.
     */
    protected void ShowDefaultLayout(final int mode) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                switch (mode) {
                    case 0:
                        textView_default.setText(welcome_download_text_upper_default);
                        break;
                    case 1:
                        textView_default.setText(welcome_download_text_upper);
                        break;
                    case 2:
                        textView_default.setText(welcome_download_text_upper_linkserver);
                        break;
                    case 3:
                        textView_default.setText(welcome_download_text_chkregisterkey);
                        break;
                    case 4:
                        textView_default.setText(dialog_getlicense_text);
                        break;
                    case 5:
                        textView_default.setText(welcome_retry_text_openinglink);
                        break;
                }

                if (mDefaultLayout.getVisibility() != View.VISIBLE) {
                    mDefaultLayout.setVisibility(View.VISIBLE);
                    mRetryLayout.setVisibility(View.GONE);
                    mDownloadLayout.setVisibility(View.GONE);
                    mOntrialLayout.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Mode 1 is the no-network text and mode 2 the generic retry text. Other modes, such as the 0
     * used after a bad serial, keep whatever text the caller already set and only bring the retry
     * panel forward.
     */
    protected void ShowNoInternetMessage(final int mode) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                switch (mode) {
                    case 1:
                        mRetryText.setText(welcome_retry_text_no_internet);
                        break;
                    case 2:
                        mRetryText.setText(welcome_retry_text);
                        break;
                }

                if (mRetryLayout.getVisibility() != View.VISIBLE) {
                    mDefaultLayout.setVisibility(View.GONE);
                    mRetryLayout.setVisibility(View.VISIBLE);
                    mDownloadLayout.setVisibility(View.GONE);
                    mOntrialLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Mode 1 and 2 set the download label; mode 0, used by progress updates, keeps the label just
     * written and only makes sure the download panel is the one shown.
     */
    protected void ShowDownloadLayout(final int mode) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                switch (mode) {
                    case 1:
                        mInitLabel.setText(welcome_download_text_upper);
                        break;
                    case 2:
                        mInitLabel.setText(welcome_download_text_chkregisterkey_err);
                        break;
                }

                if (mDownloadLayout.getVisibility() != View.VISIBLE) {
                    mDefaultLayout.setVisibility(View.GONE);
                    mRetryLayout.setVisibility(View.GONE);
                    mDownloadLayout.setVisibility(View.VISIBLE);
                    mOntrialLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * For c equal to 2, time is the remaining trial time in seconds. Above 3600 it shows hours
     * with one decimal, capped at 259200 s (72 h); from 321 to 3600 it shows whole minutes; at 320
     * or less it shows the expiry text. Any other c shows the error text with [C] replaced by c,
     * so c = -3 inserts "-3".
     */
    protected void ShowOntrialLayout(final int c, final int time) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (c == 2) {
                    String str = welcome_download_text_chkregisterkey_test;

                    int t = time;
                    if (t > 3600) {
                        if (t > 259200)
                            t = 259200;

                        // Example: 5400 s gives 5400/60/60 = 1.5, formatted "1.5"; 7200 gives 2.0,
                        // which "##.#" prints as "2".
                        float ft = (float) t / 60 / 60;
                        String sft = new DecimalFormat("##.#").format(ft);
                        str += " " + sft + " " + welcome_download_text_chkregisterkey_hour + "...";
                    } else if (t > 320) {
                        // Integer division drops the remainder: 600 s shows 10, and 899 s shows
                        // 14.
                        str += " " + t / 60 + " " + welcome_download_text_chkregisterkey_minute + "...";
                    } else {
                        // Here the remaining time is not shown; [T] is filled with "5" followed by
                        // the minute word, the same as in the error text below.
                        str = welcome_download_text_chkregisterkey_expire.replace("[T]", "5" + welcome_download_text_chkregisterkey_minute);
                    }

                    textViewontrial.setText(str + "");
                } else {
                    textViewontrial.setText(welcome_download_text_chkregisterkey_err.replace("[C]", c + ""
                    ).replace("[T]", "5" + welcome_download_text_chkregisterkey_minute) + "");
                }
                {
                    // The trial panel always replaces the others, whichever text was chosen.
                    mDefaultLayout.setVisibility(View.GONE);
                    mRetryLayout.setVisibility(View.GONE);
                    mDownloadLayout.setVisibility(View.GONE);
                    mOntrialLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Ensures device data exists before the registration check, on a new thread. A locally
     * sufficient check moves straight on. Otherwise it either downloads with progress, moves on
     * offline when the file lists allow it, or shows the retry panel.
     */
    protected void checkDeviceData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                {

                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // The saved restartDownData flag is one-shot: it is cleared before use, so
                    // only the next check passes 2 to CheckDeviceData and later checks pass 0.
                    boolean restartDownData = mPrefs.getBoolean("restartDownData", false);
                    {
                        if (restartDownData) {
                            // commit writes synchronously, so the flag is already cleared if the
                            // download below fails or the app stops.
                            mPrefs.edit().putBoolean("restartDownData", false).commit();
                        }
                        if (SyreLioAPI.CheckDeviceData(restartDownData ? 2 : 0)) {
                            // checkDeviceDataNext starts its own thread, so this thread returns
                            // right away.
                            checkDeviceDataNext();

                            return;
                        }
                    }

                    try {

                        ShowDefaultLayout(1);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The extra pause keeps the mode 1 text visible before it changes to the
                        // server text.
                        if (getNetWorkState(mContext) > 0) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            ShowDefaultLayout(2);

                            // The callback methods may be called off the UI thread, so each one
                            // posts its view changes with runOnUiThread.
                            DeviceData_Callback callback = new DeviceData_Callback() {
                                public void OnDownloadFinished() {
                                    // When the download finishes, control moves to the
                                    // registration check, the same step taken when data is already
                                    // present.
                                    checkDeviceDataNext();
                                }

                                // value is treated as a percentage: it goes straight into the
                                // progress bar and the label, so 42 shows "42%".
                                public void OnUpdateProgress(final String sProgressText, final int value) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            mProgressBar_bg.setVisibility(View.VISIBLE);
                                            mProgressBar.setVisibility(View.VISIBLE);
                                            mInitLabel.setText(welcome_download_text_upper_downloading + " " + sProgressText);
                                            mProgressBar.setProgress(value);
                                            mProgressText.setText(value + "%");
                                            // Mode 0 keeps the label just written and only brings
                                            // the download panel to the front.
                                            ShowDownloadLayout(0);
                                        }
                                    });
                                }

                                @Override
                                public void OnError(final String errorMsg) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // A bad-serial error puts the serial into the retry
                                            // text, and mode 0 then only swaps panels so that text
                                            // stays. The two generic failures show the standard
                                            // retry text. Any other error string resets the
                                            // progress but leaves the current panel in place.
                                            if (errorMsg.compareTo("DownloadFailedBadSN") == 0) {
                                                String sErrorMsg = welcome_retry_text_unrecognized_begin + " " + serialNum + " " + welcome_retry_text_unrecognized_end;
                                                mRetryText.setText(sErrorMsg);
                                                ShowNoInternetMessage(0);
                                            } else if (errorMsg.compareTo("DownloadFailed") == 0
                                                    || errorMsg.compareTo("DownloadFailedPreDownloadTimeout") == 0) {
                                                ShowNoInternetMessage(2);
                                            }
                                            mProgressBar.setProgress(0);
                                            mProgressText.setText(welcome_download_text_lower);
                                        }
                                    });
                                }
                            };
                            SyreLioAPI.DownloadDeviceData(callback);
                        } else {
                            //have NetWork error
                            if (SyreLioAPI.FilesList_Json()
                                    && SyreLioAPI.FilesList_Num() == 0
                                    && !SyreLioAPI.FilesList2_Json()) {
                                checkDeviceDataNext();
                            } else {
                                ShowNoInternetMessage(1);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Decides what follows once device data is settled, on a new thread. State 1 goes to onNext.
     * State 2 shows the remaining trial time when DownRegisterKey returns false. In all other
     * cases the key is checked again with nChkRegisterKey.
     */
    protected void checkDeviceDataNext() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ShowDefaultLayout(3);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                RegisterState = SyreLioAPI.nGetRegisterState();
                if (RegisterState == 1) {
                    OntrialLayoutNext();
                } else if (RegisterState == 2 && !SyreLioAPI.DownRegisterKey()) {
                    ShowOntrialLayout(RegisterState, SyreLioAPI.nGetRegisterTime());
                } else {
                    RegisterState = SyreLioAPI.nChkRegisterKey();
                    // States 0, 2 and -4 try to fetch a key from the server, but only with a
                    // network; without one, nothing else is shown and the default panel keeps the
                    // mode 3 text. Any other state shows the error text with that state code.
                    if (RegisterState == 1) {
                        OntrialLayoutNext();
                    } else if (RegisterState == 0
                            || RegisterState == 2
                            || RegisterState == -4) {

                        if (getNetWorkState(mContext) > 0) {
                            GetRegisterKey(0);
                        }
                    } else {
                        ShowOntrialLayout(RegisterState, 0);
                    }
                }
            }
        }).start();
    }

    /**
     * Blocks on a network call and sleeps, so callers run it on a worker thread, as both callers
     * here do. The request path is the SyreLio path plus "/" plus serial plus "/", for example
     * base "/data" and serial "123456789" give "/data/123456789/".
     */
    protected void GetRegisterKey(final int mode) {
        ShowDefaultLayout(4);

        boolean isError = false;
        ServiceResponse ServiceResponse = null;
        WCFService service = new WCFService();
        service.setClientRequest(SyreLioAPI.GetClientRequest());
        try {
            String mSyrelio = SyreLioAPI.getSyrelioPath() + "/";
            mSyrelio += serialNum + "/";
            ServiceResponse = service.GetRegisterKey(mSyrelio, SyreLioAPI.nGetRegisterInfo());
        } catch (JSONException e1) {
            e1.printStackTrace();
            isError = true;
        } catch (IOException e1) {
            e1.printStackTrace();
            isError = true;
        }
        // After the request the text switches back to the key-check message before routing.
        ShowDefaultLayout(3);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // In mode 1 a thrown exception shows the data-error text and an error response shows the
        // get-key error text, then it returns. In mode 0 a failure falls through, and
        // RegisterState keeps the value the caller read last.
        if (isError || ServiceResponse.hasError) {
            if (mode == 1) {
                final boolean iisError = isError;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (iisError) {
                            textViewontrial.setText(welcome_download_text_upper_dataerr);
                        } else {
                            textViewontrial.setText(welcome_retry_text_getkeyerr);
                        }

                        ontrial_exit_button.setVisibility(View.GONE);
                        ontrial_getlicense_button.setVisibility(View.VISIBLE);

                        mDefaultLayout.setVisibility(View.GONE);
                        mRetryLayout.setVisibility(View.GONE);
                        mDownloadLayout.setVisibility(View.GONE);
                        mOntrialLayout.setVisibility(View.VISIBLE);
                    }
                });
                return;
            }

        } else {
            // Only a successful response re-reads the state, so the key just fetched decides the
            // routing below.
            RegisterState = SyreLioAPI.nChkRegisterKey();
        }
        // 1 continues, 2 shows the remaining trial time, and any other value shows the error text
        // with that code.
        if (RegisterState == 1) {
            OntrialLayoutNext();
        } else if (RegisterState == 2) {
            ShowOntrialLayout(RegisterState, SyreLioAPI.nGetRegisterTime());
        } else {
            ShowOntrialLayout(RegisterState, 0);
        }
    }

    /**
     * Waits 1 s on a new thread so the last status text stays readable, then calls onNext from
     * that worker thread rather than the UI thread.
     */
    protected void OntrialLayoutNext() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mOnCallback.onNext();
            }
        }).start();
    }

    /**
     * Returns 1 for a connected Wi-Fi network, 2 for connected mobile data, and 0 when nothing is
     * connected. Other connected network types also return 0, so callers that test for a value
     * above 0 treat them as offline.
     */
    protected int getNetWorkState(Context context) {
        int netType = 0;
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) { // connect status
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = 1;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                netType = 2;
            }
        } else {
            netType = 0;
        }
        return netType;
    }

    /**
     * Host hooks: onExit is called from the close button's click handler, onNext when registration
     * passes or trial is chosen, and onShowMsg to show a two-button dialog.
     */
    public interface OnCallback {
        void onExit();

        void onNext();

        /**
         * Here only btnListener is non-null; the second listener is passed as null.
         */
        void onShowMsg(final String title, final String Msg,
                       final DialogInterface.OnClickListener btnListener,
                       final DialogInterface.OnClickListener btnListener1,
                       final String enter_text,
                       final String cancel_text);
    }
}
