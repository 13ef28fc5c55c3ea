// Stand-in for the ray engine's utilities (no tunnel): Base64 decoding, and the ray service's
// start and stop. Started with imported share links it goes to connecting, then connected a
// second later; without links it reports an unknown failure. Its running state is broadcast to
// MainViewModel.
package v2ray.ang.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

public class Utils {
    public static final Utils INSTANCE = new Utils();
    public static final String ACTION_STATE = "v2ray.ang.action.STATE";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    public String decode(String text) {
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public boolean startVServiceFromToggle(Context context) {
        if (AngConfigManager.INSTANCE.allLinks().isEmpty()) {
            VpnStatus.updateStateString("NO_SERVER", "no imported server", 0, ConnectionStatus.UNKNOWN_LEVEL);
            return false;
        }
        running = true;
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING);
        handler.postDelayed(() -> {
            broadcast(context, true);
            VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        }, 1000);
        return true;
    }

    public void stopVService(Context context) {
        handler.removeCallbacksAndMessages(null);
        if (running) {
            running = false;
            broadcast(context, false);
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    private static void broadcast(Context context, boolean isRunning) {
        context.sendBroadcast(new Intent(ACTION_STATE).setPackage(context.getPackageName()).putExtra("running", isRunning));
    }
}
