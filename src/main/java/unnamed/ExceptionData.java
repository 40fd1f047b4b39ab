/*
 * An exception hit whose copyTo copies description only when it is non-empty and fatal only when
 * it is true, so a false here never clears a true target. toString renders both fields through
 * format.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;

public final class ExceptionData extends Hit {
    public String description;
    public boolean fatal;

    @Override
    public final void copyTo(Hit hit) {
        ExceptionData target = (ExceptionData)hit;
        if(!TextUtils.isEmpty(this.description)) {
            target.description = this.description;
        }

        if(this.fatal) {
            target.fatal = this.fatal;
        }

    }

    @Override
    public final String toString() {
        HashMap map = new HashMap();
        map.put("description", this.description);
        map.put("fatal", this.fatal);
        return format((Object) map);
    }
}
