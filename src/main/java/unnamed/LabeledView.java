/*
 * A plain View that only carries a public count, label and icon, with no drawing or layout logic
 * of its own.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class LabeledView extends View {
    public int count;
    public CharSequence label;
    public Drawable icon;

    public LabeledView(Context context) {
        super(context);
    }
}
