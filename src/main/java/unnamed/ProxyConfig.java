package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ProxyConfig {
    // Placeholder values
    private static final byte[] iv = new byte[16];
    private static final byte[] key = new byte[32];

    @amn(a = "password")
    String password;
    @amn(a = "domains")
    List<ApiHost> domains;
    @amn(a = "last_modified")
    String lastModified;
    @amn(a = "cached_proxies")
    List<ApiHost> cachedIps;
    @amn(a = "proxies")
    List<ApiHost> hardcodedIps;
    @amn(a = "remote")
    String remote;
    @amn(a = "fronts")
    List<ApiHost> frontedDomains;
    boolean loaded;

    public static ProxyConfig parse(byte[] vpnConfig) {
        return parse(vpnConfig, null);
    }

    public static ProxyConfig parse(byte[] vpnConfig, List<ApiHost> cachedIps) {
        String decrypted = null;
        Cipher cipher = new AesCodec(key, iv);
        try {
            decrypted = cipher.decrypt(vpnConfig);
        } catch (Exception e) {
            bsj.c(e, "Failed to decrypt configuration data");
        }

        ProxyConfig config = new alw().a(decrypted, ProxyConfig.class);
        if (cachedIps != null) {
            config.cachedIps = cachedIps;
        }

        return config;
    }

    public String encrypt() {
        alw mapper = new alw();
        Cipher cipher = new AesCodec(key, iv);
        try {
            byte[] encrypted = cipher.encrypt(mapper.a(this));
            return new String(bot.a(encrypted));
        } catch (Exception e) {
            bsj.c(e, "Failed to encrypt config");
            return null;
        }
    }

    public boolean updateDomains(byte[] remoteConfig) {
        bsj.b("Updating configuration");

        try {
            String decrypted = AesKeyGenerator.decrypt(remoteConfig, password);
            bsj.b("Remote configuration found: %s", decrypted);

            DomainsConfig domainConfig = new alw().a(decrypted, DomainsConfig.class);
            List<ApiHost> newDomains = new ArrayList<ApiHost>();
            if (domainConfig != null && domainConfig.domains != null) {
                for (String domain : domainConfig.domains) {
                    newDomains.add(new ApiHost(domain, null, "comodo"));
                }

                if (domains.equals(newDomains)) return false;

                domains = newDomains;
                return true;
            }
        } catch (Exception e) {
            bsj.c(e, "Failed to unpack rempte config");
        }

        return false;
    }

    static class DomainsConfig {
        @amn(a = "domains")
        List<String> domains;
    }
}
