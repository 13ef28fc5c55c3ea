// Stand-in for the OpenVPN engine's starter (no tunnel).
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;
import vpnbase.VpnActivityBase;

public class VPNLaunchHelper {
    /** Starts OpenVPN with the profile. */
    public static void startOpenVpn(VpnProfile profile, Context context) {
        // Builds and starts the service object in-line; the library's helper starts OpenVPNService
        // through an intent.
        OpenVPNService service = new OpenVPNService();
        VpnActivityBase.vpnService = service;
        service.start(profile);
    }
}
