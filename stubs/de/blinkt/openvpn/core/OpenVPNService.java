// Stand-in for the OpenVPN engine's service (no tunnel): with a config it goes to connecting,
// then connected a second later; without one it reports an auth failure. Stopping reports
// not connected.
package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active;

    void start(VpnProfile profile) {
        if (profile.config == null || profile.config.isEmpty()) {
            l_2.H("AUTH_FAILED", "no config", 0, l_2.c_2.LEVEL_AUTH_FAILED);
            return;
        }
        active = true;
        l_2.H("CONNECTING", "", 0, l_2.c_2.LEVEL_CONNECTING);
        handler.postDelayed(() -> l_2.H("CONNECTED", "", 0, l_2.c_2.LEVEL_CONNECTED), 1000);
    }

    /** The connection's management. */
    public OpenVPNService r() {
        return this;
    }

    /** Stops the connection. */
    public void b(boolean replaceConnection) {
        handler.removeCallbacksAndMessages(null);
        if (active) {
            active = false;
            l_2.H("NOPROCESS", "", 0, l_2.c_2.LEVEL_NOTCONNECTED);
        }
    }
}
