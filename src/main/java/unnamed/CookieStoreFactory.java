package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.drariro.sdk.api.SerializableHttpCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * The API's cookie store: kept in memory and written to shared preferences (each cookie as a
 * SerializableHttpCookie, Base64) whenever it changes, so the session survives a restart.
 */
public class CookieStoreFactory {

    private static final String PREFS = "com.drariro.sdk.cookies";

    public static CookieStore create(Context context) {
        return new PersistentCookieStore(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    static class PersistentCookieStore implements CookieStore {
        private final CookieStore memory = new CookieManager().getCookieStore();
        private final SharedPreferences prefs;

        PersistentCookieStore(SharedPreferences prefs) {
            this.prefs = prefs;
            // The part of a key before the first '|' is the URI the cookie is filed under. A key
            // without '|' makes indexOf return -1 and substring throw, which lands in the catch
            // like a value that cannot be decoded.
            for (String key : prefs.getAll().keySet()) {
                try {
                    HttpCookie cookie = decode(prefs.getString(key, null));
                    memory.add(new URI(key.substring(0, key.indexOf('|'))), cookie);
                } catch (Exception e) {
                    Logger.warn(e, "Dropping unreadable cookie %s", key);
                }
            }
        }

        @Override
        public void add(URI uri, HttpCookie cookie) {
            memory.add(uri, cookie);
            try {
                URI base = new URI(uri.getScheme(), uri.getHost(), null, null);
                prefs.edit().putString(base + "|" + cookie.getName(), encode(cookie)).apply();
            } catch (URISyntaxException | IOException e) {
                // The cookie is still in memory for this run; it is only missing after a restart.
                Logger.warn(e, "Failed to store cookie");
            }
        }

        @Override
        public List<HttpCookie> get(URI uri) {
            return memory.get(uri);
        }

        @Override
        public List<HttpCookie> getCookies() {
            return memory.getCookies();
        }

        @Override
        public List<URI> getURIs() {
            return memory.getURIs();
        }

        @Override
        public boolean remove(URI uri, HttpCookie cookie) {
            boolean removed = memory.remove(uri, cookie);
            // With a null URI, every stored entry ending in "|name" is removed, whatever its host.
            if (uri == null) {
                for (String key : prefs.getAll().keySet()) {
                    if (key.endsWith("|" + cookie.getName())) {
                        prefs.edit().remove(key).apply();
                    }
                }
            } else {
                try {
                    URI base = new URI(uri.getScheme(), uri.getHost(), null, null);
                    prefs.edit().remove(base + "|" + cookie.getName()).apply();
                } catch (URISyntaxException e) {
                    Logger.warn(e, "Failed to remove stored cookie");
                }
            }
            return removed;
        }

        @Override
        public boolean removeAll() {
            // Preferences are cleared first; the returned value reports only whether the memory
            // store changed.
            prefs.edit().clear().apply();
            return memory.removeAll();
        }

        /**
         * The cookie is wrapped so that it can pass through Java object serialization.
         */
        private static String encode(HttpCookie cookie) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new SerializableHttpCookie(cookie));
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        }

        /**
         * Reverses encode. A value that is not Base64, or whose object is not a
         * SerializableHttpCookie, throws; the constructor catches this and logs it.
         */
        private static HttpCookie decode(String text) throws IOException, ClassNotFoundException {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            return ((SerializableHttpCookie) in.readObject()).getCookie();
        }
    }
}
