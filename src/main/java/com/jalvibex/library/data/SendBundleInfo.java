/*
 * Holds everything needed to file one issue: the user's text, severity, type, video and crash
 * details, screenshot attributes, environment and user attributes. The constructors that take a
 * NoVideoReason also capture the current environment and user attributes from the manager
 * singleton. The bundle can be saved as JSON and rebuilt from it, and toCreateIssueRequest turns
 * it into the server request. Callers that want a low-disk reason must call updateNoVideoReason
 * after VideoInfo is set.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendBundleInfo implements JsonConvertible, Serializable {

    private static final String sLogTag = "SendBundleInfo";

    public String Summary;
    public String Description;
    public String Email;
    public IssueSeverity Severity;
    public Report.Type type;
    public CompositeVideoInfo VideoInfo;
    public CrashInfo crashInfo;
    public ScreenshotAttrs screenshotAttrs;
    public NoVideoReason noVideoReason;
    public HashMap<String, Object> UserAttributes;
    public Environment environment;
    public CreateIssueRequest.Source IssueSource;

    /**
     * Skips initialize, so every field stays null until set. fromJsonObject uses this constructor,
     * so a rebuilt bundle gets its environment and attributes only from the JSON.
     */
    public SendBundleInfo() {
    }

    public SendBundleInfo(NoVideoReason noVideoReason) {
        this.noVideoReason = noVideoReason;
        initialize();
    }

    public SendBundleInfo(NoVideoReason noVideoReason, String summary, String description, IssueSeverity severity) {
        this.noVideoReason = noVideoReason;
        Summary = summary;
        Description = description;
        Severity = severity;
        initialize();
    }

    /**
     * Takes a snapshot at construction time. If the stored attributes fail to parse, the error is
     * logged, UserAttributes stays null, and it is later left out of the JSON.
     */
    private void initialize() {
        environment = JalvibexManager.getInstance().buildEnvironment(JalvibexManager.getInstance().getApplication());

        try {
            UserAttributes = JsonUtils.mapFromJson((Object) JalvibexManager.getInstance().getDataStore().getAttributes());
        } catch (JSONException e) {
            Logger.logError(sLogTag, "Failed to deserialize user attributes", e);
        }
    }

    /**
     * Only replaces the reason Unknown. Any other reason, including null, is kept. The first video
     * item with a non-null value whose disk level is not normal turns the reason into
     * LowDiskMemory. With no VideoInfo or no such item, it stays Unknown.
     */
    public void updateNoVideoReason() {
        if (noVideoReason != NoVideoReason.Unknown) {
            return;
        }
        if (VideoInfo != null) {
            for (Map.Entry<String, VideoInfoItem> itemEntry : VideoInfo.getEntries()) {
                if (itemEntry.getValue() != null && !DiskMemoryLevel.isNormal(itemEntry.getValue().diskMemoryLevel)) {
                    noVideoReason = NoVideoReason.LowDiskMemory;
                    return;
                }
            }
        }
    }

    public CreateIssueRequest toCreateIssueRequest() {
        CreateIssueRequest result = new CreateIssueRequest();

        result.summary = Summary;
        result.description = Description;
        // fall back to the first severity if none is provided
        result.severity = (Severity != null ? Severity : IssueSeverity.values()[0]).getIntValue();
        // The type goes to the server as its toString form, while the JSON copy below uses name().
        result.type = type == null ? null : type.toString();
        result.email = Email;
        result.source = IssueSource;

        // Crash signatures are attached to every type except Bug. A null type passes this test
        // too, since equals(null) is false, so its signatures are sent when crashInfo exists.
        if (!Report.Type.Bug.toString().equals(result.type)) {
            if (crashInfo != null) {
                result.signatures = crashInfo.signatures;
            }
        }

        return result;
    }

    /**
     * Enums are written with name() so that valueOf can read them back. This matters for
     * NoVideoReason, whose toString gives a different string. Any exception is logged, and
     * whatever keys were already added are returned.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();

        try {
            json.putOpt("Summary", Summary);
            json.putOpt("Description", Description);
            json.putOpt("Email", Email);
            if (Severity != null) {
                json.put("Severity", Severity.name());
            }
            if (type != null) {
                json.put("Type", type.name());
            }
            if (VideoInfo != null) {
                json.putOpt("VideoInfo", VideoInfo.toJsonObject());
            }
            if (crashInfo != null) {
                json.putOpt("CrashInfo", crashInfo.toJsonObject());
            }
            if (screenshotAttrs != null) {
                json.putOpt("ScreenshotAttrs", screenshotAttrs.toJsonObject());
            }
            if (noVideoReason != null) {
                json.put("NoVideoReason", noVideoReason.name());
            }
            if (UserAttributes != null) {
                json.put("UserAttributes", JsonUtils.mapToJson(UserAttributes));
            }
            if (environment != null) {
                JSONObject envJson = environment.toJsonObject();
                if (envJson != null) {
                    json.put("Environment", envJson);
                }
            }
            // Stored as a nested object. putOpt leaves out a null type or origin, and
            // fromJsonObject then leaves that field null.
            if (IssueSource != null) {
                JSONObject sourceJson = new JSONObject();
                sourceJson.putOpt("type", IssueSource.type);
                sourceJson.putOpt("origin", IssueSource.origin);

                json.put("IssueSource", sourceJson);
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }

        return json;
    }

    /**
     * Returns null for null input and also for text that is not valid JSON, after logging it.
     */
    public static SendBundleInfo fromJsonString(final String jsonString) {
        if (jsonString == null) {
            return null;
        }

        SendBundleInfo result = null;

        try {
            JSONObject json = new JSONObject(jsonString);

            result = fromJsonObject(json);
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonString, ex);
        }

        return result;
    }

    /**
     * Missing keys leave their fields at the defaults of the no-arg constructor. An unknown enum
     * name is logged and leaves only that field null. Any other failure, such as a key holding the
     * wrong JSON type, discards the whole result and returns null.
     */
    public static SendBundleInfo fromJsonObject(final JSONObject json) {
        if (json == null) {
            return null;
        }

        SendBundleInfo result = null;

        try {
            result = new SendBundleInfo();

            if (json.has("Summary")) {
                result.Summary = json.getString("Summary");
            }
            if (json.has("Description")) {
                result.Description = json.getString("Description");
            }
            if (json.has("Email")) {
                result.Email = json.getString("Email");
            }
            if (json.has("Severity")) {
                try {
                    result.Severity = IssueSeverity.valueOf(json.getString("Severity"));
                } catch (IllegalArgumentException ex) {
                    Logger.logError(sLogTag, "Failed to parse Severity field for: " + json.toString(), ex);
                }
            }
            if (json.has("Type")) {
                try {
                    result.type = Report.Type.valueOf(json.getString("Type"));
                } catch (IllegalArgumentException ex) {
                    Logger.logError(sLogTag, "Failed to parse Type field for: " + json.toString(), ex);
                }
            }
            if (json.has("VideoInfo")) {
                result.VideoInfo = CompositeVideoInfo.fromJsonObject(json.getJSONObject("VideoInfo"));
            }
            if (json.has("CrashInfo")) {
                result.crashInfo = CrashInfo.fromJsonObject(json.getJSONObject("CrashInfo"));
            }
            if (json.has("ScreenshotAttrs")) {
                result.screenshotAttrs = ScreenshotAttrs.fromJsonObject(json.getJSONObject("ScreenshotAttrs"));
            }
            if (json.has("NoVideoReason")) {
                try {
                    result.noVideoReason = NoVideoReason.valueOf(json.getString("NoVideoReason"));
                } catch (IllegalArgumentException ex) {
                    Logger.logError(sLogTag, "Failed to parse NoVideoReason field for: " + json.toString(), ex);
                }
            }
            if (json.has("UserAttributes")) {
                // Takes the raw value of whatever JSON type it is and hands it to mapFromJson to
                // rebuild the map.
                result.UserAttributes = JsonUtils.mapFromJson(json.get("UserAttributes"));
            }
            if (json.has("Environment")) {
                result.environment = Environment.fromJsonObject(json.getJSONObject("Environment"));
            }
            if (json.has("IssueSource")) {
                // A fresh Source is created whenever the key exists, even if both type and origin
                // are missing.
                result.IssueSource = new CreateIssueRequest.Source();

                JSONObject sourceJson = json.getJSONObject("IssueSource");
                if (sourceJson.has("type")) {
                    result.IssueSource.type = sourceJson.getString("type");
                }
                if (sourceJson.has("origin")) {
                    result.IssueSource.origin = sourceJson.getString("origin");
                }
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);
            result = null;
        }

        return result;
    }
}
