package com.getkeepsafe.browser.activity;

import android.view.View;

import com.getkeepsafe.browser.core.App;

import unnamed.Tab;

/**
 * A tap on a tab's title does what TabImageClickListener does for the image: select the tab, set
 * the safe transition, log TAB_SWITCHER_SELECT, then finish TabsActivity.
 */
final class TabTitleClickListener implements View.OnClickListener {
    final Tab tab;
    final TabItemBinder binder;

    @Override
    public final void onClick(View v) {
        binder.tabManager.selectTab(tab);
        binder.tabsActivity.setSafeTransition();

        App.Companion.getInstance().getAnalytics().track("TAB_SWITCHER_SELECT");
        binder.tabsActivity.finish();
    }

    TabTitleClickListener(Tab tab, TabItemBinder binder) {
        this.tab = tab;
        this.binder = binder;
    }
}
