package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RadioGroup;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** J1 launch, J2 no internet, J3 foreign VPN warning, J4 server list, and the rules they rest on. */
public class LaunchTest extends AppTestBase {

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    @Test
    public void launchCountsShowsSplashThenMainScreenInTheCurrentState() throws Exception {
        MainActivity activity = create();
        assertEquals(1, activity.settings.prefs.getInt("open_main_app", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(R.id.rdashad, ((RadioGroup) activity.findViewById(R.id.rdg)).getCheckedRadioButtonId());
        Start.idleFor(1499);
        assertTrue(commands().isEmpty());
        Start.idleFor(1);
        Start.waitFor(() -> !activity.settings.prefs.getString("server_list", "").isEmpty());
        assertEquals(List.of("initialize"), commands());
        Start.idleFor(10000);
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLL).getVisibility());
        assertEquals("Disconnected", status(activity));
        assertEquals(2, create().settings.prefs.getInt("open_main_app", 0));
    }

    @Test
    public void withoutInternetTheSheetShowsAndItsButtonRecreatesTheScreen() throws Exception {
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", false));
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        MainActivity activity = create();
        assertTrue(sheet().contains("No internet connection"));
        Start.idleFor(1500);
        settle();
        assertTrue(commands().isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.rst).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aForeignVpnIsWarnedOfOnceAndHoldsBackTheRequest() throws Exception {
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_VPN, network(ConnectivityManager.TYPE_VPN, "VPN", true));
        MainActivity activity = create();
        Start.idleFor(1500);
        assertTrue(sheet().contains("Another VPN is active"));
        settle();
        assertTrue(commands().isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.restartBtn).performClick();
        assertTrue(activity.isFinishing());

        launch();
        assertEquals(List.of("initialize"), commands());
    }

    @Test
    public void serverListIsStoredAndTheLanguageListShowsOnTheFirstRunOnly() throws Exception {
        MainActivity activity = launch();
        assertEquals(3, new JSONArray(activity.settings.prefs.getString("server_list", "")).length());
        assertEquals("test-interstitial", activity.settings.prefs.getString("InterstitialUnitId", ""));
        assertEquals("xd_tunnel", activity.settings.prefs.getString("VpnType", ""));
        assertEquals(server.data.getString("notification"), activity.settings.prefs.getString("notification", ""));
        assertEquals("Connected", activity.settings.translate("connected"));
        assertEquals(List.of("English", "Deutsch"), sheet());

        ShadowDialog.reset();
        launch();
        assertTrue(sheet().isEmpty());
    }

    @Test
    public void openMessageShowsOnEveryThirdLaunchWhenItChanged() throws Exception {
        String message = server.data.getString("open_message");
        launch();
        launch();
        assertFalse(sheet().contains(message));
        launch();
        assertTrue(sheet().contains(message));
        ShadowDialog.reset();
        for (int i = 4; i <= 6; i++) {
            launch();
        }
        assertFalse("the same text is not shown twice", sheet().contains(message));
    }

    @Test
    public void aRefusedAnswerIsToastedAndTheNextDomainTriedSixInAllThenTheProcessEnds() throws Exception {
        System.setProperty("4b01a51dee9e3a205824aea188bb4a02", "another-salt");
        MainActivity activity = create();
        Start.idleFor(1500);
        Start.waitFor(() -> commands().size() >= 6);
        settle();
        assertEquals(6, commands().size());
        assertEquals("wrong auth", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.settings.prefs.getString("server_list", "").isEmpty());
        expectExit(() -> Start.idleFor(10000));
    }

    @Test
    public void anAnswerMissingAKeyMovesOnToTheNextDomainKeepingWhatWasStored() throws Exception {
        server.data.remove("privacy_url");
        MainActivity activity = create();
        Start.idleFor(1500);
        Start.waitFor(() -> commands().size() >= 6);
        settle();
        assertEquals(6, commands().size());
        assertEquals("http://127.0.0.1/support", activity.settings.prefs.getString("support_url", ""));
        assertFalse(activity.settings.prefs.contains("privacy_url"));
    }

    @Test
    public void theSignatureHashesTheSecretsAroundTheUtcHour() throws Exception {
        MainActivity activity = create();
        String hour = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH'Z'"));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                (System.getProperty("c5c3b6f1606c45e7462a4fb4babec5f1") + hour + System.getProperty("4b01a51dee9e3a205824aea188bb4a02")).getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), activity.buildRequestSignature());
    }
}
