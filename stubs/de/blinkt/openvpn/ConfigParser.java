// Stand-in for the OpenVPN for Android client's .ovpn parser (no Maven artifact). Reads what
// OvpnConfigBuilder writes: option lines, inline <tag> blocks, remote lines and <auth-user-pass>.
package de.blinkt.openvpn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private boolean allowInline;
    private VpnProfile profile;

    /** Whether inline blocks are accepted. */
    public void setAllowInline(boolean allowInline) {
        this.allowInline = allowInline;
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        VpnProfile p = new VpnProfile();
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && !line.startsWith("</")) {
                if (!allowInline) {
                    throw new ConfigParseError("inline block not allowed: " + line);
                }
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                String inner;
                while ((inner = in.readLine()) != null && !inner.trim().equals("</" + tag + ">")) {
                    body.append(inner).append('\n');
                }
                if (inner == null) {
                    throw new ConfigParseError("unterminated <" + tag + ">");
                }
                // Only <ca> and <auth-user-pass> blocks are kept here, and any other inline block,
                // such as <cert> or <key>, is read and dropped. The OpenVPN for Android parser
                // keeps those too.
                if (tag.equals("ca")) {
                    p.mCaFilename = "[[INLINE]]" + body;
                } else if (tag.equals("auth-user-pass")) {
                    String[] lines = body.toString().split("\n");
                    if (lines.length < 2) {
                        throw new ConfigParseError("auth-user-pass needs user and password");
                    }
                    p.setCredentials(new String[]{lines[0], lines[1]});
                }
                continue;
            }
            String[] parts = line.split("\\s+");
            if (parts[0].equals("remote")) {
                if (parts.length < 3) {
                    throw new ConfigParseError("remote needs host and port: " + line);
                }
                p.remotes.add(new String[]{parts[1], parts[2], parts.length > 3 ? parts[3] : "udp"});
                if (p.mServerName == null) {
                    p.mServerName = parts[1];
                    p.mServerPort = parts[2];
                }
            } else {
                p.options.add(line);
            }
        }
        profile = p;
    }

    public VpnProfile getProfile() {
        return profile;
    }
}
