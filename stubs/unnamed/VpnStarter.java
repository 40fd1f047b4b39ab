// Stand-in for the OpenVPN for Android client's launch helper (no Maven artifact): starts the
// stand-in OpenVpnService for the saved profile.
package unnamed;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.OpenVpnService;
import de.blinkt.openvpn.VpnProfile;

public class VpnStarter {

    public static void start(VpnProfile profile, Context context) {
        ProfileStore.save(profile);
        context.startService(new Intent(context, OpenVpnService.class));
    }
}
