/*
 * A LinearLayout that clips the drawing of its children to a stored Path. setPath only stores the
 * reference, so a new shape shows at the next redraw.
 */
package com.getkeepsafe.browser.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public final class MaskedView extends LinearLayout {
    private Path path;

    public final Path getPath() {
        return this.path;
    }

    public final void setPath(Path path) {
        this.path = path;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // With no path, children draw unclipped. The clip is set before super.dispatchDraw so it
        // covers every child.
        if(this.path != null && canvas != null) {
            canvas.clipPath(this.path);
        }

        super.dispatchDraw(canvas);
    }

    public MaskedView(Context context) {
        super(context);
    }

    public MaskedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
