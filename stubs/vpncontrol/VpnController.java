// Stand-in for the VPN control library (no tunnel): a disconnect ends whatever the status holder
// shows as up, on its way or waiting for consent.
package vpncontrol;

import android.content.Context;

import de.blinkt.openvpn.core.l_2;

public class VpnController {
    public static void disconnect(Context context) {
        if (l_2.j()) {
            l_2.H("USER_VPN_DISCONNECT", "", 0, l_2.c_2.LEVEL_NOTCONNECTED);
        }
    }
}
