/*
 * Holds the proxy and domain configuration, which arrives encrypted. parse decrypts it with an
 * AesCodec built from the static key and IV and lets Gson map the JSON onto the fields. encrypt
 * reverses this and returns Base64 text. updateDomains decrypts a separate remote payload with the
 * password field of this config, so it depends on a config already produced by parse. It replaces
 * the domain list only when the new list differs.
 */
package unnamed;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class ProxyConfig {
    // Placeholder values
    private static final byte[] iv = new byte[16];
    private static final byte[] key = new byte[32];

    @com.google.gson.annotations.SerializedName( "password")
    String password;
    @com.google.gson.annotations.SerializedName( "domains")
    List<ApiHost> domains;
    @com.google.gson.annotations.SerializedName( "last_modified")
    String lastModified;
    @com.google.gson.annotations.SerializedName( "cached_proxies")
    List<ApiHost> cachedIps;
    @com.google.gson.annotations.SerializedName( "proxies")
    List<ApiHost> hardcodedIps;
    @com.google.gson.annotations.SerializedName( "remote")
    String remote;
    @com.google.gson.annotations.SerializedName( "fronts")
    List<ApiHost> frontedDomains;
    /**
     * Without an annotation, Gson still reads and writes this field under its own name.
     */
    boolean loaded;

    public static ProxyConfig parse(byte[] vpnConfig) {
        return parse(vpnConfig, null);
    }

    public static ProxyConfig parse(byte[] vpnConfig, List<ApiHost> cachedIps) {
        String decrypted = null;
        Cipher cipher = new AesCodec(key, iv);
        try {
            // A decryption failure is only logged and leaves decrypted null.
            decrypted = cipher.decrypt(vpnConfig);
        } catch (Exception e) {
            Logger.error(e, "Failed to decrypt configuration data");
        }

        // Data that cannot be decrypted gives an empty config (no hosts) rather than null.
        ProxyConfig config = decrypted == null ? new ProxyConfig()
                : new com.google.gson.Gson().fromJson(decrypted, ProxyConfig.class);
        // A non-null list replaces whatever the decrypted JSON had under cached_proxies; null
        // keeps the decoded list.
        if (cachedIps != null) {
            config.cachedIps = cachedIps;
        }

        return config;
    }

    public String encrypt() {
        com.google.gson.Gson mapper = new com.google.gson.Gson();
        Cipher cipher = new AesCodec(key, iv);
        try {
            // The JSON covers every non-transient field, including password and loaded. The Base64
            // has no line breaks, and any failure returns null.
            byte[] encrypted = cipher.encrypt(mapper.toJson(this));
            return new String(Base64.encode(encrypted, Base64.NO_WRAP));
        } catch (Exception e) {
            Logger.error(e, "Failed to encrypt config");
            return null;
        }
    }

    public boolean updateDomains(byte[] remoteConfig) {
        Logger.debug("Updating configuration");

        try {
            // The remote payload is keyed by this config's own password, so the password must have
            // come from parse first.
            String decrypted = AesKeyGenerator.decrypt(remoteConfig, password);
            Logger.debug("Remote configuration found: %s", decrypted);

            DomainsConfig domainConfig = new com.google.gson.Gson().fromJson(decrypted, DomainsConfig.class);
            List<ApiHost> newDomains = new ArrayList<ApiHost>();
            if (domainConfig != null && domainConfig.domains != null) {
                for (String domain : domainConfig.domains) {
                    // Each remote domain becomes an ApiHost with no host, so getHost falls back to
                    // the domain, and with a fixed trust label.
                    newDomains.add(new ApiHost(domain, null, "comodo"));
                }

                // List equality calls ApiHost.equals in order, so the same domains in a new order
                // count as a change. A false result means no change, no domain list, or a failure.
                if (newDomains.equals(domains)) return false;

                domains = newDomains;
                return true;
            }
        } catch (Exception e) {
            Logger.error(e, "Failed to unpack rempte config");
        }

        return false;
    }

    static class DomainsConfig {
        @com.google.gson.annotations.SerializedName( "domains")
        List<String> domains;
    }
}
