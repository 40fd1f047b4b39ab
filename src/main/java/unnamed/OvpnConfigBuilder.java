package unnamed;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.drariro.sdk.api.DrariRoConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Simple builder to create a string containing an OpenVPN configuration file.
 */
public class OvpnConfigBuilder {

    /**
     * Discovery options. When null, neither the options nor the tls-auth block is written, and the
     * tls-auth asset is not read.
     */
    Map<String, String> options;

    private String template;

    private String caCertificate;

    private String tlsAuthKey;

    private String deviceIdHash;

    private String devicePassword;

    private List<DiscoveryResponse.DiscoveryEntry> remotes;

    /**
     * Asset names for the template, the CA certificate and the tls-auth key. Instances come only
     * from of() or defaults().
     */
    public static class FileNames {
        private String configFile;
        private String caFile;
        private String tlsAuthFile;

        private FileNames() {
        }

        public static FileNames of(String configFile, String caFile, String tlsAuthFile) {
            FileNames names = new FileNames();
            names.configFile = configFile;
            names.caFile = caFile;
            names.tlsAuthFile = tlsAuthFile;
            return names;
        }

        public static FileNames defaults() {
            return of("client.ovpn", "ca.crt", "ta.key");
        }
    }

    /**
     * Creates and initializes the builder object with the necessary data (CA certificate, TLS,
     * config, etc.)
     *
     * @param assets        An assets manager to read files from
     * @param configuration The configuration provided by the SDK
     * @param remotes       The list of OpenVPN remote servers provided by Discovery.
     * @return A configured OvpnConfigBuilder object, ready to make an OpenVPN config string.
     */
    public static OvpnConfigBuilder create(AssetManager assets, DrariRoConfiguration configuration,
            List<DiscoveryResponse.DiscoveryEntry> remotes) {
        // null selects FileNames.defaults().
        return createWithFiles(assets, configuration, remotes, null);
    }

    /**
     * Creates and initializes the builder object with the necessary data (CA certificate, TLS,
     * config, etc.) Allows custom file names for the packaged configuration files.
     *
     * @param names         File name mapping
     * @return A configured OvpnConfigBuilder object, ready to make an OpenVPN config string.
     */
    public static OvpnConfigBuilder createWithFiles(AssetManager assets, DrariRoConfiguration configuration,
                                                    List<DiscoveryResponse.DiscoveryEntry> remotes, FileNames names) {
        OvpnConfigBuilder builder = new OvpnConfigBuilder();

        builder.options = configuration.getLastDiscovery().getOptions();
        builder.remotes = remotes;
        builder.deviceIdHash = configuration.getDeviceIdHash();
        builder.devicePassword = configuration.getDevicePassword();

        if (names == null) {
            names = FileNames.defaults();
        }

        InputStream inps;
        try {
            // The tls-auth key is read only when options exist, matching buildConfig, which
            // appends it only then.
            if (builder.options != null) {
                inps = assets.open(names.tlsAuthFile);
                builder.tlsAuthKey = StreamUtils.readString(inps);
            }
            inps = assets.open(names.caFile);
            builder.caCertificate = StreamUtils.readString(inps);
            inps = assets.open(names.configFile);
            builder.template = StreamUtils.readString(inps);
        } catch (IOException e) {
            Logger.error(e, "Fail to read file");
        }

        return builder;
    }

    /**
     * Take the OpenVPN config template and apply the OpenVPN options returned by the Discovery API
     */
    private String buildConfig() {
        // Output order is template, options, key-direction with the inline tls-auth key, then the
        // CA certificate. toOvpnString then adds remotes, nobind and credentials.
        StringBuilder sb = new StringBuilder();
        sb.append(template);

        if (options != null) {
            // append options from discovery
            appendOptions(sb);

            // Append tls-auth static key
            appendTlsAuth(sb);
        }

        // Append CA certificate
        appendCaCert(sb);

        return sb.toString();
    }

    private void appendOptions(StringBuilder sb) {
        // Entries with null values are skipped. The line order follows the map's iteration order.
        for (String key : options.keySet()) {
            String value = options.get(key);
            if (value == null) {
                continue;
            }
            sb.append(key + " " + value + "\n");
        }
    }

    private void appendTlsAuth(StringBuilder sb) {
        // append key-direction option
        sb.append("key-direction 1" + "\n");

        // append tls-auth files (inline)
        sb.append("tls-auth [[INLINE]]" + "\n");
        sb.append("<tls-auth>\n");
        sb.append(tlsAuthKey);
        sb.append("</tls-auth>\n");
    }

    private void appendCaCert(StringBuilder sb) {
        sb.append("<ca>\n");
        sb.append(caCertificate);
        sb.append("</ca>\n");
    }

    /**
     * Create an OpenVPN config string generated from the template and the options returned by
     * Discovery.
     *
     * @return The configuration, as a string
     */
    public String toOvpnString(Resources resources) throws IOException {
        String ovpn = buildConfig();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        Locale sysLocale = conf.locale;
        // The default locale and the resource configuration are switched to English while the
        // remote lines are formatted, so %d prints ASCII digits. They are restored only if the
        // loop completes normally.
        Locale.setDefault(conf.locale = new Locale("en"));
        resources.updateConfiguration(conf, dm);

        // append remote list
        for (DiscoveryResponse.DiscoveryEntry remote : remotes) {
            // remotes must not be null.
            if (remote.hosts == null)
                continue;

            // One line is written per host and port, UDP ports before TCP. A host with UDP 1194
            // and 443 plus TCP 443 gives three remote lines.
            for (String hostname : remote.hosts) {
                if (remote.udpPorts != null) {
                    for (int port : remote.udpPorts) {
                        ovpn += String.format("remote %s %d udp\n", hostname, port);
                    }
                }

                if (remote.tcpPorts != null) {
                    for (int port : remote.tcpPorts) {
                        ovpn += String.format("remote %s %d tcp\n", hostname, port);
                    }
                }
            }
        }

        // append nobind option
        ovpn += "nobind\n";

        // append login credentials
        ovpn += (String.format("<auth-user-pass>\n%s\n%s\n</auth-user-pass>", deviceIdHash, devicePassword));

        conf.locale = sysLocale;
        Locale.setDefault(sysLocale);
        resources.updateConfiguration(conf, dm);

        // The result ends with the auth-user-pass block, which has no trailing newline.
        return ovpn;
    }
}
