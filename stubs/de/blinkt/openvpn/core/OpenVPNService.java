// Stand-in for the OpenVPN engine's service (no tunnel): with a config it goes to connecting,
// then connected a second later; without one it reports an auth failure. Stopping reports
// not connected.
package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

/**
 * A plain object that posts fake states; ics-openvpn's OpenVPNService is an Android VpnService
 * that runs the OpenVPN process.
 */
public class OpenVPNService {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active;

    void start(VpnProfile profile) {
        if (profile.config == null || profile.config.isEmpty()) {
            VpnStatus.updateStateString("AUTH_FAILED", "no config", 0, ConnectionStatus.LEVEL_AUTH_FAILED);
            return;
        }
        active = true;
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING);
        handler.postDelayed(() -> VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED), 1000);
    }

    /** The connection's management. */
    public OpenVPNService getManagement() {
        return this;
    }

    /** Stops the connection. */
    public void stopVPN(boolean replaceConnection) {
        handler.removeCallbacksAndMessages(null);
        if (active) {
            active = false;
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }
}
