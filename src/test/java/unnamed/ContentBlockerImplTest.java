/*
 * Tests `ContentBlockerImpl` with the block lists shipped in the app's resources and its own
 * preferences file. Before the blocker is built, `setUp` makes RxJava's io scheduler a trampoline,
 * so any list loading it schedules runs at once on the test thread; `reset` puts the schedulers
 * back afterwards. `check` parses a page address and a resource address and asks whether the page
 * may load the resource. The tests cover blocking by enabled category, switching categories, a
 * site loading its own listed resources, and pages without a host.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentBlockerImplTest {
    private ContentBlockerImpl blocker;

    @Before
    public void loadShippedLists() {
        // Must come before the constructor, or work the blocker schedules on the io scheduler
        // could still be running when the checks begin.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        Application app = RuntimeEnvironment.getApplication();
        blocker = new ContentBlockerImpl(app.getResources(),
                app.getSharedPreferences("blocker-test", Context.MODE_PRIVATE));
    }

    @After
    public void reset() {
        // Restores the default scheduler handlers so later tests do not inherit the trampoline.
        RxJavaPlugins.reset();
    }

    private BlockerResult check(String page, String resource) {
        return blocker.checkRequest(Uri.parse(page), Uri.parse(resource));
    }

    @Test
    public void blocksListedTrackersByEnabledCategory() {
        // A page's own script from its own host is allowed.
        assertTrue(check("https://news.example/", "https://news.example/app.js").isAllowed());
        // A listed tracker is blocked, and the result names the category that matched.
        BlockerResult ad = check("https://news.example/", "https://stats.g.doubleclick.net/x.js");
        assertFalse(ad.isAllowed());
        assertEquals("Advertising", ad.getCategory());
        // Disconnect's domains are merged into Social.
        assertEquals("Social", check("https://news.example/", "https://facebook.net/sdk.js").getCategory());
        // Content is off by default.
        assertTrue(check("https://news.example/", "https://a.disquscdn.com/embed.js").isAllowed());

        // Turning a category on blocks its entries, and turning one off lets them through, as the
        // next two checks show.
        blocker.setCategoryEnabled("Content", true);
        blocker.setCategoryEnabled("Advertising", false);
        assertFalse(check("https://news.example/", "https://a.disquscdn.com/embed.js").isAllowed());
        assertTrue(check("https://news.example/", "https://stats.g.doubleclick.net/x.js").isAllowed());
    }

    @Test
    public void aSiteMayLoadItsOwnWhitelistedResources() {
        // The same script is allowed on a page of its owner's site but blocked on another site.
        assertTrue(check("https://www.facebook.com/", "https://connect.facebook.net/sdk.js").isAllowed());
        assertFalse(check("https://www.twitter.com/", "https://connect.facebook.net/sdk.js").isAllowed());
    }

    @Test
    public void aPageWithoutAHostStillHasItsTrackersBlocked() {
        // A data: page has no host, yet listed trackers it requests are still blocked.
        assertFalse(check("data:text/html,<p>saved page</p>", "https://stats.g.doubleclick.net/x.js").isAllowed());
    }
}
