/*
 * A TextView that hides itself as GONE when its text is null or empty and shows itself as VISIBLE
 * otherwise. Each constructor applies this to the current text, and the setText override applies
 * it to each new text.
 */
package com.jalvibex.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewWhichCanHideItself extends TextView {
    public TextViewWhichCanHideItself(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(getText());
    }

    public TextViewWhichCanHideItself(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(getText());
    }

    public TextViewWhichCanHideItself(Context context) {
        super(context);
        setVisibility(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Uses the text passed in; the private overload taking a CharSequence maps it onto
        // View.setVisibility(int).
        setVisibility(text);
    }

    private void setVisibility(CharSequence text) {
        if (text == null || text.length() == 0) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }
}
