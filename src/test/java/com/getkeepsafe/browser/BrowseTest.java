/*
 * Exercises a BrowserActivity that is already running: intents delivered after start, the colour
 * of the tab type switcher, recovery from an error page, address-bar suggestions from the suggest
 * server, and the page-load count behind the VPN and survey prompts. Before each test, start()
 * marks onboarding done and builds the activity through its full setup. The controller is kept so
 * that tests can deliver new intents and window focus to that same instance. Work the activity
 * posts to the main looper runs only when the shadow looper is idled, which webView() does before
 * each lookup.
 */
package com.getkeepsafe.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.getkeepsafe.browser.browser.BrowserActivity;
import com.getkeepsafe.browser.browser.view.KsWebView;
import com.getkeepsafe.browser.common.core.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Kept after setup so tests can call newIntent and windowFocusChanged on the activity that is
     * already running.
     */
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;

    @Before
    public void start() {
        // Must come before buildActivity, because a first run otherwise starts onboarding instead
        // of leaving the browser in front.
        App.Companion.getServiceModule().getUserSessionService().markOnboarded();
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Runs pending main-looper tasks first, so a web view created by posted work is in place
     * before the id lookup returns whichever view holds R.id.web_view.
     */
    private KsWebView webView() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.web_view);
    }

    @Test
    public void aLinkOrShortcutSentToTheRunningBrowserOpensItsTab() {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/news")));
        assertEquals("https://www.example.org/news", shadowOf(webView()).getLastLoadedUrl());
        TextView count = activity.findViewById(R.id.address_bar_tab_count);
        String before = count.getText().toString();

        // A custom action rather than VIEW: it opens a fresh tab, so the count label must read one
        // more than before, for example 1 becoming 2.
        controller.newIntent(new Intent("com.getkeepsafe.browser.OPEN_NEW_TAB"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(count.getText().toString()));
    }

    @Test
    public void theTabTypeSwitcherTakesTheColourOfTheTypeItSwitchesTo() {
        View container = activity.findViewById(R.id.tab_type_switcher_container);
        activity.findViewById(R.id.browser_tab_switcher).performClick();
        // Half a second of looper time lets the switcher's delayed work run before the background
        // is read. The expected colour is the purple one of the type being switched to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(activity.getColor(R.color.tabSwitcherPurpleBackground), ((ColorDrawable) container.getBackground()).getColor());
    }

    @Test
    public void aNewTabAfterAnErrorPageShowsItsWebView() {
        KsWebView webView = webView();
        // An error reported through the view's own WebViewClient hides the web container. The rest
        // of the test checks that opening a new tab shows it again.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://nowhere.example/");
        assertEquals(View.GONE, activity.findViewById(R.id.browser_web_container).getVisibility());

        activity.findViewById(R.id.address_bar_menu).performClick();
        // The menu is a PopupWindow outside the activity's view tree, so its button is found
        // through the application shadow's latest popup.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.button_new_tab).performClick();
        // The returned view is ignored; the call idles the looper so the new tab's posted work has
        // run before visibility is checked.
        webView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_web_container).getVisibility());
    }

    @Test
    public void typedTextShowsSuggestionsFromTheServerAndAPickLoadsIt() throws Exception {
        EditText field = activity.findViewById(R.id.address_bar_url);
        field.requestFocus();
        field.setText("cat");
        RecyclerView list = activity.findViewById(R.id.auto_complete_list);
        // Suggestions come from the suggest server, so the loop sleeps and idles for up to 200 ×
        // 25 ms = 5 s until the adapter has items. If none arrive, the assertions below fail.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
        // The count of 4 depends on what the suggest server returns for the query cat.
        assertEquals(4, list.getAdapter().getItemCount());

        // A RecyclerView creates its row views only once it is measured and laid out, so this
        // fixed 1080×1920 pass is needed before getChildAt(0) returns a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        // The first row is the suggestion cats, which is loaded as a search.
        assertEquals("https://www.google.com/search?q=cats", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void load201ShowsTheSurveyOnceAndAnHttpPageTheHttpPrompt() {
        // Group 1 and a stored count of 199 put the next finished load at 200, as the inline
        // comments below count. The app reads these keys from its preferences.
        App.Companion.getAppModule().getPreferences().edit()
                .putInt("PREF_KEY_VPN_PROMPT_GROUP", 1).putInt("PREF_KEY_PAGE_LOADS_0", 199).apply();
        controller.windowFocusChanged(true);
        KsWebView webView = webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // onPageFinished is called straight on the client rather than through a real load, and
        // each call counts as one finished page load.
        client.onPageFinished(webView, "http://example.org/"); // load 200, an http page
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.findViewById(R.id.vpn_prompt_accept) != null);

        client.onPageFinished(webView, "http://example.org/"); // load 201
        Dialog survey = ShadowDialog.getLatestDialog();
        assertTrue(survey.findViewById(R.id.survey_prompt_accept) != null);
        // A third load, the 202nd, opens no new dialog: the latest dialog is still the survey, so
        // the survey is shown only once.
        client.onPageFinished(webView, "http://example.org/");
        assertEquals(survey, ShadowDialog.getLatestDialog());
    }
}
