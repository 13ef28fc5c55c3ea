// Stand-in for the OpenVPN engine's management interface (no tunnel).
package de.blinkt.openvpn.core;

public interface VpnManagement {
    /** Stops the connection. */
    void b(boolean replaceConnection);
}
