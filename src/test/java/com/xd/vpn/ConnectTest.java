package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

/** J6 connect, J7 cancel, J8 disconnect, J9 watchdog, J10 engine events, and the rules they rest on. */
public class ConnectTest extends AppTestBase {

    private static void waitQuietly() {
        try {
            Start.waitFor(() -> false);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void connectGoesThroughTheTunnelServiceToOpenVpnAndShowsTheSuccessBanner() throws Exception {
        MainActivity activity = launch();
        tapConnect(activity);
        assertEquals("Connecting", status(activity));
        Intent start = nextStartedService();
        assertEquals("xd_tunnel", start.getStringExtra("type"));
        assertEquals("openvpn", start.getStringExtra("which_vpn"));
        Start.startTunnel(start);
        Start.idleFor(1000);
        assertEquals("Connected", status(activity));

        VpnProfile profile = activity.getProfile();
        String ip = activity.settings.prefs.getString("real_ip", "");
        assertTrue(profile.config.contains("remote " + ip + " "));
        assertNotEquals("the server whose ping fails is never used", "192.0.2.12", ip);
        assertTrue(profile.p0 && !profile.Y && !profile.M && profile.L);
        assertTrue(sheet().contains("Connecting"));
        Start.idleFor(17000);
        assertFalse(sheet().contains("Connecting"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificationBanner).getVisibility());
        assertEquals("CONNECTED", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theRayProtocolGoesThroughTheConsentScreenAndResult71() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.rdray).performClick();
        assertEquals("xd_ray", activity.settings.prefs.getString("VpnType", ""));
        tapConnect(activity);
        Intent start = nextStartedService();
        assertEquals("rayvpn", start.getStringExtra("which_vpn"));
        ShadowVpnService.setPrepareResult(new Intent());
        Start.startTunnel(start);
        assertEquals(71, org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        Start.grantVpnConsent(activity);
        Start.idleFor(1000);
        assertEquals("Connected", status(activity));
        assertEquals(Boolean.TRUE, activity.mainViewModel.isRunning().getValue());
    }

    @Test
    public void xdShWithoutPingStartsTheTunnelServiceAsXdSh() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.rdashad).performClick();
        tapConnect(activity);
        Intent start = nextStartedService();
        assertEquals("xd_sh", start.getStringExtra("type"));
        assertEquals("openvpn", start.getStringExtra("which_vpn"));
    }

    @Test
    public void aFailedPingTriesAnotherServerAndTheTenthFailureEndsTheProcess() throws Exception {
        JSONArray servers = server.data.getJSONArray("server_list");
        server.data.put("server_list", new JSONArray().put(servers.get(2)).put(servers.get(0)));
        MainActivity activity = launch();
        connect(activity);
        assertEquals("Connected", status(activity));
        assertEquals("192.0.2.10", activity.settings.prefs.getString("real_ip", ""));
        activity.stopVpn();

        server.data.put("server_list", new JSONArray().put(servers.get(2)));
        MainActivity second = launch();
        ShadowVpnService.setPrepareResult(null);
        Start.idleFor(3000);
        second.findViewById(R.id.wp).performClick();
        Start.idleFor(1000);
        expectExit(ConnectTest::waitQuietly);
    }

    @Test
    public void anInterruptedPingTriesAgain() throws Exception {
        JSONArray servers = server.data.getJSONArray("server_list");
        server.data.put("server_list", new JSONArray().put(servers.get(0)));
        MainActivity activity = launch();
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.wp).performClick();
        Start.idleFor(1000);
        Start.waitFor(() -> pingThread() != null);
        pingThread().interrupt();
        Start.waitFor(() -> activity.connectionState.equals("connecting"));
        assertEquals("Connecting", status(activity));
    }

    private static Thread pingThread() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("pingServer")))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    @Test
    public void aProtocolThatNoServerCarriesEndsTheProcessAfterTenPicks() throws Exception {
        JSONArray servers = server.data.getJSONArray("server_list");
        for (int i = 0; i < servers.length(); i++) {
            servers.getJSONObject(i).getJSONObject("data_tunnel").remove("xd_tunnel");
        }
        MainActivity activity = launch();
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.wp).performClick();
        expectExit(() -> Start.idleFor(1000));
    }

    @Test
    public void aTunnelConfigThatDoesNotDecryptEndsTheProcess() throws Exception {
        MainActivity activity = launch();
        System.setProperty("4c0a51c7cda8932593d21e274efd1dff", "wrongKy");
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.wp).performClick();
        expectExit(() -> Start.idleFor(1000));
        assertEquals("", CryptoUtil.decrypt("0123456789abcdef0123456789abcdef", "not base64 at all", "0123456789abcdef"));
    }

    @Test
    public void aTapWhileConnectingCancelsAndTheButtonReturnsAfterThreeSeconds() throws Exception {
        MainActivity activity = launch();
        tapConnect(activity);
        Start.idleFor(2000);
        View button = activity.findViewById(R.id.wp);
        button.performClick();
        assertEquals("Disconnected", status(activity));
        assertFalse(button.isEnabled());
        Start.idleFor(3000);
        assertTrue(button.isEnabled());
        assertFalse(VpnStatus.l());
    }

    /** Connects, lets the connecting sheet go, and taps the button again: the disconnect sheet. */
    private MainActivity tapDisconnect() throws InterruptedException {
        MainActivity activity = launch();
        connect(activity);
        Start.idleFor(17000);
        activity.findViewById(R.id.wp).performClick();
        return activity;
    }

    @Test
    public void disconnectAsksThenStopsTwentySecondsAfterConfirming() throws Exception {
        MainActivity activity = tapDisconnect();
        assertTrue(sheet().contains("Do you want to disconnect?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_disconnect).performClick();
        assertTrue(sheet().isEmpty());
        Start.idleFor(3000);
        activity.findViewById(R.id.wp).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_disconnect).performClick();
        assertEquals(List.of("Disconnecting", "Close"), sheet());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.disconnecting_progress).getVisibility());
        Start.idleFor(19000);
        assertEquals("Connected", status(activity));
        Start.idleFor(1000);
        assertEquals("Disconnected", status(activity));
        assertTrue(sheet().isEmpty());
        assertFalse(VpnStatus.l());
    }

    @Test
    public void aDisconnectDueWhilePausedHappensOnResume() throws Exception {
        MainActivity activity = tapDisconnect();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_disconnect).performClick();
        controller(activity).pause();
        Start.idleFor(20000);
        assertTrue(VpnStatus.i());
        controller(activity).resume();
        assertFalse(VpnStatus.l());
        assertEquals("Disconnected", status(activity));
    }

    @Test
    public void connectingForTwentySecondsStopsWarnsAndReportsTheIp() throws Exception {
        MainActivity activity = launch();
        tapConnect(activity);
        Start.idleFor(2500);
        MainActivity.connectStartTime = new Date(new Date().getTime() - 20000);
        Start.idleFor(2500);
        assertEquals("Disconnected", status(activity));
        assertEquals("ERROR", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        Start.waitFor(() -> commands().contains("err_ip"));
        Map<String, String> report = server.requests.get(commands().indexOf("err_ip"));
        assertTrue(activity.getProfile().config.contains("remote " + report.get("ip") + " "));
        assertNull(MainActivity.connectStartTime);
    }

    @Test
    public void engineEventsUpdateTheStatusAndFailuresStopEveryPath() throws Exception {
        MainActivity activity = launch();
        tapConnect(activity);
        Start.startTunnel(nextStartedService());
        VpnStatus.updateStateString("AUTH_FAILED", "", 0, ConnectionStatus.LEVEL_AUTH_FAILED);
        assertEquals("Disconnected", status(activity));
        Start.idleFor(1000);
        assertEquals("the engine on its way was stopped", "Disconnected", status(activity));
        for (ConnectionStatus failure : new ConnectionStatus[]{ConnectionStatus.LEVEL_CONNECT_CLOSED, ConnectionStatus.UNKNOWN_LEVEL}) {
            VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING);
            assertEquals("Connecting", status(activity));
            VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
            assertEquals("Connected", status(activity));
            VpnStatus.updateStateString("FAILED", "", 0, failure);
            assertEquals(failure.name(), "Disconnected", status(activity));
        }
    }

    @Test
    public void secondsBetweenTruncates() {
        assertEquals(19, MainActivity.secondsBetween(new Date(0), new Date(19999)));
        assertEquals(20, MainActivity.secondsBetween(new Date(0), new Date(20000)));
    }
}
