/*
 * Starts BrowserActivity under Robolectric from a cold start and checks what a user sees first.
 * With onboarding not yet marked, the app's own Application class is installed, the address bar
 * and web container are inflated, and OnboardingActivity is the next activity started. With
 * onboarding marked and a VIEW intent, the link loads in the web view. Input given to the address
 * bar's onGo callback then loads as an address or turns into a search, and each result is read
 * back from the shadow web view.
 */
package com.getkeepsafe.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getkeepsafe.browser.browser.BrowserActivity;
import com.getkeepsafe.browser.browser.view.AddressBar;
import com.getkeepsafe.browser.browser.view.KsWebView;
import com.getkeepsafe.browser.common.core.App;
import com.getkeepsafe.browser.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void firstRunShowsTheBrowserAndStartsOnboarding() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(activity.findViewById(R.id.browser_address_bar));
        assertNotNull(activity.findViewById(R.id.browser_web_container));
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLinkOpensInATabAndTheAddressBarLoadsOrSearches() {
        // Marked before the activity is built, so setup starts no onboarding screen, which the
        // assertNull on the next started activity expects.
        App.Companion.getServiceModule().getUserSessionService().markOnboarded();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, view).setup().get();

        KsWebView webView = activity.findViewById(R.id.web_view);
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        AddressBar addressBar = activity.findViewById(R.id.browser_address_bar);
        addressBar.getOnGo().invoke("http://example.org/page", "address-bar");
        assertEquals("http://example.org/page", shadowOf(webView).getLastLoadedUrl());
        addressBar.getOnGo().invoke("example.org/path", "address-bar");
        assertEquals("https://example.org/path", shadowOf(webView).getLastLoadedUrl());
        // Text that is not an address becomes a percent-encoded search query: the spaces become
        // %20 and & becomes %26, so cats & dogs gives q=cats%20%26%20dogs.
        addressBar.getOnGo().invoke("cats & dogs", "address-bar");
        assertEquals("https://www.google.com/search?q=cats%20%26%20dogs", shadowOf(webView).getLastLoadedUrl());
    }
}
