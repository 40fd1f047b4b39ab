/*
 * Renders a Category row by casting the item and writing its name and count into the category text
 * view, for example "Ads (3)". invoke is the three-argument adapter entry point; it unboxes the
 * index, which bind does not use.
 */
package com.getkeepsafe.browser.activity;

import android.view.View;
import android.widget.TextView;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import unnamed.ViewRes;

public final class CategoryViewBinder extends Lambda implements Function3 {

    public final void bind(Object any, View v, int index) {
        // A cast failure here means the adapter paired this binder with a class other than
        // Category.
        BlockedListActivity.Category category = (BlockedListActivity.Category) any;
        TextView textView = (TextView) v.findViewById(ViewRes.ViewIds.textview_category);
        textView.setText(category.getName() + " (" + category.getCount() + ")");
    }

    public CategoryViewBinder() {
        super(3);
    }

    @Override
    public Object invoke(Object any, Object view, Object index) {
        this.bind(any, (View) view, ((Number) index).intValue());
        return Unit.INSTANCE;
    }
}
