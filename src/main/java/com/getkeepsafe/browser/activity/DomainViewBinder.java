/*
 * Renders a Domain row as "host (count)", for example "a.test (2)", in the domain text view.
 * invoke unboxes the position and forwards to bind, which ignores it.
 */
package com.getkeepsafe.browser.activity;

import android.view.View;
import android.widget.TextView;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import unnamed.ViewRes;

public final class DomainViewBinder extends Lambda implements Function3 {

    public final void bind(Object any, View v, int index) {
        // Throws if the adapter hands this binder an item that is not a Domain.
        BlockedListActivity.Domain domain = (BlockedListActivity.Domain) any;
        TextView textView = (TextView) v.findViewById(ViewRes.ViewIds.textview_domain);
        textView.setText(domain.getName() + " (" + domain.getCount() + ")");
    }

    public DomainViewBinder() {
        super(3);
    }

    @Override
    public Object invoke(Object any, Object view, Object index) {
        this.bind(any, (View) view, ((Number) index).intValue());
        return Unit.INSTANCE;
    }
}
