// Stand-in for the OpenVPN engine's status holder (no tunnel): keeps the connection level and
// tells its observers of every change.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_START, LEVEL_CONNECTING, LEVEL_CONNECTED, LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED,
        LEVEL_CONNECT_CLOSED, LEVEL_WAITING_FOR_USER_INPUT, UNKNOWN_LEVEL
    }

    public interface StateObserver {
        void updateState(String state, String message, int resId, ConnectionStatus level);
    }

    private static final List<StateObserver> OBSERVERS = new CopyOnWriteArrayList<>();
    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void addObserver(StateObserver observer) {
        OBSERVERS.add(observer);
    }

    public static void removeObserver(StateObserver observer) {
        OBSERVERS.remove(observer);
    }

    /** Sets the state and tells every observer. */
    public static void updateStateString(String state, String message, int resId, ConnectionStatus newLevel) {
        level = newLevel;
        for (StateObserver observer : OBSERVERS) {
            observer.updateState(state, message, resId, newLevel);
        }
    }

    /** Logs an error given as a string resource id. */
    public static void logError(int resId) {
        Log.e("OpenVPN", "error, string resource " + resId);
    }

    /** Connecting. */
    public static boolean h() {
        return level == ConnectionStatus.LEVEL_START || level == ConnectionStatus.LEVEL_CONNECTING;
    }

    /** Connected. */
    public static boolean i() {
        return level == ConnectionStatus.LEVEL_CONNECTED;
    }

    /** Connecting, connected or waiting for the user's consent. */
    public static boolean j() {
        return h() || i() || k();
    }

    /** Waiting for the user's consent. */
    public static boolean k() {
        return level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT;
    }

    /** A connection is up or on its way. */
    public static boolean l() {
        return h() || i();
    }
}
