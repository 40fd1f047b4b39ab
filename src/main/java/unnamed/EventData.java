/*
 * An event hit with a category, action, label and numeric value. copyTo merges into another
 * EventData only the fields that are set here, so empty strings and a zero value never overwrite
 * the target's. toString renders the fields through the inherited format.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;

public final class EventData extends Hit {
    private String category;
    private String action;
    private String label;
    private long value;

    public final String getCategory() {
        return this.category;
    }

    @Override
    public final void copyTo(Hit hit) {
        // Throws ClassCastException when hit is not an EventData.
        EventData target = (EventData)hit;
        if(!TextUtils.isEmpty(this.category)) {
            target.category = this.category;
        }

        if(!TextUtils.isEmpty(this.action)) {
            target.action = this.action;
        }

        if(!TextUtils.isEmpty(this.label)) {
            target.label = this.label;
        }

        // For example, a value of 0 here leaves a target value of 5 unchanged, while 7 replaces
        // it.
        if(this.value != 0L) {
            target.value = this.value;
        }

    }

    public final String getAction() {
        return this.action;
    }

    public final String getLabel() {
        return this.label;
    }

    public final long getValue() {
        return this.value;
    }

    @Override
    public final String toString() {
        HashMap map = new HashMap();
        map.put("category", this.category);
        map.put("action", this.action);
        map.put("label", this.label);
        map.put("value", this.value);
        return format((Object) map);
    }
}
