/*
 * Checks that TabManagerImpl keeps its tabs in SharedPreferences and closes type-1 tabs on return
 * only after their timeout. Each tabs() call builds a fresh manager over the same preferences, so
 * a second call acts as a restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.getkeepsafe.browser.common.core.App;
import com.getkeepsafe.browser.tab.service.PurpleTimeout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabManagerImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("tabs-test", Context.MODE_PRIVATE);

    private TabManagerImpl tabs() {
        return new TabManagerImpl(prefs, new ScreenshotCache(app), App.Companion.getAnalyticsModule().getAnalytics());
    }

    @Test
    public void tabsComeBackAfterARestartWithTheActiveOneLast() {
        TabManagerImpl first = tabs();
        first.newTab("https://a.example/", 0);
        first.newTab("https://b.example/", 1);
        first.selectTab(first.getTabs().get(1));

        TabManagerImpl restarted = tabs();
        // Three tabs from two newTab calls means the manager begins with one, so index 1 is the
        // a.example tab selected above.
        assertEquals(3, restarted.getTabs().size());
        assertEquals("https://a.example/", restarted.observeActiveTab().getValue().getUrl());
        assertEquals(3, (int) restarted.observeTabCount().getValue());
    }

    @Test
    public void purpleTabsCloseOnReturnOnlyPastTheirTimeout() {
        TabManagerImpl manager = tabs();
        manager.newTab("https://secret.example/", 1);
        manager.setTimeout(PurpleTimeout.FIVE_MINUTES);

        // Back-dates the stored timestamp by three minutes, under the five-minute timeout, so the
        // type-1 tab survives; six minutes below closes it, leaving the tab of type 0.
        prefs.edit().putLong("PREF_KEY_PURPLE_TAB_TIMESTAMP", System.currentTimeMillis() - 3 * 60_000).apply();
        manager.onForeground();
        assertEquals(2, manager.getTabs().size());

        prefs.edit().putLong("PREF_KEY_PURPLE_TAB_TIMESTAMP", System.currentTimeMillis() - 6 * 60_000).apply();
        manager.onForeground();
        assertEquals(1, manager.getTabs().size());
        assertEquals(0, manager.getTabs().get(0).getTabType());
    }
}
