// Stand-in for the VPN engine's base activity (no tunnel): holds the profile and the OpenVPN
// service, and hands the engine's state changes to the activity's StateListener.
package vpnbase;

import android.app.Activity;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * One static profile is shared by all instances. setStateListener replaces any earlier observer
 * and maps VpnStatus levels to StateListener calls, with waiting for user input calling nothing.
 * The observer stays registered until clearStateListener runs.
 */
public abstract class VpnActivityBase extends Activity {
    public static OpenVPNService vpnService;
    private static final VpnProfile PROFILE = new VpnProfile();

    public interface StateListener {
        void onStarted();

        void onUnknown();

        void onConnectClose();

        void onAuthFailed();

        void onStopped();

        void onConnecting();

        void onConnected();
    }

    private VpnStatus.StateObserver observer;

    public void setStateListener(StateListener listener) {
        clearStateListener();
        observer = (state, message, resId, level) -> {
            switch (level) {
                case LEVEL_START:
                    listener.onStarted();
                    break;
                case LEVEL_CONNECTING:
                    listener.onConnecting();
                    break;
                case LEVEL_CONNECTED:
                    listener.onConnected();
                    break;
                case LEVEL_NOTCONNECTED:
                    listener.onStopped();
                    break;
                case LEVEL_AUTH_FAILED:
                    listener.onAuthFailed();
                    break;
                case LEVEL_CONNECT_CLOSED:
                    listener.onConnectClose();
                    break;
                case UNKNOWN_LEVEL:
                    listener.onUnknown();
                    break;
                default:
                    break;
            }
        };
        VpnStatus.addObserver(observer);
    }

    public void clearStateListener() {
        if (observer != null) {
            VpnStatus.removeObserver(observer);
            observer = null;
        }
    }

    public VpnProfile getProfile() {
        return PROFILE;
    }

    /** Decrypts the server's OpenVPN config and keeps it in the profile. */
    public void loadConfig(String encryptedConfig) {
        PROFILE.config = decryptConfig(encryptedConfig);
    }

    public abstract String decryptConfig(String s);

    public abstract Intent getLaunchIntent();
}
