/*
 * Records the state of one numbered generation as it moves through the states in State, plus error
 * counters, the stored server response and the storage type. Instances are serialized to JSON and
 * read back through fromJsonObject, which FROM_JSON_CREATOR wraps for generic readers.
 * GenerationComparator orders instances by their Generation number only.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.serialization.JsonObjectCreator;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.util.CharClasses;
import com.jalvibex.library.util.Logger;

import java.util.Comparator;

import org.json.JSONObject;

public class GenerationInfo
    implements JsonConvertible  {
    public int Generation;
    public State BundleState;
    public CreateIssueResponse CreateIssueResponse;
    public boolean NotifyServerOnBundleUploadError;
    public int SendErrorCount;
    public int FormBundleErrorCount;
    public StorageType StorageType;

    /**
     * Adapter for code that reads objects through JsonObjectCreator; like fromJsonObject it yields
     * null for null or unparsable input.
     */
    public static final JsonObjectCreator<GenerationInfo> FROM_JSON_CREATOR = new JsonObjectCreator<GenerationInfo>() {
        @Override
        public GenerationInfo create(JSONObject jsonObject) {
            return GenerationInfo.fromJsonObject(jsonObject);
        }
    };

    public static final Comparator<GenerationInfo> GenerationComparator = new Comparator<GenerationInfo>() {
        @Override
        public int compare(GenerationInfo lhs, GenerationInfo rhs) {
            return CharClasses.compare(lhs.Generation, rhs.Generation);
        }
    };

    /**
     * Copies every field; CreateIssueResponse is shared by reference, not cloned.
     */
    public GenerationInfo(GenerationInfo prevInfo) {
        this.Generation = prevInfo.Generation;
        this.BundleState = prevInfo.BundleState;
        this.CreateIssueResponse = prevInfo.CreateIssueResponse;
        this.NotifyServerOnBundleUploadError = prevInfo.NotifyServerOnBundleUploadError;
        this.SendErrorCount = prevInfo.SendErrorCount;
        this.FormBundleErrorCount = prevInfo.FormBundleErrorCount;
        this.StorageType = prevInfo.StorageType;
    }

    /**
     * A new generation starts in SaveData with zeroed counters, no response and the notify flag
     * false.
     */
    public GenerationInfo(int generation, StorageType storageType) {
        this.Generation = generation;
        this.BundleState = State.SaveData;
        this.StorageType = storageType;
    }

    public GenerationInfo() {
    }

    public static enum State {
        SaveData,
        FormBundle,
        CreateIssue,
        UploadBundle,
        Cleanup,
        Complete;

        /**
         * True only for Cleanup and Complete, since it compares declaration order; adding or
         * moving a constant changes the result.
         */
        public static boolean isSendingFinished(State state) {
            return state.ordinal() >= Cleanup.ordinal();
        }
    }

    private static final String sLogTag = GenerationInfo.class.getSimpleName();

    /**
     * Generation, the notify flag and both counters are always written; BundleState,
     * CreateIssueResponse and StorageType only when set. Failures are logged and the partly filled
     * object is returned.
     */
    @Override
    public JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("Generation", Generation);
            if (BundleState != null)
                json.put("BundleState", BundleState.name());
            if (CreateIssueResponse != null)
                json.put("CreateIssueResponse", CreateIssueResponse.toJsonObject());
            json.put("NotifyServerOnBundleUploadError", NotifyServerOnBundleUploadError);
            json.put("SendErrorCount", SendErrorCount);
            json.put("FormBundleErrorCount", FormBundleErrorCount);
            if (StorageType != null) {
                json.put("StorageType", StorageType.name());
            }
        }
        catch (Exception ex)
        {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return json;
    }

    /**
     * Returns null for null input or any parse failure, including a BundleState name that is not a
     * State constant. Absent keys keep defaults, so a missing BundleState stays null.
     */
    public static GenerationInfo fromJsonObject(JSONObject jsonObject)
    {
        if (jsonObject == null)
            return null;

        try
        {
            GenerationInfo generationInfo = new GenerationInfo();
            if (jsonObject.has("Generation"))
                generationInfo.Generation = jsonObject.getInt("Generation");
            if (jsonObject.has("BundleState"))
            {
                String value = jsonObject.getString("BundleState");
                generationInfo.BundleState = State.valueOf(value);
            }
            // type names are qualified here because the fields of the same name obscure them
            if (jsonObject.has("CreateIssueResponse"))
                generationInfo.CreateIssueResponse = com.jalvibex.library.serverapi.data.CreateIssueResponse.fromJsonObject(jsonObject.getJSONObject("CreateIssueResponse"));
            if (jsonObject.has("NotifyServerOnBundleUploadError"))
                generationInfo.NotifyServerOnBundleUploadError = jsonObject.getBoolean("NotifyServerOnBundleUploadError");
            if (jsonObject.has("SendErrorCount"))
                generationInfo.SendErrorCount = jsonObject.getInt("SendErrorCount");
            if (jsonObject.has("FormBundleErrorCount"))
                generationInfo.FormBundleErrorCount = jsonObject.getInt("FormBundleErrorCount");
            if (jsonObject.has("StorageType")) {
                try {
                    String value = jsonObject.getString("StorageType");
                    generationInfo.StorageType = com.jalvibex.library.data.StorageType.valueOf(value);

                } catch (IllegalArgumentException ex) {
                    Logger.logError(sLogTag, "Failed to parse json StorageType field for: " + jsonObject.toString(), ex);
                }
            }

            return generationInfo;
        }
        catch (Exception ex)
        {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
            return null;
        }
    }
}
