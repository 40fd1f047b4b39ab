/*
 * Reads a plan-listing JSON object with Android's streaming JsonReader into an expiry string and a
 * list of plan groups, each holding its own list of plans. readJson walks the top-level object and
 * hands each element of "plan_groups" to parsePlanGroup. That method appends the finished group to
 * planGroups and calls parsePlan for each element of "plans". Keys not recognised at any level are
 * skipped, so extra fields don't break parsing. Fields marked as not filled in keep their defaults
 * for other code to set.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.Vector;

public class PlanListResponse extends ApiResult implements JsonReadable {

	public static class Plan2 {
		public String cycle=null;
		public Boolean display=null;
		public String planCode=null;
		public String unit=null;
		public String value=null;
		/**
		 * -1 marks a plan whose JSON had no "discount" key.
		 */
		public int discount=-1;
		// Not filled in from the JSON response:
		public String currency=null;
		public String period=null;
		public int index=0;
		public String label=null;
	}

	public static class PlanGroup {
		public String planName=null;
		public String graphicUrl=null;
		public String overlayUrl=null;
		public Integer deviceLimit=null;
		public String type=null;
		public Vector<Plan2> plans=new Vector<Plan2>();
		// Not filled in from the JSON response:
		public String logo=null;
		public String description=null;
	}

	private String expiresAt;
	private Vector<PlanGroup> planGroups;
	
	@Override
	public boolean readJson(JsonReader reader) throws IOException {
		// A fresh list on each call means planGroups is non-null after readJson even when
		// "plan_groups" is absent, and a repeat call does not append to earlier results.
		planGroups=new Vector<PlanGroup>();
		
		reader.beginObject();
		while (reader.hasNext()) {
			String _name = reader.nextName();
			if (_name.equals("plan_groups")) {
				reader.beginArray();
				while (reader.hasNext()) {
					parsePlanGroup(reader);
				}
				reader.endArray();
			} else if (_name.equals("expires_at")) {
				expiresAt=reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return true;
	}
	
	private void parsePlanGroup(JsonReader reader) throws IOException {
		PlanGroup planGroup=new PlanGroup();
		reader.beginObject();
		while (reader.hasNext()) {
			String _name = reader.nextName();
			if (_name.equals("plan_name")) {
				planGroup.planName=reader.nextString();
			} else if (_name.equals("graphic_url")) {
				// Only the two URL keys accept a JSON null. A null in any other string field makes
				// nextString throw.
				if (reader.peek().compareTo(JsonToken.NULL)==0) {
					reader.skipValue();
				} else {
					planGroup.graphicUrl=reader.nextString();
				}
			} else if (_name.equals("overlay_url")) {
				if (reader.peek().compareTo(JsonToken.NULL)==0) {
					reader.skipValue();
				} else {
					planGroup.overlayUrl=reader.nextString();
				}
			} else if (_name.equals("device_limit")) {
				// deviceLimit stays null when the key is absent, since it is an Integer.
				planGroup.deviceLimit=reader.nextInt();
			} else if (_name.equals("plans")) {
				reader.beginArray();
				while (reader.hasNext()) {
					planGroup.plans.add(parsePlan(reader));
				}
				reader.endArray();
			} else if (_name.equals("type")) {
				planGroup.type=reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// The group is added only after its whole object has been read, so an exception partway
		// through leaves it out of planGroups.
		planGroups.add(planGroup);
	}
	
	private Plan2 parsePlan(JsonReader reader) throws IOException {
		Plan2 plan=new Plan2();
		reader.beginObject();
		while (reader.hasNext()) {
			String _name = reader.nextName();
			if (_name.equals("cycle")) {
				plan.cycle=reader.nextString();
			} else if (_name.equals("display")) {
				plan.display=reader.nextBoolean();
			} else if (_name.equals("plan_code")) {
				plan.planCode=reader.nextString();
			} else if (_name.equals("unit")) {
				plan.unit=reader.nextString();
			} else if (_name.equals("value")) {
				plan.value=reader.nextString();
			} else if (_name.equals("discount")) {
				plan.discount=reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return plan;
	}
}
