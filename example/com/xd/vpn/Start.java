package com.xd.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import appserver.AppServer;
import networking.RequestBuilder;

/**
 * The start: does Android's part and no more. It starts the server replacement on loopback, gives
 * the settings, launches MainActivity under Robolectric, runs its looper through the request and
 * the splash, taps connect, starts the service the app asks for, and prints what shows.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The secrets settings (system properties named as the Secrets getters), of the lengths the keys need. */
    static final String[][] SECRETS = {
            {"6bc7738a0c8132416105ddef25ae2a62", "d0m41nK3y-d0m41nK3y-d0m41nK3y-32"},
            {"16498eb79686a2dc2c552b15c2c1f7a0", "d0m41n-1v-16byte"},
            {"c5c3b6f1606c45e7462a4fb4babec5f1", "rayKeyPt-1"}, {"fc96fdf7c6c6fa130dfdbc406b26e68a", "rayKeyPt-2"},
            {"294ef20e05970de0c3cecab7e7456f65", "rayKeyPt-3"}, {"fb39e04e45558c0481b428be4277f04c", "rIv-1"},
            {"f592b0b72720d22def62f7f174831e74", "rIv-2"}, {"0907a9e8d3d05cafbb0ed6e92b26a932", "rIv3"},
            {"4c0a51c7cda8932593d21e274efd1dff", "tunKey1"}, {"0cd0ec5955f325c7587f7bda4554bcd6", "tunKey2"},
            {"5c61c34891ec5879f6d658a16cf14e99", "tIv-1"}, {"92a03cf1fe62000e7ec664610003135c", "tIv-2"},
            {"fe85113606297a309881305f512359e7", "tIv3"}, {"6cf9409a3d91e55057d28a9114b6747a", "cfgKey-13char"},
            {"b65b9f0ca59ce4652474c1aa7e0f15ba", "cfgIv-7"}, {"4b01a51dee9e3a205824aea188bb4a02", "signature-salt"}};

    static AppServer server;

    /** The host's part: settings, the server replacement, Picasso's provider (no manifest providers here). */
    static AppServer host() throws Exception {
        for (String[] secret : SECRETS) {
            System.setProperty(secret[0], secret[1]);
        }
        if (server != null) {
            server.stop();
        }
        server = new AppServer();
        System.setProperty(RequestBuilder.BASE_URL_PROPERTY, server.start());
        java.lang.reflect.Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.xd.vpn.com.squareup.picasso");
        return server;
    }

    /** Runs the main looper until the condition holds, letting other threads' answers land. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the service that the app last asked Android to start. */
    static void startRequestedService() {
        startTunnel(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Starts the tunnel service as Android would for the app's request. */
    static void startTunnel(Intent intent) {
        Robolectric.buildService(XD_TUNNEL.class, intent).create().startCommand(0, 1);
    }

    /** The user accepts the system's VPN consent screen that the app opened. */
    static void grantVpnConsent(MainActivity activity) {
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null);
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        return out;
    }

    static void print(String step, MainActivity activity) {
        boolean splash = activity.findViewById(R.id.splash).getVisibility() == View.VISIBLE;
        Dialog sheet = ShadowDialog.getLatestDialog();
        System.out.println("[" + step + "] status=\"" + ((TextView) activity.findViewById(R.id.textStatusConnect)).getText()
                + "\" screen=" + (splash ? "splash" : "main")
                + (sheet != null && sheet.isShowing() ? " sheet=" + texts(sheet.getWindow().getDecorView()) : ""));
    }

    @Test
    public void run() throws Exception {
        host();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        print("launched", activity);
        idleFor(1500);
        waitFor(() -> !activity.settings.prefs.getString("server_list", "").isEmpty());
        print("server list loaded (" + activity.settings.prefs.getString("lang", "en") + ")", activity);
        idleFor(10000);
        print("splash over", activity);

        activity.findViewById(R.id.wp).performClick();
        print("connect tapped: VPN consent asked", activity);
        grantVpnConsent(activity);
        activity.findViewById(R.id.wp).performClick();
        print("connect tapped after consent", activity);
        idleFor(1000);
        waitFor(() -> activity.connectionState.equals("connecting"));
        print("server picked", activity);
        startRequestedService();
        waitFor(() -> activity.connectionState.equals("connecting"));
        print("tunnel service started", activity);
        idleFor(1000);
        print("engine up", activity);
        idleFor(17000);
        print("17 s later", activity);
        controller.pause().stop().destroy();
        server.stop();
    }
}
