/*
 * Builds a map of features by ID from either of two JSON shapes and answers whether a given
 * feature is on. readJson reads a "features" array whose objects carry feature_id. parseStream
 * uses Gson's reader on an object whose "mSubscriberFeatures" member maps keys to objects carrying
 * featureId. parseStream also sets status to a single success entry. isFeatureOn treats any ID not
 * in the map as off.
 */
package unnamed;

import android.util.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class SubscriberFeaturesResponse extends ApiResult implements JsonReadable {

	public static class Feature {
		public String featureId;
		public boolean enabled;
		public String description;
	}
	
	/**
	 * A later feature with the same ID overwrites an earlier one. A feature with no ID is stored
	 * under the null key, which HashMap allows.
	 */
	HashMap<String, Feature> featuresById=new HashMap<String, Feature>();
	
	@Override
	public boolean readJson(JsonReader reader) throws IOException {
		// Logs the reader's string form, not the JSON body.
		Logger.debug("SubscriberFeaturesResponse JSON : " + reader.toString());
		reader.beginObject();
		while (reader.hasNext()) {
			String _name=reader.nextName();
			if (_name.equals("features")) {
				reader.beginArray();
				while (reader.hasNext()) {
					parseFeature(reader);
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return true;
	}
	
	private void parseFeature(JsonReader reader) throws IOException {
		Feature feature=new Feature();
		reader.beginObject();
		while (reader.hasNext()) {
			String _name=reader.nextName();
			if (_name.equals("description")) {
				feature.description=reader.nextString();
			} else if (_name.equals("feature_id")) {
				feature.featureId=reader.nextString();
			} else if (_name.equals("on")) {
				// enabled stays false when the "on" key is missing.
				feature.enabled=reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		featuresById.put(feature.featureId, feature);
	}
	
	public boolean isFeatureOn(String id) {
		Feature f=featuresById.get(id);
		if (f==null) {
			return false;
		}
		return f.enabled;
	}

	public boolean parseStream(com.google.gson.stream.JsonReader reader) throws IOException {
		// Replacing the map drops features from any earlier call before the new ones are read.
		featuresById=new HashMap<String, Feature>();
		reader.beginObject();
		while (reader.hasNext()) {
			if (reader.nextName().equals("mSubscriberFeatures")) {
				reader.beginObject();
				while (reader.hasNext()) {
					// The member name is discarded; the ID comes from the feature's own featureId
					// field.
					reader.nextName();
					parseFeatureStream(reader);
				}
				reader.endObject();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// Replaces status with one entry, code 0 and message "Success", regardless of the streamed
		// content.
		status=new Vector<ErrorStatus>();
		status.add(new ErrorStatus(0, "Success"));
		return true;
	}
	
	private void parseFeatureStream(com.google.gson.stream.JsonReader reader) throws IOException {
		reader.beginObject();
		Feature feature=new Feature();
		while (reader.hasNext()) {
			String _name=reader.nextName();
			if (_name.equals("description")) {
				feature.description=reader.nextString();
			} else if (_name.equals("featureId")) {
				feature.featureId=reader.nextString();
			} else if (_name.equals("on")) {
				feature.enabled=reader.nextBoolean();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		featuresById.put(feature.featureId, feature);
	}
}
