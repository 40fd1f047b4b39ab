/*
 * Reads a referral link and an email template from a JSON object with Android's JsonReader,
 * skipping other keys; fields absent from the JSON stay null.
 */
package unnamed;

import android.util.JsonReader;

import java.io.IOException;

public class ReferralResponse extends ApiResult implements JsonReadable {
	public String referralLink=null;
	public String referralEmailTemplate=null;

	@Override
	public boolean readJson(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name=reader.nextName();
			if (name.equals("referral_link")) {
				referralLink=reader.nextString();
			} else if (name.equals("referral_email_template")) {
				referralEmailTemplate=reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return true;
	}
	
}
