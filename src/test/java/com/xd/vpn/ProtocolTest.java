/*
 * Checks MainActivity's protocol radios under Robolectric: which radio is checked, which ones are
 * hidden, and what the "VpnType" preference in the "settings" store holds. Each test shapes the
 * loopback server's initialize answer through server.data, or seeds the preference, before
 * launch(). It then reads the radio group and the preference back. The last test follows the case
 * where every protocol is disabled through to a live connection.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

/** J5 protocol choice, refreshProtocolOptions' fallbacks, and the OpenVPN path they lead to. */
public class ProtocolTest extends AppTestBase {

    /**
     * Id of the checked radio in the protocol group, or -1 when none is checked, as RadioGroup
     * reports it.
     */
    private static int checked(MainActivity activity) {
        return ((RadioGroup) activity.findViewById(R.id.rdg)).getCheckedRadioButtonId();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void theRadiosStoreTheProtocolUnlessAVpnIsActive() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.rdashad).performClick();
        assertEquals("xd_sh", activity.settings.prefs.getString("VpnType", ""));
        // Sets the stubbed VpnStatus to connected and tells its observers, so the next tap meets
        // the active-VPN guard without any real tunnel.
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        activity.findViewById(R.id.rdray).performClick();
        assertEquals("Disconnect VPN and Try Again", ShadowToast.getTextOfLatestToast());
        // Both the stored type and the checked radio stay on rdashad, so the guard must undo the
        // tap's check as well as skip the write.
        assertEquals("xd_sh", activity.settings.prefs.getString("VpnType", ""));
        assertEquals(R.id.rdashad, checked(activity));
    }

    @Test
    public void onlyEnabledProtocolsAreOfferedAndADisabledChoiceFallsBackToTheDefault() throws Exception {
        // The loopback AppServer answers each initialize from a fresh copy of server.data, so
        // edits made before launch() reach this launch's answer.
        server.data.put("global_enable_xd_ray", false).put("default_protocol", "xd_sh");
        // commit() writes synchronously, so the disabled xd_ray choice is already stored when the
        // activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("VpnType", "xd_ray").commit();
        MainActivity activity = launch();
        assertEquals("xd_sh", activity.settings.prefs.getString("VpnType", ""));
        assertEquals(R.id.rdashad, checked(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.rdXD));
        assertEquals(View.GONE, visibility(activity, R.id.rdray));

        // server.data still holds the first edit, so this launch sees both xd_ray and xd_sh
        // disabled, yet the stored type still falls back to the default xd_sh.
        server.data.put("global_enable_xd_sh", false);
        MainActivity single = launch();
        assertEquals("the default stays even when disabled", "xd_sh", single.settings.prefs.getString("VpnType", ""));
        assertEquals(View.GONE, visibility(single, R.id.rdXD));
        assertEquals(View.GONE, visibility(single, R.id.rdashad));
    }

    @Test
    public void withEveryProtocolDisabledOpenVpnStartsThroughResult70() throws Exception {
        server.data.put("global_enable_xd_tunnel", false).put("global_enable_xd_sh", false).put("global_enable_xd_ray", false);
        MainActivity activity = launch();
        // With no protocol enabled the type becomes "openvpn" and none of the three radios is
        // checked.
        assertEquals("openvpn", activity.settings.prefs.getString("VpnType", ""));
        for (int radio : new int[]{R.id.rdXD, R.id.rdashad, R.id.rdray}) {
            assertFalse(((RadioButton) activity.findViewById(radio)).isChecked());
        }
        tapConnect(activity);
        // No service is started by intent on this path; the OpenVPN stub's VPNLaunchHelper creates
        // OpenVPNService in-line instead.
        assertNull("no tunnel service", nextStartedService());
        // The stubbed OpenVPNService posts CONNECTED 1000 ms after CONNECTING, so this wait is
        // what turns the status to "Connected".
        Start.idleFor(1000);
        assertEquals("Connected", status(activity));
    }
}
