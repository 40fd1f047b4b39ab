/*
 * Click handler for a tab item's close button. It closes the tab through the binder's TabManager
 * and deletes the tab's stored screenshot if it has one. It then reloads the TabsActivity grid, or
 * empties it when the closed tab was the last.
 */
package com.getkeepsafe.browser.activity;

import android.content.Context;
import android.view.View;

import unnamed.CollectionUtils;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ScreenshotStore;
import unnamed.Tab;

final class TabCloseListener implements View.OnClickListener {
    final Tab tab;
    final TabItemBinder binder;

    @Override
    public final void onClick(View v) {
        // Measured before closeTab, while the list still includes this tab; for example, a size of
        // 1 means the screen is emptied instead of reloaded.
        boolean wasLastTab;
        if (binder.tabManager.getTabs().size() <= 1) {
            wasLastTab = true;
        } else {
            wasLastTab = false;
        }

        binder.tabManager.closeTab(tab);

        if (tab.getScreenshotGuid() != null) {
            ScreenshotStore screenshotStore = ScreenshotStore.INSTANCE;
            Context screenshot = (Context) binder.tabsActivity;
            String screenshotGuid = tab.getScreenshotGuid();
            // The guid is read a second time; this branch only throws if it turned null after the
            // check above.
            if (screenshotGuid == null) {
                Intrinsics.throwNpe();
            }
            screenshotStore.deleteScreenshot(screenshot, screenshotGuid);
        }

        if (wasLastTab) {
            binder.tabsActivity.updateTitle(0);
            binder.tabsActivity.adapter.setItems(CollectionUtils.emptyList());
        } else {
            // Once any tab is closed, rebinding loads every screenshot from the store instead of
            // using the active tab's in-memory bitmap.
            binder.tabsActivity.useActiveTabScreenshot = false;
            binder.tabsActivity.adapter.setItems(binder.tabManager.getTabs());
        }
    }

    TabCloseListener(Tab tab, TabItemBinder binder) {
        this.tab = tab;
        this.binder = binder;
    }
}
