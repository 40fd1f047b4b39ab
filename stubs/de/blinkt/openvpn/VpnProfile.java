// Stand-in for the OpenVPN for Android client's VpnProfile (no Maven artifact): the parsed
// profile with the fields and calls the SDK uses.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.ResourceIds;

public class VpnProfile implements Serializable {
    public String mName;
    public String mConnectRetry;
    public String mServerName;
    public String mServerPort;
    public String mUsername;
    public String mPassword;
    public String mCaFilename;
    /** remote lines: host, port, proto */
    public final List<String[]> remotes = new ArrayList<>();
    public final List<String> options = new ArrayList<>();

    /** Sets user name and password ({user, password}). */
    public void setCredentials(String[] credentials) {
        mUsername = credentials[0];
        mPassword = credentials[1];
    }

    /** Checks the profile: no_error_found, or an error string id. */
    public int checkProfile() {
        if (remotes.isEmpty() || mCaFilename == null) {
            return ResourceIds.StringRes.error;
        }
        return ResourceIds.StringRes.no_error_found;
    }
}
