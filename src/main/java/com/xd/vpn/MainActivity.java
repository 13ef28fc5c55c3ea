/*
 * Main screen of a VPN client. After a connectivity check, onCreate waits 1.5 s and then posts an
 * "initialize" request to the next of a rotating set of decrypted endpoints. The reply's server
 * list, ad unit ids, language data and protocol flags are stored in preferences, and the splash
 * gives way to the main layout. A tap on the power view does one of three things: it cancels a
 * connection in progress, offers a disconnect sheet, or runs startConnect → fetchConfig, which
 * picks a random server and may ping it on a worker thread, → applyConfig → startVpnService, with
 * a watchdog that gives up after about 20 s. The steps share the connectionState and
 * lifecycleState strings, the counters and the preferences in settings, and sInstance lets other
 * code reach the activity. Several failure paths end in restartApp, which ends the process.
 */
package com.xd.vpn;

import networklistener.ResponseCallback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.tencent.mmkv.MMKV;
import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import adcore.AdLoader;
import adevents.AdEvent;
import appupdate.AppUpdateInfo;
import appupdate.AppUpdateManager;
import appupdate.AppUpdateManagerFactory;
import interstitial.InterstitialAd;
import networkerror.NetworkError;
import networking.RequestBuilder;
import networkpriority.RequestPriority;
import okhttp3.OkHttpClient;
import templatestyle.NativeTemplateStyle;
import tracking.ActivityRegistry;
import vpnbase.VpnActivityBase;
import vpncontrol.VpnController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import v2ray.ang.util.AngConfigManager;
import v2ray.ang.util.Utils;
import v2ray.ang.viewmodel.MainViewModel;

public class MainActivity extends VpnActivityBase {

    /**
     * Set by the first back press and cleared by a callback posted 2000 ms later; a second press
     * inside that window finishes the activity.
     */
    boolean backPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            finish(); // Exit the app
        } else {
            backPressedOnce = true;
            Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetBackPress();
                }
            }, 2000); // 2 seconds
        }
    }

    private void resetBackPress() {
        backPressedOnce = false;
    }

    public SettingsStore settings;
    private LinearLayout splashLayout;
    private LinearLayout mainLayout;
    private TextView statusText;
    private ImageView disconnectImage;
    private ImageView connectImage;
    private ImageView circleImage;
    private RadioGroup protocolGroup;
    private BottomSheetDialog dialog;
    private BottomSheetDialog connectingDialog;
    private static MainActivity sInstance;

    /**
     * Cipher texts decrypted one at a time by nextFallbackDomain: this array is used when no VPN
     * is detected, domains_vpn when one is.
     */
    private String[] domains_normal;
    private String[] domains_vpn;
    MainViewModel mainViewModel;
    InterstitialAd interstitialAd;
    /**
     * True while an interstitial is on screen, set by the callbacks in InterstitialAdListener;
     * onPause skips stopping a pending connection while it is true.
     */
    boolean adShowing = false;
    /**
     * Set true in onResume and false only in onDestroy, so it stays true while paused;
     * scheduleUiRefresh, setConnectButtonEnabled and onConnectedCallback return early when it is
     * false.
     */
    public boolean resumed = false;
    /**
     * Counted up on each onResume; when it reaches maxResumeCount (10), restartApp runs, so the
     * tenth resume restarts the process and the count starts again from 0.
     */
    private int resumeCount = 0;
    private int maxResumeCount = 10;
    private boolean show_rate_dialog = false;

    private String real_ip = "203.0.113.90";
    public static int versionCode;
    /**
     * Static start mark for the connect watchdog: null until its first tick while connecting, and
     * reset to null by startVpnService, onConnectedCallback and a watchdog timeout.
     */
    public static Date connectStartTime;

    LinearLayout notificationBanner;

    public static MainActivity getInstance() {
        return sInstance;
    }


    /**
     * Holds "disconnect" at start, then "connecting", "connected" or "disconnected" as set by the
     * show* methods; the same string is translated and shown in statusText.
     */
    public String connectionState = "disconnect";
    /**
     * Set by finishDisconnect when the 20 s disconnect delay ends while paused; onResume then does
     * the stop and clears it.
     */
    private boolean mDisconnectOnResume = false;
    /**
     * "resume" or "pause"; finishDisconnect, onConfigReadyUi and onPingOk use it to tell whether
     * the screen is in front.
     */
    private String lifecycleState = "resume";

    /**
     * Full turn about the view's own centre; onCreate sets it to 1 s per turn and infinite repeats
     * for the connecting spinner.
     */
    private RotateAnimation mSpinAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    private String vpnType = "xd_sh";
    /**
     * Multi-process key-value store named "SETTING"; applyConfig clears it and refills it with the
     * chosen server's ray_config_options.
     */
    private MMKV mmkv = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE);

    public static String packageName;

    private AppUpdateManager appUpdateManager;

    /**
     * Set by startUpdateFlow when the announced version code is at least 10 above the installed
     * one.
     */
    private boolean updateFlow = false;

    private final int uiDelayMs = 500;
    /**
     * Consecutive failed attempts. After max_count_ping (10), fetchConfig gives up with
     * applyConfig(null), which restarts the process.
     */
    private int pingCount = 0;
    private int max_count_ping = 10;

    /**
     * Next index into domains_normal and domains_vpn; each wraps to 0 after its last entry.
     */
    private int num_config_server = 0;
    private int num_vpn_server = 0;
    private int max_count_server = 6;
    /**
     * Total number of endpoints handed out by nextFallbackDomain across both arrays, capped at
     * max_count_server; example: with six allowed, calls one to six yield normal indices
     * 0,1,2,3,4,0 and the seventh call returns null.
     */
    private int count_server = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set first so that getInstance, used by stopVpn and by the connection callbacks, points
        // at this activity.
        sInstance = this;

        settings = new SettingsStore(this);

        ActivityRegistry.register(this);

        mainViewModel = new MainViewModel(getApplication());
        mainViewModel.startListenBroadcast();
        try {
            // Stored statically; sent as "version" in every request and compared in
            // startUpdateFlow.
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        packageName = getApplicationContext().getPackageName();
        // When VpnStatus.l() reports true at launch, both the OpenVPN path and the XD_TUNNEL
        // service are stopped, so the screen starts disconnected.
        if (VpnStatus.l()) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception e) {
            }
        }
        mDisconnectOnResume = false;
        // Count app launches
        settings.editor.putInt("open_main_app", settings.prefs.getInt("open_main_app", 0) + 1).apply();

        // The two arrays hold the same cipher texts in a different order, so the first endpoint
        // tried depends on whether a VPN is already up.
        domains_normal = new String[]{"YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "UzoYzCcVUpxTBVs7uejW6ym/NzOTZCQHOmwTjdt9SoSB/0FDJR4BXZzxcFAsL7aul9QfcfEts0FUjpMleR8WqA=="};
        domains_vpn = new String[]{"bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "UzoYzCcVUpxTBVs7uejW6ym/NzOTZCQHOmwTjdt9SoSB/0FDJR4BXZzxcFAsL7aul9QfcfEts0FUjpMleR8WqA=="};
        // Language content cached by an earlier initialize is applied before any network call, so
        // labels are translated at once.
        if (!settings.prefs.getString("lang_content", "").equals("")) {
            try {
                settings.loadLanguage(new JSONObject(settings.prefs.getString("lang_content", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            settings.applyLanguage(findViewById(R.id.ll));
        }

        splashLayout = findViewById(R.id.splash);
        mainLayout = findViewById(R.id.mainLL);

        statusText = findViewById(R.id.textStatusConnect);

        disconnectImage = findViewById(R.id.imageViewDisconnect);
        connectImage = findViewById(R.id.imageViewConnect);
        circleImage = findViewById(R.id.circle);


        mSpinAnim.setDuration(1000);
        mSpinAnim.setRepeatCount(RotateAnimation.INFINITE);

        // With no Wi-Fi or mobile link, a non-cancelable sheet offers only a restart; the return
        // skips every listener and the server request below.
        if (!hasInternetConnection()) {
            BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.CustomBottomSheetDialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.nointernet);
            dialog.setCancelable(false);
            Button restartButton = dialog.findViewById(R.id.rst);
            restartButton.setOnClickListener(v -> {
                restartActivity(dialog, v);
            });
            settings.applyLanguage(dialog.findViewById(R.id.ll));
            dialog.show();
            return;
        }

        protocolGroup = findViewById(R.id.rdg);

        // The radio mirrors the stored VpnType; any value other than xd_sh or xd_ray checks rdXD.
        if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
            protocolGroup.check(R.id.rdashad);
        } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
            protocolGroup.check(R.id.rdray);
        } else {
            protocolGroup.check(R.id.rdXD);
        }
        vpnType = (settings.prefs.getString("VpnType", "xd_sh"));
        protocolGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A protocol change is accepted only while none of the status checks reports a
                // tunnel; otherwise a toast is shown and the radio is set back from preferences.
                if (!isVpnServiceActive() && !isVpnRunning() && !VpnStatus.j()) {
                    settings.editor.putString("VpnType", getSelectedVpnType(group).toLowerCase()).apply();
                    vpnType = settings.prefs.getString("VpnType", "xd_sh");
                } else {
                    Toast.makeText(getApplicationContext(), settings.translate("Disconnect VPN and Try Again"), Toast.LENGTH_LONG).show();
                    if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                        protocolGroup.check(R.id.rdashad);
                    } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                        protocolGroup.check(R.id.rdray);
                    } else {
                        protocolGroup.check(R.id.rdXD);
                    }
                }
            }
        });

        notificationBanner = findViewById(R.id.notificationBanner);
        notificationBanner.setOnClickListener(this::onNotificationBannerClick);

        // The view's alpha below 1 serves as a busy flag: a tap while dimmed does nothing, and
        // each branch below restores full alpha and enabled state.
        findViewById(R.id.wp).setOnClickListener(v -> {
            // Prevent double clicks
            if (findViewById(R.id.wp).getAlpha() < 1.0f) return;
            findViewById(R.id.wp).setAlpha(0.5f);
            findViewById(R.id.wp).setEnabled(false);
            // Cancel a connection in progress
            if (connectionState.equals("connecting")) {
                // Cancel branch: the state is marked disconnected at once, both tunnels are
                // stopped, and the button comes back after 3 s.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.wp).setEnabled(true);
                        findViewById(R.id.wp).setAlpha(1.0f);
                    }
                }, 3000);
                connectionState = "disconnected";
                vibrateOnUi();
                stopVpn();
                try {
                    XD_TUNNEL.getInstance().stop();
                } catch (Exception e) {
                }
                showDisconnected();
                return;
            }
            // Show disconnect confirmation dialog if connected
            if (isVpnRunning()) {
                // Connected branch: no tunnel is stopped here; the disconnect sheet decides, and
                // the button comes back after 3 s.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.wp).setEnabled(true);
                        findViewById(R.id.wp).setAlpha(1.0f);
                    }
                }, 3000);
                scheduleUiRefresh(0);
                scheduleUiRefresh(2000);
                showDisconnectDialogOnUi();
            }
            // Initiate VPN connection if disconnected
            else {
                // prepare returns an intent only when the user must grant VPN consent; in that
                // case the button is re-enabled at once and startConnect runs only on a later tap
                // for which prepare returns null.
                Intent intent = VpnService.prepare(this);
                if (intent != null) {
                    // Permission required
                    findViewById(R.id.wp).setAlpha(1.0f);
                    findViewById(R.id.wp).setEnabled(true);
                    try {
                        startActivityForResult(intent, 85);
                    } catch (ActivityNotFoundException ane) {
                        // Handle failure
                        VpnStatus.logError(R.string.no_vpn_support);
                    }
                } else {
                    // No permission needed
                    startConnect();
                }
            }
        });

        // Unknown, closed and auth-failed states all end in onConnectFailed; a connecting report
        // redraws only when the state is not already "connecting", and a connected report goes to
        // onConnectedCallback.
        setStateListener(new StateListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onUnknown() {
                Log.e("----->", "onUnknown");
                onConnectFailed();
            }

            @Override
            public void onConnectClose() {
                Log.e("----->", "onConnectClose");
                onConnectFailed();
            }

            @Override
            public void onAuthFailed() {
                Log.e("----->", "onAuthFailed");
                onConnectFailed();
            }

            @Override
            public void onStopped() {
            }

            @Override
            public void onConnecting() {
                // Connecting in progress
                if (!connectionState.equals("connecting")) {
                    showConnecting();
                }
            }

            @Override
            public void onConnected() {
                // Successfully connected
                onConnectedCallback();
            }
        });
        findViewById(R.id.close_banner).setOnClickListener(v -> {
            hideBanner(v);
        });
        // Language selection
        findViewById(R.id.imagelang).setOnClickListener(v -> {
            showLangDialog(v);
        });

        // Menu button
        findViewById(R.id.menu).setOnClickListener(v -> {
            showMenu(v);
        });

        // Request the server list after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // If another app's VPN is detected and the one-time warning is shown now, no
                    // request is sent and onInitFinished is never scheduled, so the splash stays
                    // until the user restarts.
                    if (showVpnDialogOnce(true)) {
                        return;
                    }
                    // Every RequestBuilder call made afterwards uses this client, with 5 s limits
                    // on connect, read and write.
                    OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).build();
                    RequestBuilder.initialize(MainActivity.this, client);
                    requestServerList(nextFallbackDomain());
                });
            }
        }, 1500);
        // This first load uses ad unit ids from the previous run's preferences, or empty strings
        // on the first run; requestServerList loads again once new ids arrive.
        if (!show_rate_dialog) {
            loadAdsIfNeeded();
        }

        // The update check runs independently of the server request; its result reaches
        // onUpdateState.
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        registerUpdateListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed must be true before the show* calls below and before any posted callback that
        // checks it.
        resumed = true;
        Log.e("========>", "onResume");
        lifecycleState = "resume";
        // Finish a disconnect that was requested while paused
        if (mDisconnectOnResume) {
            mDisconnectOnResume = false;
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception e) {
            }
            showDisconnected();
            // dialog is non-null here. mDisconnectOnResume is only set by finishDisconnect, which is
            // scheduled from the disconnect dialog.
            dialog.dismiss();
            scheduleUiRefresh(0);
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.background));
        // The later calls override these flags and colour, and leave the status bar transparent.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        // Set Status bar icons to black for light background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Update connection UI based on current state
        if (isVpnRunning()) {
            showConnected();
        } else if (isVpnServiceActive()) {
            showConnecting();
        } else {
            showDisconnected();
        }

        // The counter is not reset on restartApp because the process ends and the field starts
        // again at 0.
        resumeCount++;
        if (resumeCount >= maxResumeCount) {
            restartApp();
        }
        // Request notification permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and up, each resume without the notification permission goes through
            // requestNotificationPermission, which stops prompting after two denials.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermission();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleState = "pause";
        // Dismiss dialogs if shown
        if (connectingDialog != null && connectingDialog.isShowing()) {
            // The connecting sheet is up and no interstitial is covering the screen, so leaving
            // the app cancels the attempt: both tunnels stop, the sheet closes and the banner
            // hides.
            Log.e("------>", adShowing + "::::");
            if (!adShowing) {
                stopVpn();
                try {
                    XD_TUNNEL.getInstance().stop();
                } catch (Exception e) {
                }
                try {
                    connectingDialog.dismiss();
                } catch (Exception e) {
                }
                hideNotificationBanner();
            }
        }
        // Stop VPN if app closed during connection
        if (connectionState.equals("connecting") && settings.prefs.getInt("open_main_app", 0) > 2) {
            // Only after the third launch (open_main_app above 2) does leaving during "connecting"
            // also stop both tunnels.
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing resumed makes callbacks posted earlier, such as onConnectedCallback, return
        // without touching views; each dismiss is wrapped so a failing dismiss does not abort the
        // cleanup.
        resumed = false;
        lifecycleState = "pause";
        Log.e("========>", "onDestroy");
        ActivityRegistry.unregister(this);
        clearStateListener();
        // Cleanup dialogs
        try {
            if (connectingDialog != null && connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
        } catch (Exception e) {
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 112 is the code used by requestNotificationPermission; a grant resets the denial count
        // to 0, and a denial or an empty result (for example a cancelled prompt) adds one.
        if (requestCode == 112) {
            SharedPreferences.Editor editor;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                editor = settings.editor.putInt("deny_POST_NOTIFICATIONS", 0);
            } else {
                editor = settings.editor.putInt("deny_POST_NOTIFICATIONS", settings.prefs.getInt("deny_POST_NOTIFICATIONS", 0) + 1);
            }
            editor.apply();
        }
    }

    public String getAndroidId() {
        // Sent as the "username" field in the initialize and err_ip requests.
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void showConnectingDialog() {
        // Check if activity is still valid
        if (isFinishing()) return;

        // Full-screen, non-cancelable sheet; it is shown from onConnectedCallback, that is, after
        // the tunnel reports connected.
        connectingDialog = new BottomSheetDialog(MainActivity.this, R.style.CustomBottomSheetDialogTheme);
        connectingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        connectingDialog.setContentView(R.layout.activity_step1);
        connectingDialog.setCancelable(false);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(connectingDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        Handler handler = new Handler();

        // Both timers belong to the local handler: showRetryButton runs at 15 s and
        // onConnectSuccess at 17 s, and the rst2 button removes both.
        handler.postDelayed(this::showRetryButton, 15000);

        handler.postDelayed(this::onConnectSuccess, 17000);

        setConnectButtonEnabled(false);

        // The IP of the server chosen by applyConfig is saved here for reuse outside this
        // activity.
        settings.editor.putString("real_ip", real_ip).apply();

        connectingDialog.findViewById(R.id.rst2).setOnClickListener(v -> {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception e) {
            }
            // Removing the callbacks keeps onConnectSuccess from dismissing the sheet again and
            // showing a banner after the user gave up.
            handler.removeCallbacksAndMessages(null);
            connectingDialog.dismiss();
        });

        // Any dismissal, whether by timer or by rst2, shows the stored "notification" message,
        // falling back to "please try again later".
        connectingDialog.setOnDismissListener(dialog -> {
            showMessageDialog(settings.prefs.getString("notification", "please try again later"));
            // Auto-dismiss if still showing after timeout
            if (connectingDialog != null && connectingDialog.isShowing() && !isFinishing()) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (connectingDialog != null && connectingDialog.isShowing()) {
                        try {
                            connectingDialog.dismiss();
                        } catch (Exception e) {
                            Log.e("=======>", "DDIDNMISSSSSSSSSSSSSSSSSSSSSSSSS");
                        }
                    }
                }, 35000);
            }

        });

        settings.applyLanguage(connectingDialog.findViewById(R.id.ll));

        connectingDialog.show();
        // Attributes are set after show() because the window's size takes effect only once the
        // dialog is displayed.
        connectingDialog.getWindow().setAttributes(layoutParams);
    }

    private void showDisconnectDialog() {
        // Kept in the field dialog because finishDisconnect and onResume dismiss it later.
        dialog = new BottomSheetDialog(MainActivity.this, R.style.CustomBottomSheetDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.disconnect_sheet);
        dialog.setCancelable(true);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.findViewById(R.id.rst2).setOnClickListener(this::closeDisconnectDialog);
        dialog.findViewById(R.id.confirm_disconnect).setOnClickListener(this::confirmDisconnect);
        dialog.findViewById(R.id.cancel_disconnect).setOnClickListener(this::cancelDisconnect);

        settings.applyLanguage(dialog.findViewById(R.id.ll));
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }

    private void closeDisconnectDialog(View view) {
        dialog.dismiss();
    }

    private void confirmDisconnect(View view) {
        // Acts only while isVpnRunning is true: the tunnel is not stopped now, finishDisconnect
        // runs after 20 s, and meanwhile the sheet becomes a non-cancelable progress view.
        if (isVpnRunning()) {
            new Handler().postDelayed(this::finishDisconnect, 20000);
            scheduleUiRefresh(0);
            setConnectButtonEnabled(false);
            scheduleUiRefresh(2000);
            scheduleUiRefresh(6000);
            scheduleUiRefresh(10000);
            scheduleUiRefresh(15000);
            dialog.setCancelable(false);
            dialog.findViewById(R.id.confirm_disconnect).setVisibility(View.GONE);
            dialog.findViewById(R.id.cancel_disconnect).setVisibility(View.GONE);
            ((TextView) dialog.findViewById(R.id.disconnect_text)).setText(settings.translate("Disconnecting"));
            dialog.findViewById(R.id.disconnecting_progress).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.disconnect_icon).setVisibility(View.GONE);
        }
    }

    private void cancelDisconnect(View view) {
        dialog.dismiss();
    }

    // Completes the disconnect now, or on the next resume if the app is paused
    private void finishDisconnect() {
        // When paused, the same steps are deferred to onResume through mDisconnectOnResume.
        if (lifecycleState.equals("resume")) {
            mDisconnectOnResume = false;
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception e) {
            }
            showDisconnected();
            dialog.dismiss();
            scheduleUiRefresh(0);
        } else {
            mDisconnectOnResume = true;
        }
    }

    public void showConnected() {
        // The state string is set on the calling thread and the views on the UI thread, so the
        // ping worker and service callbacks can call these.
        connectionState = "connected";
        runOnUiThread(this::showConnectedUi);
    }

    public void showConnecting() {
        connectionState = "connecting";
        runOnUiThread(this::showConnectingUi);
    }

    public void showDisconnected() {
        connectionState = "disconnected";
        runOnUiThread(this::showDisconnectedUi);
    }

    public void startPingThread(JSONObject serverConfig, JSONObject tunnelConfig, boolean shouldCheckPing) {
        // The ping blocks until the external process exits, so it runs on a new thread; results
        // come back through runOnUiThread.
        new Thread(() -> pingServer(shouldCheckPing, serverConfig, tunnelConfig)).start();
    }

    public void scheduleUiRefresh(int delayMs) {
        // Returns with only a log line when the activity has been destroyed; otherwise it posts to
        // the UI thread.
        if (!resumed) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(() -> scheduleUiUpdate(delayMs));
    }

    private void scheduleUiUpdate(int delayMs) {
        new Handler().postDelayed(() -> {
        }, delayMs);
    }

    public void fadeInLayout(LinearLayout view) {
        // Made visible before the fade so the animation can be seen; the null listener drops any
        // listener left from an earlier animation.
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(500).setListener(null);
    }

    private void fadeOutView(LinearLayout view) {
        // Set to GONE only when the 500 ms fade ends, so the view fades out instead of vanishing.
        view.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
    }

    public boolean showVpnDialogOnce(boolean cancelable) {
        // Finds a connected VPN network while none of this app's status checks reports activity,
        // which means another VPN is up.
        boolean vpnLikeActive = isVpnNetworkActive();
        boolean vpnServiceActive = isVpnServiceActive();

        // Shown at most once per install: the flag is written before the dialog opens, and the
        // method returns true only on the run that shows it.
        if (vpnLikeActive && !vpnServiceActive) {
            String key = "vpn_dialog_once_showed";

            boolean shown = settings.prefs.getBoolean(key, false);
            if (!shown) {

                // Save as shown immediately
                settings.editor.putBoolean(key, true).apply();

                BottomSheetDialog dlg = new BottomSheetDialog(MainActivity.this, R.style.CustomBottomSheetDialogTheme);
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.setContentView(R.layout.weird_vpn_popup);
                // The argument is inverted: passing true, as onCreate does, makes the dialog
                // non-cancelable, leaving restart or the system VPN settings as the only ways out.
                dlg.setCancelable(!cancelable);

                Button restartBtn = dlg.findViewById(R.id.restartBtn);
                Button vpnSettingsBtn = dlg.findViewById(R.id.vpnSettingsBtn);

                restartBtn.setOnClickListener(v -> restartAfterVpnWarning(dlg, v));
                vpnSettingsBtn.setOnClickListener(this::openVpnSettings);

                settings.applyLanguage(dlg.findViewById(R.id.ll));
                dlg.show();

                return true;
            }
        }
        return false;
    }

    private void showNativeAd(NativeAd nativeAd) {
        // Reveals the template view and gives it a default style.
        TemplateView template = this.findViewById(R.id.my_template);
        template.setVisibility(View.VISIBLE);

        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
        template.setStyles(styles);
    }

    private void openVpnSettings(View v) {
        // Opens the system VPN settings screen in a new task so the user can turn off the other
        // VPN.
        Intent intent = new Intent("android.net.vpn.SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showConnectedUi() {
        // The three *Ui methods share the same views: connected shows the connect image and stops
        // the spinner, connecting shows the disconnect image with a spinning circle, and
        // disconnected shows the disconnect image with no spinner.
        disconnectImage.setVisibility(View.INVISIBLE);
        connectImage.setVisibility(View.VISIBLE);
        mSpinAnim.cancel();
        circleImage.setVisibility(View.INVISIBLE);
        statusText.setText(settings.translate(connectionState));
    }

    private void showConnectingUi() {
        disconnectImage.setVisibility(View.VISIBLE);
        connectImage.setVisibility(View.INVISIBLE);
        circleImage.setVisibility(View.VISIBLE);
        circleImage.startAnimation(mSpinAnim);
        statusText.setText(settings.translate(connectionState));
    }

    private void showDisconnectedUi() {
        disconnectImage.setVisibility(View.VISIBLE);
        connectImage.setVisibility(View.INVISIBLE);
        mSpinAnim.cancel();
        circleImage.setVisibility(View.INVISIBLE);
        statusText.setText(settings.translate(connectionState));
    }


    private void showNoticeDialog(boolean cancelable, String url) {
        // Create bottom sheet dialog for notice
        BottomSheetDialog dialog3 = new BottomSheetDialog(MainActivity.this, R.style.CustomBottomSheetDialogTheme);
        dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog3.setContentView(R.layout.notice);
        dialog3.setCancelable(cancelable);
        // Set layout parameters
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog3.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // A tap on cl1 opens url through openLink, which has a fallback for when no app can handle
        // it.
        dialog3.findViewById(R.id.cl1).setOnClickListener(v -> openLink(url, v));
        // Apply language settings
        settings.applyLanguage(dialog3.findViewById(R.id.ll));
        // Show the dialog
        dialog3.show();
        dialog3.getWindow().setAttributes(layoutParams);
    }

    private void showNoticeDialogOnUi(boolean cancelable, String url) {
        // Skipped once the activity is finishing, since showing a dialog on a finishing activity
        // can fail.
        if (isFinishing()) return;
        runOnUiThread(() -> showNoticeDialog(cancelable, url));
    }

    final void showRatingDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.CustomBottomSheetDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate);
        dialog.setCancelable(true);

        ScaleRatingBar ratingBar = dialog.findViewById(R.id.simpleRatingBar);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.findViewById(R.id.rst2).setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.findViewById(R.id.rateSubmit).setOnClickListener(v -> onRatingSubmit(ratingBar, dialog, v));

        settings.applyLanguage(dialog.findViewById(R.id.ll));
        // Checked after the dialog is built but before show(); an exception thrown while showing
        // is swallowed.
        if (isFinishing()) return;
        if (isDestroyed()) return;
        try {
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
        }
    }

    private void requestServerList(final String domain) {
        // A null domain means nextFallbackDomain has used up its attempts; nothing more is sent
        // and no onInitFinished is scheduled by this call.
        if (domain == null) {
            return;
        }
        // Waits 10 s before onInitFinished, or 15 s when a stored list parses to an empty array;
        // an empty or unparseable preference throws, so the first run keeps 10 s.
        int timeoutMs = 10000;
        try {
            if (new JSONArray(settings.prefs.getString("server_list", "")).length() <= 0) {
                timeoutMs = 15000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each call, including each retry, schedules its own onInitFinished, so several can run
        // one after another.
        new Handler().postDelayed(() -> {
            onInitFinished();
        }, timeoutMs);


        // Sent as "type:extra"; stays "null" when there is no active network, because the
        // resulting exception is caught.
        String networkInfo = "null";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            networkInfo = activeNetwork.getType() + ":" + activeNetwork.getExtraInfo();
        } catch (Exception e) {
        }

        // auth is the hourly hash from buildRequestSignature; the server sees language, package,
        // version code, network and device id.
        RequestBuilder.post(domain).addBodyParameter("auth", buildRequestSignature()).addBodyParameter("command", "initialize").addBodyParameter("lang", settings.prefs.getString("lang", "en")).addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(versionCode)).addBodyParameter("network", networkInfo).addBodyParameter("username", getAndroidId()).setPriority(RequestPriority.HIGH).build().getAsString(new ResponseCallback() {
            @Override
            public void onError(NetworkError anError) {
                Log.e("#####->", "Error AnError: " + anError.getErrorDetail() + " | " + anError.getErrorBody());
                // A transport error moves straight to the next endpoint.
                requestServerList(nextFallbackDomain());
            }

            @Override
            public void onResponse(String response) {
                Log.e("====>", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply whose result is not "success" shows its body in a toast and moves to
                    // the next endpoint.
                    if (!jsonObject.getString("result").equals("success")) {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("body"), Toast.LENGTH_LONG).show();
                        requestServerList(nextFallbackDomain());
                        Log.e("#####->", "Error Domain");
                        return;
                    }
                    Log.e("#####->", "SUCCESS INITIALIZE");
                    // Keys are stored one at a time, so if a later key is missing the exception
                    // goes to the catch below: values already written stay and the next endpoint
                    // is tried.
                    settings.editor.putString("server_list", jsonObject.getJSONArray("server_list").toString()).apply();
                    // Only the first entry of admob_list is read.
                    JSONObject jsonObjectAdmob = jsonObject.getJSONArray("admob_list").getJSONObject(0);
                    settings.editor.putString("AppUnitId", jsonObjectAdmob.getString("AppUnitId")).apply();
                    settings.editor.putString("InterstitialUnitId", jsonObjectAdmob.getString("InterstitialUnitId")).apply();
                    settings.editor.putString("NativeUnitId", jsonObjectAdmob.getString("NativeUnitId")).apply();
                    settings.editor.putBoolean("global_enable_xd_tunnel", jsonObject.getBoolean("global_enable_xd_tunnel")).apply();
                    settings.editor.putBoolean("global_enable_xd_sh", jsonObject.getBoolean("global_enable_xd_sh")).apply();
                    settings.editor.putBoolean("global_enable_xd_ray", jsonObject.getBoolean("global_enable_xd_ray")).apply();
                    settings.editor.putBoolean("show_rate_dialog", jsonObject.getBoolean("show_rate_dialog")).apply();
                    //--------------------------------------------------------------------------------------------------------------
                    settings.editor.putString("default_protocol", jsonObject.getString("default_protocol")).apply();
                    // default_protocol fills in VpnType only when none is stored;
                    // force_default_protocol replaces it unless it is the literal text "null".
                    if (settings.prefs.getString("VpnType", "").equals("")) {
                        settings.editor.putString("VpnType", jsonObject.getString("default_protocol")).apply();
                    }
                    if (!jsonObject.getString("force_default_protocol").equals("null")) {
                        settings.editor.putString("VpnType", jsonObject.getString("force_default_protocol")).apply();
                    }
                    if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                        protocolGroup.check(R.id.rdashad);
                    } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                        protocolGroup.check(R.id.rdray);
                    } else {
                        protocolGroup.check(R.id.rdXD);
                    }
                    // refreshProtocolOptions may still replace the type with default_protocol if
                    // the chosen one is not enabled.
                    refreshProtocolOptions();
                    //--------------------------------------------------------------------------------------------------------------

                    settings.editor.putBoolean("mXDBlockIPV4", jsonObject.getBoolean("mXDBlockIPV4")).apply();
                    settings.editor.putBoolean("mXDBlockIPV6", jsonObject.getBoolean("mXDBlockIPV6")).apply();
                    settings.editor.putString("lang_content", jsonObject.getJSONObject("lang_content").toString()).apply();
                    settings.editor.putString("lang_list", String.valueOf(jsonObject.getJSONArray("lang_list"))).apply();
                    try {
                        settings.loadLanguage(new JSONObject(settings.prefs.getString("lang_content", "")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The first successful initialize marks the language as chosen and may open
                    // the language picker; later runs skip it.
                    if (!settings.prefs.getBoolean("Language_chosen", false)) {
                        settings.editor.putBoolean("Language_chosen", true).apply();
                        if (jsonObject.getBoolean("ShowLangList_WhenOpenAppFirstTime")) {
                            settings.showLanguageDialog();
                        }
                    }
                    settings.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial", jsonObjectAdmob.getBoolean("ShowIn_OpenApp_AdmobInterstitial")).apply();
                    settings.editor.putBoolean("Enable_AdmobOpenApp", jsonObjectAdmob.getBoolean("Enable_AdmobOpenApp")).apply();
                    settings.editor.putString("AppOpenUnitId", jsonObjectAdmob.getString("AppOpenUnitId")).apply();
                    // ======================================================================================================================
                    //--------------------------------------------------------------------------------------------------------------

                    settings.editor.putBoolean("show_custom_ads", jsonObject.getBoolean("show_custom_ads")).apply();
                    settings.editor.putString("CustomAds_full_url", jsonObject.getString("CustomAds_full_url")).apply();
                    settings.editor.putString("CustomAds_full_img", jsonObject.getString("CustomAds_full_img")).apply();
                    settings.editor.putString("CustomAds_full_id", jsonObject.getString("CustomAds_full_id")).apply();
                    settings.editor.putString("notification", jsonObject.getString("notification")).apply();
                    settings.editor.putBoolean("ShowAds_WhenVpnDisabled", jsonObject.getBoolean("ShowAds_WhenVpnDisabled")).apply();
                    onUpdateInfo(jsonObject.getInt("last_version"), jsonObject.getBoolean("update_force"), jsonObject.getString("update_url"));
                    settings.editor.putBoolean("show_custom_ads_native", jsonObject.getBoolean("show_custom_ads_native")).apply();
                    settings.editor.putString("CustomAds_native_img", jsonObject.getString("CustomAds_native_img")).apply();
                    settings.editor.putString("CustomAds_native_url", jsonObject.getString("CustomAds_native_url")).apply();

                    //--------------------------------------------------------------------------------------------------------------

                    settings.editor.putString("share_content", jsonObject.getString("share_content")).apply();
                    settings.editor.putString("share_url", jsonObject.getString("share_url")).apply();
                    settings.editor.putString("support_url", jsonObject.getString("support_url")).apply();

                    // Loads ads again now that fresh unit ids are stored.
                    if (!show_rate_dialog) {
                        loadAdsIfNeeded();
                    }
                    settings.editor.putString("privacy_url", jsonObject.getString("privacy_url")).apply();


                    // "empty" means no message; otherwise it shows only on launches whose count
                    // divides by 3 (the 3rd, 6th, 9th, ...) and only if it differs from the last
                    // one shown.
                    if (!jsonObject.getString("open_message").equals("empty")) {
                        if (settings.prefs.getInt("open_main_app", 1) % 3 == 0) {
                            if (!settings.prefs.getString("last_open_message", "").equals(jsonObject.getString("open_message"))) {
                                showMessageDialog(jsonObject.getString("open_message"));
                                settings.editor.putString("last_open_message", jsonObject.getString("open_message")).apply();
                            }
                        }
                    }

                    //-----------------------------------------------------------------------------------------------------

                    settings.applyLanguage(findViewById(R.id.ll));
                    // Loads the flag image for the current language, scaled to 100×100;
                    // getCurrentLangImage returns the text "null" when no entry matches.
                    Picasso.get().load(getCurrentLangImage()).resize(100, 100).into((ImageView) findViewById(R.id.imageViewLang));

                } catch (Exception ex) {
                    requestServerList(nextFallbackDomain());
                    Log.e("#####->", "Error Domain: " + ex);
                }
            }
        });
    }

    private String nextFallbackDomain() {
        String domain;
        // The VPN array is chosen when either this app's tunnel or any system VPN network is
        // active.
        boolean vpnActive = isVpnRunning() || isVpnNetworkActive();
        if (!vpnActive) {
            Log.e("#####->", "Used NORMAL DOMAIN");
        } else {
            Log.e("#####->", "Used VPN DOMAIN");
        }
        Log.e("--->", vpnActive ? "DOMAIN VPN ENABLED" : "DOMAIN");

        // The cap is checked before the index moves, so once it is reached every later call
        // returns null.
        if (count_server >= max_count_server) {
            return null;
        }
        count_server++;

        if (!vpnActive) {
            // Key and IV come from the same secret store for every entry; only the cipher text
            // changes with the index.
            domain = CryptoUtil.decrypt(settings.secrets.get6bc7738a0c8132416105ddef25ae2a62(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")), domains_normal[num_config_server], settings.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
            if (num_config_server < domains_normal.length - 1) {
                num_config_server++;
            } else {
                num_config_server = 0;
            }
        } else {
            domain = CryptoUtil.decrypt(settings.secrets.get6bc7738a0c8132416105ddef25ae2a62(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")), domains_vpn[num_vpn_server], settings.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
            if (num_vpn_server < domains_vpn.length - 1) {
                num_vpn_server++;
            } else {
                num_vpn_server = 0;
            }
        }
        return domain;
    }

    private void applyConfig(JSONObject serverConfig) {
        // A null config is how fetchConfig and pingCount exhaustion give up: the whole process
        // restarts.
        if (serverConfig == null) {
            restartApp();
            return;
        }

        // The power button is restored 2 s later whatever happens below.
        new Handler().postDelayed(this::enableConnectButton, 2000);

        try {
            String vpnConfig = serverConfig.getString("config");

            // The OpenVPN profile comes from the "config" text; the ray configuration is imported
            // separately below.
            loadConfig(vpnConfig);

            // clearAll empties the whole "SETTING" store, so options from a previously chosen
            // server cannot carry over.
            mmkv.clearAll();
            Iterator<String> optionKeys = serverConfig.getJSONObject("ray_config_options").keys();
            while (optionKeys.hasNext()) {
                String key = optionKeys.next();
                // A key whose value cannot be read is skipped and the loop continues with the
                // rest.
                try {
                    String value = serverConfig.getJSONObject("ray_config_options").getString(key);
                    mmkv.encode(key, value);
                } catch (JSONException ignored) {
                }
            }
            // import the ray config
            importServerConfig(serverConfig.getString("ray_config"));
            // setting configs
            getProfile().p0 = true;
            // These fields are set on the loaded profile; the two block flags come from
            // initialize, with defaults false and true.
            getProfile().Y = false;
            getProfile().p = getString(R.string.pref_bypass_apps_default);
            getProfile().M = settings.prefs.getBoolean("mXDBlockIPV4", false);
            getProfile().L = settings.prefs.getBoolean("mXDBlockIPV6", true);

            // Kept for the err_ip report sent by the watchdog and for the connecting sheet.
            real_ip = serverConfig.getString("ip");
            Log.e("=======>", real_ip);

        } catch (Exception e) {
            // Any failure above is only logged: the service is still started below with whatever
            // was loaded.
            Log.e("=======>", "" + e);
        }
        // The watchdog is armed by startVpnService, and showConnecting makes it keep ticking.
        vibrateOnUi();
        // launch vpn service
        startVpnService();
        // Show connecting UI
        showConnecting();
    }

    private void enableConnectButton() {
        findViewById(R.id.wp).setAlpha(1.0f);
        findViewById(R.id.wp).setEnabled(true);
    }


    private void importServerConfig(String config) {
        Secrets secrets = new Secrets();
        // First layer: decrypted with a key and IV assembled from dotted secret parts; the second
        // layer is decryptConfig below.
        config = CryptoUtil.decrypt(secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + secrets.getfc96fdf7c6c6fa130dfdbc406b26e68a(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + secrets.get294ef20e05970de0c3cecab7e7456f65(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")), config, secrets.getfb39e04e45558c0481b428be4277f04c(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + secrets.getf592b0b72720d22def62f7f174831e74(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + secrets.get0907a9e8d3d05cafbb0ed6e92b26a932(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
        try {
            // A failure in the second layer restarts the process instead of importing a
            // half-decoded config.
            config = decryptConfig(config);
        } catch (Exception e) {
            getInstance().restartApp();
            return;
        }

        // Every existing server is removed first, so after import only this server's entries are
        // in the list.
        mainViewModel.remove_all_server();
        String subId = mainViewModel.getSubscriptionId();
        boolean append = true;

        AngConfigManager manager = AngConfigManager.INSTANCE;
        // If nothing imports, the same text is tried again after Utils decode; only a positive
        // count reloads the list, and otherwise a failure toast is shown.
        int count = manager.importBatchConfig(config, subId, append);
        if (count <= 0) {
            count = manager.importBatchConfig(Utils.INSTANCE.decode(config), subId, append);
        }

        if (count > 0) {
            mainViewModel.reloadServerList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.toast_failure, Toast.LENGTH_LONG).show();
        }
    }

    private static void logError(Exception e) {
        Log.e("===========>", e.toString());
    }

    private void registerUpdateListener() {
        // Called at start and again after every update result (code 124), so the check repeats
        // until the app is current.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::onUpdateState).addOnFailureListener(MainActivity::logError);
    }

    private void onUpdateState(AppUpdateInfo info) {
        info.availableVersionCode();
        // && binds before ||, so availability 3 starts the flow without checking
        // isUpdateTypeAllowed(0).
        if (info.updateAvailability() == 2 && info.isUpdateTypeAllowed(0) || info.updateAvailability() == 3) {
            startUpdateFlow(info);
        }
    }

    private void startUpdateFlow(AppUpdateInfo info) {
        try {
            int announcedVersion = info.availableVersionCode();
            // Example: installed 100 and announced 110 sets updateFlow, announced 109 does not;
            // the flow starts with request code 124 either way.
            if (announcedVersion - 10 >= versionCode) {
                updateFlow = true;
            }
            appUpdateManager.startUpdateFlowForResult(info, 0, this, 124);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public void startVpnWithProtocol(String protocol) {
        // Moves to the UI thread because requestVpnPermission may start a system activity.
        runOnUiThread(() -> requestVpnPermission(protocol));
    }

    private void onUpdateInfo(int lastVersion, Boolean updateForce, String updateUrl) {
    }

    private void onNotificationBannerClick(View v) {
        hideNotificationBanner();
    }

    private void hideBanner(View view) {
        findViewById(R.id.cl2).setVisibility(View.GONE);
    }

    public void showConnectingDialogOnUi() {
        if (isFinishing()) return;  // prevents crash after activity dead
        runOnUiThread(this::showConnectingDialog);
    }

    private void showDisconnectDialogOnUi() {
        if (isFinishing()) return;
        runOnUiThread(this::showDisconnectDialog);
    }

    private void requestVpnPermission(String vpnProtocol) {
        // "rayvpn" or "ray_vpn" use code 71 and every other protocol uses code 70;
        // onActivityResult maps these to the two service starts.
        int requestCode = (vpnProtocol.equals("rayvpn") || vpnProtocol.equals("ray_vpn")) ? 71 : 70;

        // When no consent is needed, onActivityResult is called directly with RESULT_OK, so both
        // cases end in the same place.
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(vpnIntent, requestCode);
            } catch (ActivityNotFoundException ane) {
                // Handle if VPN activity not found
                VpnStatus.logError(R.string.no_vpn_support);
            }
        } else {
            onActivityResult(requestCode, RESULT_OK, null);
        }
    }

    public boolean isVpnRunning() {
        // && binds before ||: VpnStatus.i() or (view model running and state not "running").
        return VpnStatus.i() || Boolean.TRUE.equals(mainViewModel.isRunning().getValue()) && !(connectionState.equals("running"));
    }

    public boolean isVpnServiceActive() {
        // Broader than isVpnRunning: any of the three reports counts, including the view model
        // running.
        return VpnStatus.h() || Boolean.TRUE.equals(mainViewModel.isRunning().getValue()) || VpnStatus.k();
    }

    private void scheduleConnectWatchdog() {
        // Ticks every 2.5 s while the state is "connecting" and stops rescheduling once it
        // changes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectionState.equals("connecting")) {
                    // The first tick only records the start, so a timeout falls on the tick about
                    // 20 s after it: with ticks at 2.5, 5, ... s, the start is taken at 2.5 s and
                    // the stop happens at 22.5 s.
                    if (connectStartTime == null) {
                        connectStartTime = new Date();
                    } else {
                        int diff = secondsBetween(connectStartTime, new Date());
                        if (diff >= 20) {
                            stopVpn();
                            try {
                                XD_TUNNEL.getInstance().stop();
                            } catch (Exception e) {
                            }
                            showDisconnected();
                            // The user sees a warning banner for 5 s, and the failed server's IP
                            // is reported below.
                            showStatusBanner("warning", 5000, settings.translate("ERROR"), settings.translate("Try Again Click Connect"));
                            connectStartTime = null;
                            // --- RESET NORMAL DOMAIN INDEX ---
                            num_config_server = 0;
                            try {
                                // The report goes to the next endpoint from the shared rotation,
                                // so it also counts toward the endpoint cap; any exception while
                                // building or sending it is ignored.
                                RequestBuilder.post(nextFallbackDomain()).addBodyParameter("auth", buildRequestSignature()).addBodyParameter("command", "err_ip").addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(versionCode)).addBodyParameter("username", getAndroidId()).addBodyParameter("ip", real_ip).setPriority(RequestPriority.LOW).build().getAsString(new ResponseCallback() {
                                    @Override
                                    public void onError(NetworkError anError) {
                                    }

                                    @Override
                                    public void onResponse(String response) {
                                    }
                                });
                            } catch (Exception ex) {
                            }
                        }
                    }
                    // Rescheduled after a timeout too, but by then the state is "disconnected", so
                    // the next tick does nothing.
                    scheduleConnectWatchdog();
                }
            }
        }, 2500);
    }

    public static int secondsBetween(Date startTime, Date endTime) {
        // Truncates toward zero: 20999 ms gives 20 s, so the 20 s limit triggers only once a full
        // 20 s has passed.
        long interval = endTime.getTime() - startTime.getTime();
        return (int) TimeUnit.MILLISECONDS.toSeconds(interval);
    }

    private String getSelectedVpnType(RadioGroup rdg) {
        // Unknown ids, including rdXD, map to "xd_tunnel".
        RadioButton b = findViewById(rdg.getCheckedRadioButtonId());
        if (b.getId() == R.id.rdashad) {
            return "xd_sh";
        } else if (b.getId() == R.id.rdray) {
            return "xd_ray";
        } else {
            return "xd_tunnel";
        }
    }

    /**
     * Stops every path in turn: the UI is marked disconnected, the V service, VpnController, then
     * the OpenVPN service when it and getManagement() are present. Failures in the first two steps
     * do not prevent the others.
     */
    public void stopVpn() {
        try {
            MainActivity.getInstance().showDisconnected();
        } catch (Exception e) {

        }
        try {
            Utils.INSTANCE.stopVService(this);
        } catch (Exception e) {
        }
        VpnController.disconnect(this);
        OpenVPNService service = VpnActivityBase.vpnService;
        // The OpenVPN path is stopped only if the shared service and its management link both
        // exist.
        if (service != null && service.getManagement() != null) {
            VpnActivityBase.vpnService.getManagement().stopVPN(false);
        }
    }

    public void vibrateOnUi() {
        // The vibration runs on the UI thread, so the ping worker and service callbacks can call
        // this.
        runOnUiThread(this::vibrateDevice);
    }

    public void startConnect() {
        // The button stays dimmed and disabled until applyConfig's 2 s callback or a cancel
        // restores it.
        statusText.setText(settings.translate("finding server"));
        findViewById(R.id.wp).setAlpha(0.5f);
        findViewById(R.id.wp).setEnabled(false);
        // fetch a config after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each new attempt starts with a fresh failure budget of max_count_ping.
                pingCount = 0;
                fetchConfig();
            }
        }, 1000);
    }

    private void onInitFinished() {
        // A missing, empty or unparseable server list restarts the process; restartApp does not
        // return, so the fade below only runs with a usable list.
        if (settings.prefs.getString("server_list", "").equals("")) {
            restartApp();
        } else {
            try {
                if (new JSONArray(settings.prefs.getString("server_list", "")).length() <= 0) {
                    restartApp();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                restartApp();
            }
        }
        // Splash and main layout fade at the same time over 500 ms.
        fadeOutView(splashLayout);
        fadeInLayout(mainLayout);
        scheduleUiRefresh(0);
        refreshProtocolOptions();
        // The status view is set from the current service state so a tunnel that survived the
        // splash shows correctly.
        if (isVpnRunning()) {
            showConnected();
        } else if (isVpnServiceActive()) {
            showConnecting();
        } else {
            showDisconnected();
        }
    }

    public void requestNotificationPermission() {
        try {
            // After two recorded denials, the prompt is no longer shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && settings.prefs.getInt("deny_POST_NOTIFICATIONS", 0) < 2) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 112);
            }
        } catch (Exception e) {

        }
    }

    private void loadAdsIfNeeded() {
        // The unit ids come from preferences, empty before the first successful initialize;
        // results go to the two listener classes and showNativeAd.
        InterstitialAd.load(this, settings.prefs.getString("InterstitialUnitId", ""), new InterstitialAdListener(this));
        new AdLoader(this, settings.prefs.getString("NativeUnitId", ""), this::showNativeAd, new AdLoadFailListener(this)).load();
    }

    private void onRatingSubmit(ScaleRatingBar ratingBar, BottomSheetDialog dialog, View view) {
    }

    private void openLink(String url, View v) {
        final String appPackageName = getPackageName();
        try {
            // A URL with no app to handle it falls through to the catch below.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("hvhhvuh" + appPackageName)));
        }
    }

    private void showMenuDialog() {
        // Menu sheet: one button reshows the stored notification and another opens the settings
        // sheet.
        BottomSheetDialog dialog3 = new BottomSheetDialog(MainActivity.this, R.style.CustomBottomSheetDialogTheme);
        dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog3.setContentView(R.layout.view_menu);
        dialog3.setCancelable(true);

        dialog3.findViewById(R.id.showNoticeBtn).setOnClickListener((v) -> onShowNoticeClick(dialog3, v));

        dialog3.findViewById(R.id.settingsBtn).setOnClickListener((v) -> onSettingsClick(dialog3, v));
        dialog3.findViewById(R.id.cancel_btn3).setOnClickListener((v) -> onNoOpClick(dialog3, v));
        settings.applyLanguage(dialog3.findViewById(R.id.ll));
        dialog3.show();
    }

    private boolean hasInternetConnection() {
        // Only Wi-Fi or mobile links count; other links such as a VPN alone count as no
        // connection, while an exception counts as connected so a failed check does not block
        // startup.
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            for (NetworkInfo ni : cm.getAllNetworkInfo()) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected()) {
                    wifiConnected = true;
                }
                if (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected()) {
                    mobileConnected = true;
                }
            }
        } catch (Exception e) {
            Log.e("--->", "internet check");
            return true;
        }
        return wifiConnected || mobileConnected;
    }

    public boolean isVpnNetworkActive() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            for (NetworkInfo ni : cm.getAllNetworkInfo()) {
                // Any connected network whose type name is "VPN" counts, including another app's
                // VPN; errors return false.
                if ("VPN".equalsIgnoreCase(ni.getTypeName()) && ni.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("--->", "vpn check");
        }
        return false;
    }

    private void onNoOpClick(BottomSheetDialog dialog, View view) {
    }

    private void onShowNoticeClick(BottomSheetDialog dialog, View view) {
        // The menu closes first so the message sheet is not stacked under it.
        dialog.dismiss();
        showMessageDialog(settings.prefs.getString("notification", "please try again later"));
    }

    private void showSettingsSheet() {
        BottomSheetDialog dialog3 = new BottomSheetDialog(MainActivity.this, R.style.CustomBottomSheetDialogTheme);
        dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog3.setContentView(R.layout.view_setting);
        dialog3.setCancelable(true);

        LinearLayout gmaill = dialog3.findViewById(R.id.ga);
        LinearLayout share2 = dialog3.findViewById(R.id.sa);
        LinearLayout ta = dialog3.findViewById(R.id.donet);

        share2.setOnClickListener((v) -> onContinueRateClick(dialog3, v));
        gmaill.setOnClickListener((v) -> onSecondOptionClick(dialog3, v));
        ta.setOnClickListener((v) -> onThirdOptionClick(dialog3, v));
        settings.applyLanguage(dialog3.findViewById(R.id.ll));
        dialog3.show();
    }

    private void onSettingsClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        showSettingsSheet();
    }

    private void showMessageDialog(String message) {
        BottomSheetDialog noticeDialog = new BottomSheetDialog(MainActivity.this, R.style.CustomBottomSheetDialogTheme);
        noticeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noticeDialog.setContentView(R.layout.notice_msg);
        TextView messageText = noticeDialog.findViewById(R.id.msg);
        // The message goes through translate, so server text that matches a language key is shown
        // localized.
        messageText.setText(settings.translate(message));
        settings.applyLanguage(noticeDialog.findViewById(R.id.ll));
        noticeDialog.show();
    }

    private void onContinueRateClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        onRateLater();
    }

    private void onRateLater() {
    }

    private void restartActivity(BottomSheetDialog dialog, View view) {
        // Unlike restartApp this keeps the process: the activity finishes and a new instance
        // starts.
        dialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    private void restartAfterVpnWarning(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    private void onSecondOptionClick(BottomSheetDialog dialog, View view) {
    }

    private void onThirdOptionClick(BottomSheetDialog dialog, View view) {
    }

    private void vibrateDevice() {
        // A 50 ms pulse, using VibrationEffect on API 26 and up and the older call below it.
        Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(50);
        }
    }

    private void resetStatusView() {
        scheduleUiRefresh(0);
    }

    private void handleAdEvent(AdEvent event) {
    }

    private void runActivityTask() {
        new ActivityTask().execute(this);
    }

    private void showLangDialog(View view) {
        settings.showLanguageDialog();
    }

    private void showMenu(View view) {
        showMenuDialog();
    }

    private String getCurrentLangImage() {
        try {
            // Matches the stored "lang" (default "en") against each entry's "symbol" and returns
            // that entry's "img".
            JSONArray arr = new JSONArray(this.settings.prefs.getString("lang_list", ""));
            for (int j = 0; j < arr.length(); j++) {
                JSONObject job = arr.getJSONObject(j);
                if (job.getString("symbol").equals(this.settings.prefs.getString("lang", "en"))) {
                    return job.getString("img");
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // The literal text "null" is returned when no entry matches or the list cannot be parsed.
        return "null";
    }

    private static void dismissDialog(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    private void refreshSwitch(boolean isChecked) {

    }

    private void refreshAds() {

    }

    public void onConnectFailed() {
        Log.e("----->", "onConnectClose");
        // Stops both tunnels; the status view is reset through stopVpn's call to showDisconnected.
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stop();
        } catch (Exception e) {
        }
        connectionState.equals("connecting");
    }

    public void onConnectedCallback() {
        // Clearing the start mark and moving to "connected" stop the watchdog from timing this
        // connection out.
        connectStartTime = null;
        Log.e("========>", "CONNECTED");
        // After onDestroy the UI is not touched and connectionState is not moved to "connected".
        if (!resumed) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setConnectButtonEnabled(true);
                vibrateOnUi();
                // The full-screen sheet opens only now, after the connection is up; its timers
                // close it after 17 s.
                getInstance().showConnectingDialogOnUi();

                scheduleUiRefresh(0);

                // Re-enable UI controls
                findViewById(R.id.wp).setEnabled(true);
                findViewById(R.id.wp).setAlpha(1.0f);

                // Show success state in UI
                getInstance().showConnected();
            }
        });
    }

    public void setConnectButtonEnabled(boolean enable) {
        // Returns early when the activity is not resumed, like scheduleUiRefresh.
        if (!resumed) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(() -> refreshSwitch(enable));
    }

    public void showNoticeText(String message) {
        runOnUiThread(() -> showNoticeTextUi(message));
    }

    private void showNoticeTextUi(String message) {
    }


    private void animateBannerOut() {
        // Moves up 100 px in 300 ms, then down to 500 px in 200 ms, and only then becomes GONE.
        notificationBanner.animate().translationY(-100f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                notificationBanner.animate().translationY(500f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        notificationBanner.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public String decryptConfig(String s) {
        // The key is a secret part with a fixed suffix and the IV a fixed prefix with a secret
        // part; both are passed to CryptoUtil.decrypt with the cipher text.
        String key = settings.secrets.get6cf9409a3d91e55057d28a9114b6747a(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "openvpnMainActivity";
        String ivText = "thisToast" + settings.secrets.getb65b9f0ca59ce4652474c1aa7e0f15ba(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="));
        return CryptoUtil.decrypt(key, s, ivText);
    }

    // Pick a random server from the stored list and prepare its configuration
    private void fetchConfig() {
        // Each call, including each retry through onPingError or the catches below, picks a fresh
        // random server, so the same server can come up again.
        Log.e("=====>", "Getting Config ...");
        // Disable connect button
        findViewById(R.id.wp).setAlpha(0.5f);
        findViewById(R.id.wp).setEnabled(false);

        JSONObject config = new JSONObject();
        JSONObject jsonObject = null;
        JSONObject tunnelConfig = null;
        boolean useTunnel;
        try {

            JSONArray arr = new JSONArray(settings.prefs.getString("server_list", ""));
            int min = 0;
            int max = arr.length() - 1;
            Random ran = new Random();
            // nextInt(length) gives an index from 0 to length - 1; with 4 servers it is 0 to 3.
            int i = ran.nextInt(max - min + 1) + min;
            jsonObject = arr.getJSONObject(i);
            config.put("config", jsonObject.getString("config"));
            config.put("ray_config", jsonObject.getString("ray_config"));
            config.put("ray_config_options", jsonObject.getJSONObject("ray_config_options"));
            config.put("ip", jsonObject.getString("ip"));
            // Each flag defaults to true here when absent, unlike refreshProtocolOptions, where
            // the defaults are false.
            boolean anyEnabled = settings.prefs.getBoolean("global_enable_xd_tunnel", true) || settings.prefs.getBoolean("global_enable_xd_sh", true) || settings.prefs.getBoolean("global_enable_xd_ray", true);
            // xd_sh needs an enabled protocol, xd_tunnel and xd_ray always use the tunnel config
            useTunnel = anyEnabled && vpnType.equals("xd_sh") || vpnType.equals("xd_tunnel") || vpnType.equals("xd_ray");
            if (useTunnel) {
                // data_tunnel goes through two layers: CryptoUtil.decrypt with a secret-built key
                // and IV, then decryptConfig. The result must contain an entry for the effective
                // type, or another server is picked; each such pick counts as a failure.
                String encryptedTunnel = CryptoUtil.decrypt(settings.secrets.get4c0a51c7cda8932593d21e274efd1dff(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + settings.secrets.get0cd0ec5955f325c7587f7bda4554bcd6(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + settings.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")), jsonObject.getString("data_tunnel"), settings.secrets.get5c61c34891ec5879f6d658a16cf14e99(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + settings.secrets.get92a03cf1fe62000e7ec664610003135c(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + settings.secrets.getfe85113606297a309881305f512359e7(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
                tunnelConfig = new JSONObject(decryptConfig(encryptedTunnel));
                // The counter is raised only when the entry is missing; example: at pingCount 9 a
                // missing entry raises it to 10, the retry is skipped, and the check below then
                // gives up.
                if (!tunnelConfig.has(getEffectiveVpnType()) && ++pingCount < max_count_ping) {
                    fetchConfig();
                    return;
                }
                Log.e("----->", "FIND CONFIG");
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
            applyConfig(null);
            return;
        }
        // Reached for every tunnel type; for any other type, such as "openvpn", useTunnel is false
        // and the config is applied with no ping.
        if (useTunnel) {
            try {
                if (vpnType.equals("xd_tunnel") || vpnType.equals("xd_sh") || vpnType.equals("xd_ray")) {
                    Log.e("====>", "ping");
                    Log.e("====>", jsonObject.getString("ip"));
                    // pingCount is raised on each failure (a failed ping, a missing entry, an error).
                    // On the tenth the counter resets and applyConfig(null) ends the process.
                    if (pingCount >= max_count_ping) {
                        pingCount = 0;
                        statusText.setText(settings.translate("Try Again"));
                        applyConfig(null);
                        return;
                    }
                    // The encrypted tunnel data of the chosen server is kept for use outside this
                    // activity.
                    settings.editor.putString("data_tunnel", jsonObject.getString("data_tunnel")).apply();
                    // The CheckPing flag of the type's entry decides whether pingServer actually
                    // runs ping or accepts the server at once.
                    startPingThread(config, tunnelConfig, tunnelConfig.getJSONObject(getEffectiveVpnType()).getBoolean("CheckPing"));
                    return;
                }
            } catch (Exception e) {
                // Any failure here, such as a missing entry after the budget is spent, counts as
                // one more failure and retries with another random server.
                Log.e("===========>", "ERROR::::::::::::::" + e);
                pingCount++;
                fetchConfig();
                return;
            }
        }
        applyConfig(config);
    }

    private String getEffectiveVpnType() {
        // xd_ray has no entry of its own and shares the xd_tunnel entry; xd_sh and xd_tunnel use
        // their own names.
        return vpnType.equals("xd_ray") ? "xd_tunnel" : vpnType;
    }

    // Ping VPN server
    private void pingServer(boolean shouldPing, JSONObject serverConfig, JSONObject tunnelConfig) {
        try {
            // Without a ping the budget is reset and the config is applied on the UI thread at
            // once.
            if (!shouldPing) {
                pingCount = 0;
                Log.e("===========>", "Success Ping (Don't Need Ping)");

                runOnUiThread(() -> {
                    onConfigReadyUi(serverConfig);
                });
                return;
            }

            String pingHost;
            try {
                // A missing entry or host_ping restarts the process from this worker thread.
                JSONObject tunnelEntry = tunnelConfig.getJSONObject(getEffectiveVpnType());
                pingHost = tunnelEntry.getString("host_ping");
            } catch (JSONException e) {
                restartApp();
                e.printStackTrace();
                return;
            }

            // Two echo requests with a 2 s wait each; the exit code of the ping process alone
            // decides success.
            Process pingProcess = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "2", "-W", "2", pingHost});
            int exitValue = pingProcess.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));

            while (reader.readLine() != null) ;
            pingProcess.destroy();

            // Exit code 0 resets the failure budget; any other code counts as a failure through
            // onPingError, which fetches again.
            if (exitValue == 0) {
                pingCount = 0;
                Log.e("===========>", "Success Ping");

                runOnUiThread(() -> {
                    onPingOk(serverConfig);
                });
            } else {
                runOnUiThread(() -> {
                    onPingError();
                });
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            runOnUiThread(this::onPingError);
        }
    }

    private void onConfigReadyUi(JSONObject config) {
        // If the user left while the server was being checked, the attempt is dropped: the button
        // is restored, both tunnels stop, and the config is not applied.
        statusText.setText(settings.translate(connectionState));
        // Handle app closed during ping
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.wp).setAlpha(1.0f);
            findViewById(R.id.wp).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception e) {
            }
            try {
                connectingDialog.dismiss();
            } catch (Exception e) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        applyConfig(config);
    }

    private void onPingOk(JSONObject config) {
        // Same guard as onConfigReadyUi, used after a successful ping.
        statusText.setText(settings.translate(connectionState));
        // Handle app closed during ping
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.wp).setAlpha(1.0f);
            findViewById(R.id.wp).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stop();
            } catch (Exception e) {
            }
            try {
                connectingDialog.dismiss();
            } catch (Exception e) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        applyConfig(config);

    }

    private void onPingError() {
        Log.e("===========>", "Error Ping - Getting new Config");
        // One failed ping uses one unit of the max_count_ping budget and then tries another random
        // server.
        pingCount++;
        fetchConfig();
    }

    private void showRetryButton() {
        // Runs 15 s after the sheet opens and offers the rst2 button to abandon the attempt.
        connectingDialog.findViewById(R.id.rst2).setVisibility(View.VISIBLE);
        scheduleUiRefresh(0);
    }

    private void onConnectSuccess() {
        // Runs at 17 s; the success banner appears only if the tunnel still reports running at
        // that moment.
        connectingDialog.dismiss();
        if (isVpnRunning()) {
            showStatusBanner("success", 5000, settings.translate("CONNECTED"), settings.translate("Connected WorldWide"));
        }
        scheduleUiRefresh(0);
    }

    /**
     * When showCard is true, a clickable image card is shown; otherwise the card hides and the text
     * goes to showNoticeText.
     */
    private void showBanner(boolean showCard, String url, String img, String noticeTextIfNoBanner) {
        CardView card = findViewById(R.id.cl2);
        if (showCard) {
            card.setVisibility(View.VISIBLE);
            card.setOnClickListener(v -> openUrl(url, v));
            ImageView image = findViewById(R.id.imangeTwo);

            Picasso.get().load(img).into(image);


        } else {
            card.setVisibility(View.GONE);
            showNoticeText(noticeTextIfNoBanner);
        }
    }

    private void openUrl(String u, View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
        startActivity(intent);
    }

    private void startVpnService() {
        // Each type starts XD_TUNNEL only when its global flag is enabled (default true);
        // otherwise it falls back to a direct OpenVPN start, or a ray start for xd_ray.
        if (this.vpnType.equals("xd_sh")) {
            if (!settings.prefs.getBoolean("global_enable_xd_sh", true)) {
                startVpnWithProtocol("openvpn");
            } else {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_sh");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            }
        } else if (this.vpnType.equals("xd_tunnel")) {
            if (!settings.prefs.getBoolean("global_enable_xd_tunnel", true)) {
                startVpnWithProtocol("openvpn");
            } else {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            }
        } else {
            if (this.vpnType.equals("xd_ray")) {
                if (settings.prefs.getBoolean("global_enable_xd_ray", true)) {
                    Intent intent = new Intent(this, XD_TUNNEL.class);
                    intent.putExtra("action", "start");
                    intent.putExtra("type", "xd_tunnel");
                    // xd_ray starts XD_TUNNEL as type xd_tunnel with which_vpn "rayvpn", matching
                    // getEffectiveVpnType.
                    intent.putExtra("which_vpn", "rayvpn");
                    startService(intent);
                } else {
                    startVpnWithProtocol("rayvpn");
                }
            } else {
                startVpnWithProtocol("openvpn");
            }
        }
        // Clearing the mark makes the watchdog's first tick the new start.
        connectStartTime = null;
        scheduleConnectWatchdog();
    }

    public void restartApp() {
        // Queues a fresh MainActivity in a new task, finishes this one, then ends the process, so
        // counters, sInstance and static fields all start over.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 124 is the update flow's code: a toast is shown and the check runs again, so the prompt
        // returns while an update is still available.
        if (requestCode == 124) {
            Toast.makeText(getApplicationContext(), "Please Update to latest version", Toast.LENGTH_LONG).show();
            registerUpdateListener();
        }

        // Only RESULT_OK starts a service: code 70 calls VPNLaunchHelper.startOpenVpn with the
        // profile, and code 71 calls Utils.startVServiceFromToggle.
        if (resultCode == RESULT_OK) {
            // Any other code, or any result other than RESULT_OK, starts nothing.
            switch (requestCode) {
                case 70:
                    VPNLaunchHelper.startOpenVpn(getProfile(), this);
                    break;
                case 71:
                    Utils.INSTANCE.startVServiceFromToggle(this);
                    break;
            }
        }
    }

    private void hideNotificationBanner() {
        // Disabled at once so it cannot be tapped while it animates; GONE is also forced after 1 s
        // in case the animation does not finish.
        notificationBanner.setEnabled(false);
        animateBannerOut();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationBanner.setVisibility(View.GONE);
            }
        }, 1000);
    }

    public String buildRequestSignature() {
        // The stamp is the UTC date and hour, so the signature changes once an hour and both sides
        // must agree on the hour.
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'");
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String currentTime = sdf.format(dt);
        // The stamp sits between two secret parts, and the resulting text is hashed below.
        String data_value_tmp = settings.secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + currentTime + settings.secrets.get4b01a51dee9e3a205824aea188bb4a02(CryptoUtil.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="));
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data_value_tmp.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Each byte is masked to 0–255 and padded to two hex digits (0x0a gives "0a"), so
                // the result is always 64 characters.
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception ex) {
            // If SHA-256 is unavailable the activity finishes and the fixed text "xxxx" is
            // returned.
            finish();
            return "xxxx";
        }
    }

    public void showStatusBanner(String type, int durationMs, String title, String message) {

        // Enable and show the banner view
        notificationBanner.setEnabled(true);
        // Re-enabled because hideNotificationBanner disables it.
        notificationBanner.setVisibility(View.VISIBLE);


        // Change icon based on type (success or warning)
        ImageView icon = notificationBanner.findViewById(R.id.icon);
        // Only "success" and "warning" change the icon; any other type keeps the previous one.
        if (type.equals("success")) {
            icon.setImageResource(R.drawable.success);
        } else if (type.equals("warning")) {
            icon.setImageResource(R.drawable.warning);
        }

        // Set title and message
        TextView titleView = notificationBanner.findViewById(R.id.title);
        titleView.setText(settings.translate(title));

        TextView messageView = notificationBanner.findViewById(R.id.subtitle);
        messageView.setText(settings.translate(message));

        // Start 500px below the resting position
        notificationBanner.setTranslationY(500f);

        // Slide up past the resting position
        notificationBanner.animate()
                .translationY(-100f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Settle at the resting position
                        notificationBanner.animate()
                                .translationY(0f)
                                .setDuration(200)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Animation complete
                                    }
                                });
                    }
                });

        // Schedule automatic hide after duration
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After durationMs the banner slides out through animateBannerOut.
                animateBannerOut();
            }
        }, durationMs);
    }

    @Override
    public Intent getLaunchIntent() {
        // SINGLE_TOP reuses this activity if it is already on top instead of stacking a new one.
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), MainActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private void refreshProtocolOptions() {

        // All three radios start hidden and each is shown only if its global flag is set (default
        // false here).
        findViewById(R.id.rdXD).setVisibility(View.GONE);
        findViewById(R.id.rdashad).setVisibility(View.GONE);
        findViewById(R.id.rdray).setVisibility(View.GONE);

        List<String> types = new ArrayList<>();
        if (settings.prefs.getBoolean("global_enable_xd_tunnel", false)) {
            types.add("xd_tunnel");
            findViewById(R.id.rdXD).setVisibility(View.VISIBLE);
        }
        if (settings.prefs.getBoolean("global_enable_xd_sh", false)) {
            types.add("xd_sh");
            findViewById(R.id.rdashad).setVisibility(View.VISIBLE);
        }
        if (settings.prefs.getBoolean("global_enable_xd_ray", false)) {
            types.add("xd_ray");
            findViewById(R.id.rdray).setVisibility(View.VISIBLE);
        }

        // A stored type that is not enabled is replaced by default_protocol (default xd_tunnel),
        // which is not itself checked against the enabled list.
        if (!types.contains(settings.prefs.getString("VpnType", "xd_sh"))) {
            settings.editor.putString("VpnType", settings.prefs.getString("default_protocol", "xd_tunnel")).apply();
        }

        if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
            protocolGroup.check(R.id.rdashad);
        } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
            protocolGroup.check(R.id.rdray);
        } else {
            protocolGroup.check(R.id.rdXD);
        }

        // With one option or none the choice is pointless, so every radio is hidden again.
        if (types.size() <= 1) {
            findViewById(R.id.rdXD).setVisibility(View.GONE);
            findViewById(R.id.rdashad).setVisibility(View.GONE);
            findViewById(R.id.rdray).setVisibility(View.GONE);
        }
        vpnType = settings.prefs.getString("VpnType", "xd_tunnel");
        // With no type enabled the type becomes "openvpn", which startVpnService sends to a plain
        // OpenVPN start, and all radios are unchecked; example: all three flags false gives
        // vpnType "openvpn" and no visible radio.
        if (!settings.prefs.getBoolean("global_enable_xd_sh", false) && !settings.prefs.getBoolean("global_enable_xd_tunnel", false) && !settings.prefs.getBoolean("global_enable_xd_ray", false)) {
            vpnType = "openvpn";
            settings.editor.putString("VpnType", vpnType).apply();


            findViewById(R.id.rdXD).setVisibility(View.GONE);
            findViewById(R.id.rdashad).setVisibility(View.GONE);
            findViewById(R.id.rdray).setVisibility(View.GONE);

            ((RadioButton) findViewById(R.id.rdXD)).setChecked(false);
            ((RadioButton) findViewById(R.id.rdashad)).setChecked(false);
            ((RadioButton) findViewById(R.id.rdray)).setChecked(false);
        }

    }


}
