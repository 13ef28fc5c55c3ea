// Stand-in for the VPN control library (no tunnel): a disconnect ends whatever the status holder
// shows as up, on its way or waiting for consent.
package vpncontrol;

import android.content.Context;

import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

public class VpnController {
    public static void disconnect(Context context) {
        if (VpnStatus.j()) {
            VpnStatus.updateStateString("USER_VPN_DISCONNECT", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }
}
