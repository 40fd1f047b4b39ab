/*
 * A tap on a tab's screenshot selects that tab in TabManager, sets the safe transition, logs
 * TAB_SWITCHER_SELECT and finishes TabsActivity.
 */
package com.getkeepsafe.browser.activity;

import android.view.View;

import com.getkeepsafe.browser.core.App;

import unnamed.Tab;

final class TabImageClickListener implements View.OnClickListener {
    final Tab tab;
    final TabItemBinder binder;

    @Override
    public final void onClick(View v) {
        binder.tabManager.selectTab(tab);
        binder.tabsActivity.setSafeTransition();

        App.Companion.getInstance().getAnalytics().track("TAB_SWITCHER_SELECT");
        binder.tabsActivity.finish();
    }

    TabImageClickListener(Tab tab, TabItemBinder binder) {
        this.tab = tab;
        this.binder = binder;
    }
}
