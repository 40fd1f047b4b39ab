/*
 * Holds a snapshot of the host platform, hardware, SDK and app, split into four optional sections,
 * and converts it to and from a JSONObject whose keys match the snake_case field names.
 * toJsonObject writes a section only when it is non-null, and fromJsonObject creates a section
 * only when its key is present, so a missing section comes back as null. Writing is lenient: an
 * exception stops further fields, and the partly built object is still returned. Reading is
 * strict: any exception discards everything read so far and returns null. The nested classes only
 * hold fields, except Gpu, which converts itself.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serialization.JsonObjectCreator;
import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also implements java.io.Serializable, and every nested holder it references is Serializable too,
 * so the whole graph can go through Java serialization; a new field of a non-serializable type
 * would make that throw NotSerializableException.
 */
public class Environment implements JsonConvertible, java.io.Serializable {

    /**
     * Tag passed to Logger for every error logged in this file, including errors from the nested
     * Gpu class, which uses this same tag.
     */
    private static final String sLogTag = Environment.class.getSimpleName();

    /**
     * Each of the four sections may be null, and a null section is left out of the JSON entirely.
     */
    public Platform platform;
    public Hardware hardware;
    public Sdk sdk;
    public App app;

    public Environment() {}

    @Override
    public JSONObject toJsonObject() {
        // Filled section by section and returned even if an exception cuts the build short, so
        // callers get whatever keys were written before the failure and never get null.
        JSONObject result = new JSONObject();
        try {
            if (this.platform != null) {
                JSONObject platform = new JSONObject();
                // putOpt skips a null value, so an unset string produces no key at all rather than
                // a JSON null; jailbreak is a primitive written with put, so it is always present
                // and false by default.
                platform.putOpt("type", this.platform.type);
                platform.putOpt("version", this.platform.version);
                platform.putOpt("release_name", this.platform.release_name);
                platform.putOpt("locale", this.platform.locale);
                platform.put("jailbreak", this.platform.jailbreak);

                // Nested under "mem": system_total and system_free are Integer and are omitted
                // when null, while app_total is a primitive int and is always written, as 0 if
                // never set.
                if(this.platform.mem != null) {
                    JSONObject mem = new JSONObject();
                    mem.putOpt("system_total", this.platform.mem.system_total);
                    mem.putOpt("system_free", this.platform.mem.system_free);
                    mem.put("app_total", this.platform.mem.app_total);
                    platform.put("mem", mem);
                }

                if(this.platform.locale_extended_info != null) {
                    JSONObject localInfo = new JSONObject();

                    // The list becomes a JSON array in list order; a null list omits the key,
                    // while an empty list yields [].
                    if(this.platform.locale_extended_info.chosen_locales != null) {
                        localInfo.put("chosen_locales", new JSONArray(this.platform.locale_extended_info.chosen_locales));
                    }

                    localInfo.putOpt("format_locale", this.platform.locale_extended_info.format_locale);
                    localInfo.putOpt("display_locale", this.platform.locale_extended_info.display_locale);

                    platform.put("locale_extended_info", localInfo);
                }

                // The disk sizes are primitive ints and always written, whereas the SD card sizes
                // are Integer and disappear from the output when null.
                platform.put("disk_total", this.platform.disk_total);
                platform.put("disk_free", this.platform.disk_free);

                platform.putOpt("sd_card_total", this.platform.sd_card_total);
                platform.putOpt("sd_card_free", this.platform.sd_card_free);

                if (this.platform.supported_abis != null) {
                    platform.put("supported_abis", new JSONArray(this.platform.supported_abis));
                }

                result.put("platform", platform);
            }
            if (this.hardware != null) {
                JSONObject hw = new JSONObject();
                hw.putOpt("device_id", this.hardware.device_id);
                hw.putOpt("android_id", this.hardware.android_id);
                hw.putOpt("name", this.hardware.name);
                hw.putOpt("manufacturer", this.hardware.manufacturer);
                hw.putOpt("model", this.hardware.model);
                hw.putOpt("battery", this.hardware.battery);
                hw.putOpt("charging", this.hardware.charging);
                hw.putOpt("wifi", this.hardware.wifi);
                hw.putOpt("carrier", this.hardware.carrier);

                if (this.hardware.screen != null) {
                    JSONObject screen = new JSONObject();
                    // Every screen metric except density_dpi_name is a primitive and always
                    // written; a float holding NaN or infinity makes the org.json put throw, which
                    // ends the whole conversion here and returns only the keys written so far.
                    screen.put("width", this.hardware.screen.width);
                    screen.put("height", this.hardware.screen.height);
                    screen.put("scale", this.hardware.screen.scale);
                    screen.put("xdpi", this.hardware.screen.xdpi);
                    screen.put("ydpi", this.hardware.screen.ydpi);
                    screen.put("density", this.hardware.screen.density);
                    screen.put("density_dpi", this.hardware.screen.density_dpi);
                    screen.putOpt("density_dpi_name", this.hardware.screen.density_dpi_name);
                    screen.put("scaled_density", this.hardware.screen.scaled_density);
                    hw.putOpt("screen", screen);
                }

                // Gpu catches and logs its own failures, so a bad GPU value cannot abort the outer
                // conversion.
                if(this.hardware.gpu != null) {
                    hw.putOpt("gpu", this.hardware.gpu.toJsonObject());
                }

                result.put("hardware", hw);
            }
            if (this.sdk != null) {
                JSONObject sdk = new JSONObject();
                sdk.putOpt("version", this.sdk.version);
                sdk.putOpt("build", this.sdk.build);

                if(this.sdk.options != null) {
                    // The options map is written with JsonUtils.toJson, and fromJsonObject reads
                    // it back with JsonUtils.toMap, so the two conversions must agree on how
                    // nested values are represented.
                    sdk.put("options", JsonUtils.toJson(this.sdk.options));
                }
                result.put("sdk", sdk);
            }
            if (this.app != null) {
                JSONObject app = new JSONObject();
                app.putOpt("version", this.app.version);
                app.putOpt("build", this.app.build);
                app.putOpt("package_id", this.app.package_id);
                app.putOpt("locale", this.app.locale);
                app.putOpt("installer", this.app.installer);
                // debuggable, debugger_attached and instant are primitives and always written;
                // debug and mdm_config are Boolean and omitted when null, which lets a reader tell
                // "not known" apart from false.
                app.put("debuggable", this.app.debuggable);
                app.put("debugger_attached", this.app.debugger_attached);
                app.putOpt("debug", this.app.debug);
                app.put("instant", this.app.instant);
                app.putOpt("build_type", this.app.build_type);
                app.putOpt("build_flavor", this.app.build_flavor);
                app.putOpt("mdm_config", this.app.mdm_config);

                result.put("app", app);
            }
        } catch (Exception e) {
            // Any exception is logged and not rethrown, so callers cannot detect a partial result
            // from the return value.
            Logger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return result;
    }

    /**
     * Rebuilds an Environment key by key, reading a value only when has() reports its key, so
     * missing keys leave the Java defaults (null, 0 or false). It returns null for a null argument
     * and also when any value has the wrong type. For example, {"platform":"x"} makes
     * getJSONObject throw, and every section already read is then dropped.
     */
    public static Environment fromJsonObject(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        try {
            Environment obj = new Environment();
            if (jsonObj.has("platform")) {
                // The Platform is created as soon as the key exists, so {"platform":{}} yields a
                // Platform with every field at its default rather than a null section.
                obj.platform = new Platform();
                JSONObject platform = jsonObj.getJSONObject("platform");
                if(platform.has("type")) {
                    obj.platform.type = platform.getString("type");
                }
                if(platform.has("version")) {
                    obj.platform.version = platform.getString("version");
                }
                if(platform.has("release_name")) {
                    obj.platform.release_name = platform.getString("release_name");
                }
                if(platform.has("locale")) {
                    obj.platform.locale = platform.getString("locale");
                }
                if(platform.has("jailbreak")) {
                    obj.platform.jailbreak = platform.getBoolean("jailbreak");
                }

                if(platform.has("mem")) {
                    obj.platform.mem = new Memory();
                    JSONObject mem = platform.getJSONObject("mem");

                    if(mem.has("system_total")) {
                        // Memory and disk sizes are held as int, so the values exchanged must fit
                        // in 32 bits.
                        obj.platform.mem.system_total = mem.getInt("system_total");
                    }
                    if(mem.has("system_free")) {
                        obj.platform.mem.system_free = mem.getInt("system_free");
                    }
                    if(mem.has("app_total")) {
                        obj.platform.mem.app_total = mem.getInt("app_total");
                    }
                }

                if(platform.has("locale_extended_info")) {
                    obj.platform.locale_extended_info = new LocaleExtendedInfo();

                    JSONObject localInfo = platform.getJSONObject("locale_extended_info");

                    if(localInfo.has("chosen_locales")) {
                        JSONArray chosenLocales = localInfo.getJSONArray("chosen_locales");
                        // Pre-sized to the array length and filled in order, so the parsed list
                        // keeps the JSON order.
                        obj.platform.locale_extended_info.chosen_locales = new ArrayList<>(chosenLocales.length());
                        for (int i = 0; i < chosenLocales.length(); i++){
                            obj.platform.locale_extended_info.chosen_locales.add(chosenLocales.getString(i));
                        }
                    }

                    if(localInfo.has("format_locale")) {
                        obj.platform.locale_extended_info.format_locale = localInfo.getString("format_locale");
                    }
                    if(localInfo.has("display_locale")) {
                        obj.platform.locale_extended_info.display_locale = localInfo.getString("display_locale");
                    }
                }

                if(platform.has("disk_total")) {
                    obj.platform.disk_total = platform.getInt("disk_total");
                }
                if(platform.has("disk_free")) {
                    obj.platform.disk_free = platform.getInt("disk_free");
                }

                if(platform.has("sd_card_total")) {
                    obj.platform.sd_card_total = platform.getInt("sd_card_total");
                }
                if(platform.has("sd_card_free")) {
                    obj.platform.sd_card_free = platform.getInt("sd_card_free");
                }

                if (platform.has("supported_abis")) {
                    JSONArray supportedAbis = platform.getJSONArray("supported_abis");
                    // supported_abis goes through JsonUtils.toStringList, while chosen_locales
                    // above is copied element by element; both end up as a List<String>.
                    obj.platform.supported_abis = JsonUtils.toStringList(supportedAbis);
                }
            }
            if (jsonObj.has("hardware")) {
                obj.hardware = new Hardware();
                JSONObject hardware = jsonObj.getJSONObject("hardware");

                if (hardware.has("device_id")) {
                    obj.hardware.device_id = hardware.getString("device_id");
                }
                if (hardware.has("android_id")) {
                    obj.hardware.android_id = hardware.getString("android_id");
                }
                if (hardware.has("name")) {
                    obj.hardware.name = hardware.getString("name");
                }
                if (hardware.has("manufacturer")) {
                    obj.hardware.manufacturer = hardware.getString("manufacturer");
                }
                if (hardware.has("model")) {
                    obj.hardware.model = hardware.getString("model");
                }
                if (hardware.has("battery")) {
                    // JSON numbers are read as double and narrowed to the float fields. For
                    // example, 0.123456789 is stored as about 0.12345679, so a round trip may not
                    // give back the exact input.
                    obj.hardware.battery = (float) hardware.getDouble("battery");
                }
                if (hardware.has("charging")) {
                    obj.hardware.charging = hardware.getBoolean("charging");
                }
                if (hardware.has("wifi")) {
                    obj.hardware.wifi = hardware.getString("wifi");
                }
                if (hardware.has("carrier")) {
                    obj.hardware.carrier = hardware.getString("carrier");
                }
                if (hardware.has("screen")) {
                    obj.hardware.screen = new Screen();
                    JSONObject screen = hardware.getJSONObject("screen");
                    if (screen.has("width")) {
                        obj.hardware.screen.width = (float) screen.getDouble("width");
                    }
                    if (screen.has("height")) {
                        obj.hardware.screen.height = (float) screen.getDouble("height");
                    }
                    if (screen.has("scale")) {
                        obj.hardware.screen.scale = (float) screen.getDouble("scale");
                    }
                    if (screen.has("xdpi")) {
                        obj.hardware.screen.xdpi = (float) screen.getDouble("xdpi");
                    }
                    if (screen.has("ydpi")) {
                        obj.hardware.screen.ydpi = (float) screen.getDouble("ydpi");
                    }
                    if (screen.has("density")) {
                        obj.hardware.screen.density = (float) screen.getDouble("density");
                    }
                    if (screen.has("density_dpi")) {
                        obj.hardware.screen.density_dpi = screen.getInt("density_dpi");
                    }
                    if (screen.has("density_dpi_name")) {
                        obj.hardware.screen.density_dpi_name = screen.getString("density_dpi_name");
                    }
                    if (screen.has("scaled_density")) {
                        obj.hardware.screen.scaled_density = (float) screen.getDouble("scaled_density");
                    }
                }

                if(hardware.has("gpu")) {
                    // Gpu.fromJsonObject returns null instead of throwing on a bad field, so the
                    // rest of the Environment still parses. Only a "gpu" value that is not an
                    // object aborts the whole parse, because getJSONObject fails here.
                    obj.hardware.gpu = Gpu.fromJsonObject(hardware.getJSONObject("gpu"));
                }
            }
            if (jsonObj.has("sdk")) {
                obj.sdk = new Sdk();
                JSONObject sdk = jsonObj.getJSONObject("sdk");
                if (sdk.has("version")) {
                    obj.sdk.version = sdk.getString("version");
                }
                if (sdk.has("build")) {
                    obj.sdk.build = sdk.getString("build");
                }
                if (sdk.has("options")) {
                    JSONObject options = sdk.getJSONObject("options");
                    obj.sdk.options = JsonUtils.toMap(options);
                }
            }
            if (jsonObj.has("app")) {
                obj.app = new App();
                JSONObject app = jsonObj.getJSONObject("app");
                if (app.has("version")) {
                    obj.app.version = app.getString("version");
                }
                if (app.has("build")) {
                    obj.app.build = app.getString("build");
                }
                if (app.has("package_id")) {
                    obj.app.package_id = app.getString("package_id");
                }
                if (app.has("locale")) {
                    obj.app.locale = app.getString("locale");
                }
                if (app.has("installer")) {
                    obj.app.installer = app.getString("installer");
                }
                if (app.has("debuggable")) {
                    obj.app.debuggable = app.getBoolean("debuggable");
                }
                if (app.has("debugger_attached")) {
                    obj.app.debugger_attached = app.getBoolean("debugger_attached");
                }
                if (app.has("debug")) {
                    // debug and mdm_config are set only when present, so they stay null when
                    // absent, unlike the primitive flags, which fall back to false.
                    obj.app.debug = app.getBoolean("debug");
                }
                if (app.has("instant")) {
                    obj.app.instant = app.getBoolean("instant");
                }
                if (app.has("build_type")) {
                    obj.app.build_type = app.getString("build_type");
                }
                if (app.has("build_flavor")) {
                    obj.app.build_flavor = app.getString("build_flavor");
                }
                if (app.has("mdm_config")) {
                    obj.app.mdm_config = app.getBoolean("mdm_config");
                }
            }
            return obj;
        } catch (Exception e) {
            // The full input JSON is written to the log together with the exception.
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonObj.toString(), e);
        }
        return null;
    }

    /**
     * Holder for the "mem" object; the Integer fields may be null and are then omitted on write,
     * while app_total defaults to 0.
     */
    public static class Memory implements java.io.Serializable {
        public Integer system_total;
        public Integer system_free;
        public int app_total;
    }

    /**
     * Holder for the "platform" section; its primitive fields (jailbreak, disk_total and
     * disk_free) are always serialized, and its object fields only when non-null.
     */
    public static class Platform implements java.io.Serializable {
        public String type;
        public String version;
        public String release_name;
        public String locale;
        public boolean jailbreak;
        public Memory mem;
        public LocaleExtendedInfo locale_extended_info;
        public int disk_total;
        public int disk_free;
        public Integer sd_card_total;
        public Integer sd_card_free;
        public List<String> supported_abis;
    }

    public static class LocaleExtendedInfo implements java.io.Serializable {
        public List<String> chosen_locales;
        public String format_locale;
        public String display_locale;
    }

    /**
     * Every field is a reference type, so any of them may be null and is then omitted from the
     * JSON; battery and charging are boxed, so they can be null as well.
     */
    public static class Hardware implements java.io.Serializable {
        public Screen screen;
        public String device_id;
        public String android_id;
        public String name;
        public String manufacturer;
        public String model;
        public Float battery;
        public Boolean charging;
        public String wifi;
        public String carrier;
        public Gpu gpu;
    }

    /**
     * Unlike the other holders, converts itself in both directions, and exposes its parser through
     * FROM_JSON_CREATOR as well.
     */
    public static class Gpu implements JsonConvertible, java.io.Serializable {
        public String vendor;
        public String renderer;
        public String gl_version;

        @Override
        public JSONObject toJsonObject() {
            // Null fields are skipped, so a Gpu with nothing set serializes as {}.
            JSONObject result = new JSONObject();
            try {
                result.putOpt("vendor", this.vendor);
                result.putOpt("renderer", this.renderer);
                result.putOpt("gl_version", this.gl_version);
            } catch (Exception e) {
                Logger.logError(sLogTag, "Failed to convert to json.", e);
            }
            return result;
        }

        /**
         * Returns null for null input or when a value cannot be read; Environment then stores that
         * null as the gpu field.
         */
        public static Gpu fromJsonObject(JSONObject jsonObj) {
            if (jsonObj == null) {
                return null;
            }
            try {
                Gpu obj = new Gpu();

                if (jsonObj.has("vendor")) {
                    obj.vendor = jsonObj.getString("vendor");
                }

                if (jsonObj.has("renderer")) {
                    obj.renderer = jsonObj.getString("renderer");
                }

                if (jsonObj.has("gl_version")) {
                    obj.gl_version = jsonObj.getString("gl_version");
                }
                return obj;
            } catch (Exception e) {
                Logger.logError(sLogTag, "Failed to parse json for: " + jsonObj.toString(), e);
            }
            return null;
        }

        /**
         * Adapter that lets code written against JsonObjectCreator build Gpu instances; it only
         * forwards to fromJsonObject.
         */
        public static final JsonObjectCreator<Gpu> FROM_JSON_CREATOR = new JsonObjectCreator<Gpu>() {
            @Override
            public Gpu create(JSONObject jsonObject) {
                return Gpu.fromJsonObject(jsonObject);
            }
        };
    }

    /**
     * All metrics except density_dpi_name are primitives, so a Screen always serializes them, as 0
     * when never set.
     */
    public static class Screen implements java.io.Serializable {
        public float width;
        public float height;
        public float scale;
        public float xdpi;
        public float ydpi;
        public float density;
        public int density_dpi;
        public String density_dpi_name;
        public float scaled_density;
    }

    /**
     * options holds free-form key/value data, which Environment writes as a nested JSON object.
     */
    public static class Sdk implements java.io.Serializable {
        public String version;
        public String build;
        public HashMap<String, Object> options;
    }

    /**
     * The boxed Boolean fields debug and mdm_config can be null, while the other flags default to
     * false.
     */
    public static class App implements java.io.Serializable {
        public String build;
        public String version;
        public String package_id;
        public String locale;
        public String installer;
        public boolean debuggable;
        public boolean debugger_attached;
        public Boolean debug;
        public boolean instant;
        public String build_type;
        public String build_flavor;
        public Boolean mdm_config;
    }
}
