// Stand-in for the OpenVPN engine's profile (no tunnel): the config text and the flags the app sets.
package de.blinkt.openvpn;

public class VpnProfile {
    /** The OpenVPN config text. */
    public String config = "";
    /** Routes IPv4 through the VPN by default. */
    public boolean p0;
    /** Allows apps to bypass the VPN. */
    public boolean Y;
    /** Apps that bypass the VPN. */
    public String p = "";
    /** Blocks IPv4 outside the VPN. */
    public boolean M;
    /** Blocks IPv6 outside the VPN. */
    public boolean L;
}
