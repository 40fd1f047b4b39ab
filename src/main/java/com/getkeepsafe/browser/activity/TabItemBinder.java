/*
 * Binds one Tab to one grid item view of the TabsActivity adapter. It sets the title, fills the
 * screenshot and attaches close, title and image click listeners. Each listener keeps this binder
 * to reach its TabsActivity and TabManager. As a Kotlin three-argument function, the generic
 * invoke casts the view, unboxes the index, calls the typed invoke and returns Unit.
 */
package com.getkeepsafe.browser.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.AppResources;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import unnamed.TabManager;
import unnamed.Tab;
import kotlin.Unit;

public final class TabItemBinder extends Lambda implements Function3 {

    /**
     * index is not used; the Tab arrives as Object and is cast, so a non-Tab item would throw
     * ClassCastException.
     */
    public final void invoke(Object any, View v, int index) {
        Intrinsics.checkParameterIsNotNull(any, "any");
        Intrinsics.checkParameterIsNotNull(v, "v");

        final Tab tab = (Tab) any;
        final TextView title = v.findViewById(AppResources.id.textview_title);
        Intrinsics.checkExpressionValueIsNotNull(title, "view.textview_title");

        title.setText(tab.getTitle());
        // Tabs without a screenshot guid get no image set here.
        if (tab.getScreenshotGuid() != null) {
            // blockingFirst waits on the calling thread for the active-tab stream's first value.
            // Only the active tab, and only while useActiveTabScreenshot is true, shows
            // TabManager's in-memory bitmap at full alpha; every other case loads from the store
            // in the background.
            if (Intrinsics.areEqual(tab, tabManager.observeActiveTab().blockingFirst()) && tabsActivity.useActiveTabScreenshot) {
                ((ImageView) v.findViewById(AppResources.id.image)).setImageBitmap(tabManager.getScreenshot());
                ImageView image = v.findViewById(AppResources.id.image);
                Intrinsics.checkExpressionValueIsNotNull(image, "view.image");
                image.setAlpha(1.0f);
            } else {
                tabsActivity.loadScreenshot(v, tab);
            }
        }

        final ImageButton button = v.findViewById(AppResources.id.button_close);
        button.setOnClickListener(new TabCloseListener(tab, this));

        final TextView textview = v.findViewById(AppResources.id.textview_title);
        textview.setOnClickListener(new TabTitleClickListener(tab, this));

        final ImageView image = v.findViewById(AppResources.id.image);
        image.setOnClickListener(new TabImageClickListener(tab, this));
    }

    public TabItemBinder(TabsActivity tabsActivity, TabManager tabManager) {
        // 3 is the arity handed to Kotlin's Lambda base class.
        super(3);
        this.tabsActivity = tabsActivity;
        this.tabManager = tabManager;
    }

    @Override
    public Object invoke(Object any, Object v, Object index) {
        invoke(any, (View) v, ((Number) index).intValue());
        return Unit.INSTANCE;
    }

    final TabsActivity tabsActivity;
    final TabManager tabManager;
}
