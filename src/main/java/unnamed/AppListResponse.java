/*
 * Parses an app list from one of two JSON layouts into a set of AppEntry objects and exposes their
 * package names. readJson walks a top-level object whose "clients" object holds one entry per
 * client type, descends only into the entry matching the constructor's clientType, and fills the
 * set from that entry's "apps" array. readFromStream reads a flat layout with camelCase keys that
 * also carries the client type itself, and then marks the result as successful. Both paths write
 * the same apps and listRefresh fields, which getPackageNames reads afterwards.
 */
package unnamed;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class AppListResponse extends ApiResult implements JsonReadable {
    /**
     * AppEntry has no equals or hashCode of its own, so this set compares entries by identity: two
     * entries with the same package name are both kept, and both appear in getPackageNames.
     */
    private HashSet<AppEntry> apps;
    private String clientType;
    private long listRefresh;

    public static final class AppEntry {
        private String appName;
        private String packageName;

        @Override
        public String toString() {
            return "{packageName: " + this.packageName + ", appName: " + this.appName + "}";
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getPackageName() {
            return this.packageName;
        }
    }

    public AppListResponse(String clientType) {
        this.clientType = clientType;
    }

    @Override
    public boolean readJson(JsonReader reader) throws IOException {
        // Unknown top-level keys are skipped whole, so extra fields in the response do not break
        // parsing; the method returns true whenever no IOException is thrown.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("clients")) {
                readClients(reader);
            } else if (name.equals("list_refresh")) {
                this.listRefresh = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return true;
    }

    private void readClients(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            // Only the entry named by clientType is read. If none matches, apps stays null and
            // getPackageNames returns an empty list.
            if (reader.nextName().equals(this.clientType)) {
                readApps(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public boolean readFromStream(com.google.gson.stream.JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("clientType")) {
                this.clientType = reader.nextString();
            } else if (name.equals("refresh")) {
                this.listRefresh = reader.nextLong();
            } else if (name.equals("torrentAppList")) {
                readAppList(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // The status is replaced only after the whole object has been read; a malformed stream
        // throws before this line and leaves the status untouched.
        this.status = new Vector<>();
        this.status.add(new ErrorStatus(0, "Success"));
        return true;
    }

    private void readApps(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("apps")) {
                reader.beginArray();
                // A fresh set is created for each "apps" key, so if the key appears more than once
                // only the last array's entries remain; readApp adds to this set and so must only
                // run after this line.
                this.apps = new HashSet<>();
                while (reader.hasNext()) {
                    readApp(reader);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * An entry missing package_name or app_name keeps null for that field; an entry with a null
     * package name is still added and comes back as a null element from getPackageNames.
     */
    private void readApp(JsonReader reader) throws IOException {
        reader.beginObject();
        AppEntry app = new AppEntry();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("package_name")) {
                app.setPackageName(reader.nextString());
            } else if (name.equals("app_name")) {
                app.setAppName(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        this.apps.add(app);
    }

    private void readAppList(com.google.gson.stream.JsonReader reader) throws IOException {
        reader.beginArray();
        // As in readApps, the set is recreated here, so a repeated torrentAppList key keeps only
        // its last array.
        this.apps = new HashSet<>();
        while (reader.hasNext()) {
            readAppEntry(reader);
        }
        reader.endArray();
    }

    private void readAppEntry(com.google.gson.stream.JsonReader reader) throws IOException {
        reader.beginObject();
        AppEntry app = new AppEntry();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("packageName")) {
                app.setPackageName(reader.nextString());
            } else if (name.equals("appName")) {
                app.setAppName(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        this.apps.add(app);
    }

    /**
     * Returns the package names in HashSet iteration order, which is unspecified. The list is
     * empty when no app list was read.
     */
    public List<String> getPackageNames() {
        if (this.apps == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        Iterator<AppEntry> it = this.apps.iterator();
        while (it.hasNext()) {
            result.add(it.next().getPackageName());
        }
        return result;
    }
}
