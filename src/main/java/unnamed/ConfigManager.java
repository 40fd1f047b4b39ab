/*
 * Holds the current ProxyConfig, loads it from stored settings or from a built-in blob, writes it
 * back, and refreshes it from a remote URL. The settings-based constructors run loadConfig, which
 * decodes the stored Base64 string or falls back to defaultConfig, and then saves the parsed
 * config in its encrypted form. refreshConfig first sends a HEAD request and compares the
 * Last-Modified header with the stored lastModified. Only a newer remote copy triggers the GET in
 * fetchRemoteConfig, which merges the downloaded domains and saves again. DomainResolver reads
 * getConfig and getDefaultDomain while it chooses a host.
 */
package unnamed;

import android.util.Base64;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConfigManager {

    // Built-in configuration used when no configuration has been stored yet
    private static final byte[] defaultConfig = {-105, 49, -10, 32, -46, 55, 32, 44, 125, 121, -38, 34, 6, 38, 54, -83, -22, 88,
            107, 56, -105, -14, -6, -44, 33, 70, -16, -5, -95, 33, -99, 91, -106, -79, 94, -14, -17, 15, 101, 17, 0,
            -101, -77, 109, 105, 14, 78, 80, -52, -18, -40, -103, -54, 66, 52, 8, 125, -85, -96, 12, -115, 104, -90, 66,
            -22, 68, 29, 49, -86, 79, -93, -125, 78, 80, 120, 85, -17, 126, -77, 39, 8, 28, -112, -20, 98, -53, 49, -78,
            -97, -109, 14, -49, -115, 5, -57, 104, 102, -123, 46, -59, -42, -85, 40, -18, -65, -58, 73, 52, 48, -110,
            -87, -88, -76, -2, 44, 66, -42, -9, 3, 95, 15, 73, -7, 8, 119, 47, -8, 99, 110, 118, -30, -89, 103, 69, -5,
            3, -54, 100, 17, 56, -27, 107, -37, -85, -89, 122, -59, -85, 90, -40, -115, 87, -53, 36, 115, -103, -64, -4,
            -29, 3, -58, 118, -90, -57, 78, -40, 104, -26, -37, 60, -74, -25, 23, 18, 108, -49, -128, -18, -24, -69,
            -53, -70, 26, -120, 16, 79, 104, -82, -73, -82, 76, -86, 122, 39, -46, 31, 22, -78, 42, -87, -12, 65, 44,
            97, 85, -38, 36, 24, 109, 53, -82, 51, 64, 121, -85, -113, 113, 100, -107, -50, -70, 85, -120, 18, 120,
            -124, 3, -87, 5, 4, 22, 48, -119, 14, 1, -20, 2, 52, -54, 123, 20, -58, 39, -83, -22, -95, -116, 7, 110, 43,
            114, 111, -117, 4, 1, 10, 112, -76, -68, 57, -52, -51, 77, -45, 111, -42, -86, -98, 46, 53, -66, -102, -70,
            -77, 65, 47, -70, -74, -66, -10, -33, 64, 98, -65, -35, 92, 64, -33, 59, 41, 91, -121, 45, 121, -19, 115,
            23, -102, -19, -32, 24, -87, 96, 24, 112, 8, 108, -21, -40, -123, 106, 48, 3, 78, -117, -81, -49, -11, -25,
            -1, -35, 127, 53, -19, 104, 57, 71, 2, -23, 67, 111, -81, -104, 42, 93, -38, 47, 109, 126, -37, -63, -78,
            -100, 62, -87, -43, 115, 122, -115, -37, -106, -18, 54, -47, 64, 122, -99, -93, 95, -69, -82, -80, 48, 56,
            118, -30, 48, 64, -32, 79, -114, -110, 36, 25, -19, -69, -46, 120, -121, -124, -104, -100, 16, 9, -55, 110,
            33, -123, 123, 52, -56, -112, 113, -57, -107, 75, 123, 66, 66, -4, -11, 107, 106, -107, -101, -32, 54, 63,
            -80, 122, 48, -57, 109, -27, 77, -93, 67, 86, -87, 15, -12, -58, 15, 50, -5, -1, -110, -9, -118, -54, -72,
            -58, 37, -68, -40, 66, -33, -22, -117, -108, 22, -75, 40, 23, 127, -118, -76, 36, 12, 44, -8, 85, -68, 119,
            110, -28, -37, 58, -115, 112, 88, 59, 72, -80, 19, 24, 120, 58, -103, 63, -36, 37, 89, 101, 30, 24, 3, -75,
            -3, -82, 21, 74, 64, 64, 98, -43, -91, 109, 107, -83, 32, -92, 8, -122, 14, -52, -15, -125, -4, -32, -48,
            -3, 98, -37, 25, 107, 85, -119, -29, 62, 18, -72, 112, 16, -119, 17, 108, -21, 89, 54, -113, 82, -26, -37,
            -38, -31, -51, 80, -28, -43, -59, -92, 26, -104, 89, -28, 45, -74, -101, 0, -72, -126, -29, 39, -119, -73,
            35, -7, 31, 111, -10, 88, 112, -2, 22, 63, 61, -73, 15, 9, -19, 122, -14, -30, -68, 100, 35, -56, -17, -16,
            20, 77, 37, -68, -82, 91, -95, 97, 127, 121, -43, -39, 92, -122, 94, -59, 14, -19, 79, -19, 2, -11, -45,
            -29, 69, -114, 35, 83, 73, 22, 86, -42, 40, -8, 29, 77, -16, -110, -25, 28, -56, -94, -38, -37, 11, 22, -78,
            58, 74, -85, 59, -4, -22, -9, 13, 44, 27, -80, -124, 7, 36, -23, 53, 82, 52, 111, -54, 9, -114, -119, -14,
            92, -25, 23, -109, -121, -106, 96, -124, 14, -124, 92, -3, 122, 48, -46, -18, -99, 31, -9, 121, 49, 112,
            -105, -29, 67, 12, 72, 108, 37, 38, -22, 5, -103, 60, -39, 33, 74, 79, 85, -122, 112, -103, 23, 77, -9, -43,
            -80, 37, 77, -3, -24, -24, -11, -119, 33, -15, -65, -18, -62, 105, -60, 63, 78, 50, -103, -87, 106, 117,
            -84, 58, -1, -10, 53, 50, 89, -97, 93, 26, -89, -63, 105, 110, -87, 31, 91, -37, 111, -108, -124, 109, 116,
            -32, -100, 84, -75, -105, -104, -50, 70, 45, 110, 123, 107, 116, 39, 43, -31, -88, -61, -107, 88, 75, 29,
            -117, -112, -82, 30, -121, 64, 44, -15, 110, -3, 11, -109, 77, 86, -55, 96, -40, 8, 90, 104, -106, -25,
            -114, -63, 20, 11, -112, -44, -72, -36, -88, -23, 50, 59, -114, 30, -6, -4, 109, 33, 8, -42, -25, -40, 72,
            -102, -54, -95, -43, -18, 17, -105, 60, 25, 1, 93, -10, -119, -48, -65, 48, -119, 79, -12, 108, -123, -72,
            -10, 82, -115, -66, 13, 7, -100, -40, -78, -4, 111, 4, -128, 104, -77, 68, -28, 31, -16, -119, -15, -62, 50,
            32, 45, -116, 75, -21, -95, 25, -77, 110, -93, -24, -60, -4, 31, 67, -109, 67, 107, 108, 74};
    /**
     * Used only by refreshConfig and fetchRemoteConfig; the constructor that takes a ProxyConfig
     * leaves this and settings null.
     */
    private OkHttpClient client;
    private ProxyConfig config;
    private PreferencesStore settings;

    /**
     * Wraps an already built config without reading or writing settings and without creating an
     * HTTP client.
     */
    ConfigManager(ProxyConfig config) {
        this.config = config;
    }

    ConfigManager(PreferencesStore settings) {
        this.client = new OkHttpClient.Builder().build();
        this.settings = settings;
        loadConfig(null);
    }

    /**
     * The domains list is passed to ProxyConfig.parse together with the config bytes; the
     * one-argument constructor passes null instead.
     */
    ConfigManager(PreferencesStore settings, List<ApiHost> domains) {
        this.client = new OkHttpClient.Builder().build();
        this.settings = settings;
        loadConfig(domains);
    }

    private void loadConfig(List<ApiHost> domains) {
        // config is still null whenever this runs from the settings constructors, so in those
        // cases the check always passes.
        if (this.config == null) {
            String jsonConfig = this.settings.getApiUnblockConfig();
            if (jsonConfig == null) {
                this.config = ProxyConfig.parse(defaultConfig, domains);
            } else {
                // The stored value is the Base64 text written by saveConfig, so decoding it must
                // yield bytes in the same form parse accepts for defaultConfig.
                this.config = ProxyConfig.parse(Base64.decode(jsonConfig, Base64.NO_WRAP), domains);
            }
            // Saving right after loading writes the built-in config to settings on first run, so
            // later starts take the stored branch.
            saveConfig();
        }
    }

    public ProxyConfig getConfig() {
        return this.config;
    }

    private void saveConfig() {
        // The result of encrypt is stored as-is and later decoded with Base64.NO_WRAP in
        // loadConfig, so the two must agree on format for the next start to load it.
        String jsonConfig = this.config.encrypt();
        this.settings.setApiUnblockConfig(jsonConfig);
    }

    public boolean refreshConfig() {
        // The ts parameter carries the current time in milliseconds, so each request URL differs
        // and caches cannot answer with a stale copy.
        HttpUrl configUrl = HttpUrl.parse(this.config.remote).newBuilder().addQueryParameter("ts", Long.toString(System.currentTimeMillis())).build();
        Request request = new Request.Builder().method("HEAD", null).url(configUrl).build();
        try {
            Response rsp = this.client.newCall(request).execute();
            // A non-2xx HEAD response falls through to the final return false, as does an
            // IOException, which is logged rather than thrown.
            if (rsp.isSuccessful()) {
                String remoteLastModifiedTime = rsp.header("Last-Modified");
                Date remoteLastModified = parseDate(remoteLastModifiedTime);
                Date localLastModified = parseDate(this.config.lastModified);
                if (remoteLastModified == null) {
                    Logger.error("Failed to parse Last-Modified header");
                    return false;
                } else if (localLastModified == null || remoteLastModified.after(localLastModified)) {
                    Logger.debug("Found an updated remote configuration with lastModified: %s", remoteLastModified);
                    return fetchRemoteConfig(remoteLastModifiedTime);
                } else {
                    Logger.debug("Remote configuration same as local");
                }
            }
        } catch (IOException e) {
            Logger.warn(e, "Failed to update config");
        }
        return false;
    }

    private boolean fetchRemoteConfig(String lastModified) throws IOException {
        HttpUrl configUrl = HttpUrl.parse(this.config.remote).newBuilder().addQueryParameter("ts", Long.toString(System.currentTimeMillis())).build();
        Request request = new Request.Builder().method("GET", null).url(configUrl).build();
        Response rsp = this.client.newCall(request).execute();
        if (!rsp.isSuccessful()) {
            Logger.debug("Failed to fetch contents of remote config: %d", rsp.code());
            rsp.close();
            return false;
        }
        // lastModified is updated and the config saved even when updateDomains returns false, so
        // the same remote version is not fetched again until the Last-Modified header changes.
        this.config.lastModified = lastModified;
        // bytes() reads the whole body; an IOException here propagates to refreshConfig, which
        // logs it and returns false.
        boolean result = this.config.updateDomains(rsp.body().bytes());
        saveConfig();
        return result;
    }

    /**
     * Returns the first configured domain; DomainResolver treats index 0 as the default and pings
     * only the remaining ones as fallbacks.
     */
    public ApiHost getDefaultDomain() {
        if (this.config.domains == null || this.config.domains.size() == 0) {
            // With no domains configured, this falls back to the first domain of the built-in
            // config. That config is parsed again on every such call; when it has no domain
            // either (it could not be decrypted), there is no default domain and null is returned.
            List<ApiHost> builtIn = ProxyConfig.parse(defaultConfig).domains;
            return builtIn == null || builtIn.isEmpty() ? null : builtIn.get(0);
        }
        return this.config.domains.get(0);
    }

    private Date parseDate(String dateString) {
        if (dateString == null) {
            return null;
        }
        try {
            // The pattern matches the HTTP date form used by Last-Modified, and Locale.US keeps
            // day and month names parsing in English whatever the device locale is. A new
            // formatter on each call avoids sharing a SimpleDateFormat, which is not thread-safe.
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(dateString);
        } catch (ParseException e) {
            Logger.warn(e, "Failed to parse date");
            return null;
        }
    }
}
