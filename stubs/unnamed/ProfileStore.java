// Stand-in for the OpenVPN for Android client's profile manager (no Maven artifact): keeps the
// profile the SDK last built, for the stand-in OpenVpnService to start.
package unnamed;

import de.blinkt.openvpn.VpnProfile;

public class ProfileStore {

    private static volatile VpnProfile lastProfile;

    public static void save(VpnProfile profile) {
        lastProfile = profile;
    }

    public static VpnProfile getLastProfile() {
        return lastProfile;
    }
}
