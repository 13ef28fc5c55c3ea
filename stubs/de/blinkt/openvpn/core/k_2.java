// Stand-in for the OpenVPN engine's starter (no tunnel).
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;
import vpnbase.VpnActivityBase;

public class k_2 {
    /** Starts OpenVPN with the profile. */
    public static void f(VpnProfile profile, Context context) {
        OpenVPNService service = new OpenVPNService();
        VpnActivityBase.vpnService = service;
        service.start(profile);
    }
}
