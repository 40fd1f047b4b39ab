/*
 * Tab switcher screen that shows every tab of the app's TabManager in a grid, two columns wide or
 * three when the display is wider than tall. A tab-count stream keeps the title and empty-state
 * view current. Item views are bound by TabItemBinder, which shows the active tab's in-memory
 * screenshot while useActiveTabScreenshot is true and otherwise reads screenshots from
 * ScreenshotStore on an IO thread through loadScreenshot. Closing tabs, one at a time or all
 * together, deletes their stored screenshots and reloads the adapter. Each exit (tab selection,
 * close button, new tab, back) calls setSafeTransition first.
 */
package com.getkeepsafe.browser.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getkeepsafe.browser.R;
import com.getkeepsafe.browser.core.App;

import java.util.List;

import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import io.reactivex.android.schedulers.AndroidSchedulers;
import unnamed.AppResources;
import com.uber.autodispose.AutoDispose;
import unnamed.AutoDisposeObservable;
import unnamed.AutoDisposeSingle;
import unnamed.CollectionUtils;
import unnamed.DefaultArgs;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Params;
import unnamed.ScreenshotStore;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import kotlin.text.StringsKt;
import unnamed.SuggestionAdapter;
import unnamed.Tab;
import unnamed.TabManager;
import unnamed.ValueConsumer;

public final class TabsActivity extends BaseActivity {
    public static final Launcher Companion = new Launcher(null);
    // false is only a placeholder: the mask 1 selects the default for the first argument
    final SuggestionAdapter<Tab> adapter = new SuggestionAdapter<>(false, 1, null);
    /**
     * Reset to true in onStart and set false by TabCloseListener; while false, every item's
     * screenshot comes from the store.
     */
    boolean useActiveTabScreenshot = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tabs);

        final TabManager tabs = App.Companion.getInstance().getTabs();

        // AutoDispose ties the subscription to this activity's lifecycle, so it is disposed
        // without explicit cleanup; each emitted count refreshes the title and empty-state view.
        Object subscribeAs = tabs
                .observeTabCount()
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)));
        Intrinsics.checkExpressionValueIsNotNull(subscribeAs, "this.`as`(AutoDispose.autoDisposable(provider))");
        ((AutoDisposeObservable) subscribeAs).subscribe(new ValueConsumer<Integer>() {
            @Override
            public final void accept(Integer count) {
                TabsActivity tabsActivity = TabsActivity.this;
                Intrinsics.checkExpressionValueIsNotNull(count, "it");
                tabsActivity.updateTitle(count);
            }
        });

        // The display size in pixels picks the column count: for example 1080x1920 gives 2 and
        // 1920x1080 gives 3.
        final Point point = new Point();
        final WindowManager wm = getWindowManager();
        Intrinsics.checkExpressionValueIsNotNull(wm, "windowManager");
        Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getSize(point);

        // more columns in landscape
        final int spanCount = point.x > point.y ? 3 : 2;
        final RecyclerView recyclerView = findViewById(AppResources.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        recyclerView.setAdapter(adapter);

        // Tab items use the item_tab layout and are bound by a TabItemBinder sharing this activity
        // and its TabManager.
        adapter.register(Tab.class, R.layout.item_tab, 1, 0, 0, null, new TabItemBinder(this, tabs));
        // The list is loaded once here; later changes reach the adapter only where closeAll or
        // TabCloseListener call setItems.
        adapter.setItems(CollectionUtils.toList(tabs.getTabs()));

        final Button closeButton = findViewById(AppResources.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSafeTransition();
                App.Companion.getInstance().getAnalytics().track("CLOSE_TAB");

                finish();
            }
        });

        final FloatingActionButton fab = findViewById(AppResources.id.fab_new);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.Companion.getInstance().getAnalytics().track("OPEN_NEW_TAB", Params.create("source", "tabs-screen"));
                // addNewTab finishes this screen, so the new or reused tab is shown once it
                // closes.
                addNewTab();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reset on every start so that returning to the switcher shows the active tab's in-memory
        // bitmap again; blockingFirst waits on the main thread for the first tab count before it
        // is logged.
        useActiveTabScreenshot = true;
        App.Companion.getInstance().getAnalytics().track("TAB_SWITCHER_VIEW", Params.create("tab-count", App.Companion.getInstance().getTabs().observeTabCount().blockingFirst()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkParameterIsNotNull(menu, "menu");

        getMenuInflater().inflate(R.menu.menu_tabs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item maps to null and falls through to super. close_tabs only closes everything,
        // while clear_all also removes all cookies; both return true.
        Integer valueOf = item != null ? Integer.valueOf(item.getItemId()) : null;
        if (valueOf != null && valueOf == R.id.close_tabs) {
            closeAll();
            App.Companion.getInstance().getAnalytics().track("CLOSE_ALL_TABS");
        } else {
            if (valueOf == null || valueOf != R.id.clear_all) {
                return super.onOptionsItemSelected(item);
            }

            closeAll();
            App.Companion.getInstance().getAnalytics().track("CLOSE_ALL_TABS_DELETE_ALL_DATA");
            // the "data erased" snackbar is shown once the cookies are removed
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                public void onReceiveValue(Boolean result) {
                    {
                        // The snackbar is anchored to the clayout CoordinatorLayout, and its text
                        // is centred only when the snackbar_text view is found.
                        Snackbar sb = Snackbar.make((CoordinatorLayout) TabsActivity.this.findViewById(AppResources.id.clayout),
                                TabsActivity.this.getText(R.string.tabs_data_erased),
                                Snackbar.LENGTH_LONG);
                        Intrinsics.checkExpressionValueIsNotNull(sb, "sb");
                        View snackbarView = sb.getView();
                        TextView sbTextView = snackbarView.findViewById(R.id.snackbar_text);
                        if (sbTextView != null) {
                            sbTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        sb.show();
                    }
                }
            });
        }
        return true;
    }

    /**
     * The title comes from the tabs_count plurals resource, chosen by count and given count as its
     * format argument. Only a count of 0 makes the empty-state layout visible.
     */
    final void updateTitle(int count) {
        String plural = getResources().getQuantityString(R.plurals.tabs_count, count, new Object[]{count});
        setTitle((CharSequence) plural);

        // A count of 3 hides the empty-state layout.
        int v = count != 0 ? View.GONE : View.VISIBLE;
        LinearLayout layoutNoTabs = findViewById(AppResources.id.layout_no_tabs);
        Intrinsics.checkExpressionValueIsNotNull(layoutNoTabs, "layout_no_tabs");
        layoutNoTabs.setVisibility(v);
    }

    @Override
    public void onBackPressed() {
        setSafeTransition();
        super.onBackPressed();
    }

    /**
     * Sets the image to alpha 0 so a recycled view shows nothing until the bitmap arrives. The
     * bitmap is then read from ScreenshotStore on an IO thread and handed to ScreenshotBinder on
     * the main thread, which fades it in. The tab must have a non-null screenshot guid; a null
     * guid throws inside the Single and, like any load error, is dropped by NoOpErrorConsumer. The
     * subscription ends with this activity's lifecycle.
     */
    final void loadScreenshot(final View view, final Tab tab) {
        ImageView imageView = view.findViewById(AppResources.id.image);
        Intrinsics.checkExpressionValueIsNotNull(imageView, "view.image");
        imageView.setAlpha(0.0f);

        Single<Bitmap> bitmapSingle = Single.create(new SingleOnSubscribe<Bitmap>() {
            @Override
            public final void subscribe(SingleEmitter<Bitmap> it) {
                Intrinsics.checkParameterIsNotNull(it, "it");

                ScreenshotStore screenshotStore = ScreenshotStore.INSTANCE;
                Context screenshot = (Context) TabsActivity.this;
                String screenshotGuid = tab.getScreenshotGuid();
                if (screenshotGuid == null) {
                    Intrinsics.throwNpe();
                }
                Bitmap screenshot2 = screenshotStore.loadScreenshot(screenshot, screenshotGuid);
                // When the store returns no bitmap the Single neither succeeds nor fails, so the
                // image stays at alpha 0.
                if (screenshot2 != null) {
                    it.onSuccess(screenshot2);
                }
            }
        });

        Object subscribeAs = bitmapSingle
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)));
        Intrinsics.checkExpressionValueIsNotNull(subscribeAs, "this.`as`(AutoDispose.autoDisposable(provider))");
        ((AutoDisposeSingle) subscribeAs).subscribe(new ScreenshotBinder<Object>(view), NoOpErrorConsumer.INSTANCE);
    }

    /**
     * For example, one tab with a blank URL adds nothing, while one tab on a page or two tabs of
     * any kind add a tab; either way the switcher then closes.
     */
    private final void addNewTab() {
        final TabManager tabs = App.Companion.getInstance().getTabs();
        final List<Tab> rawTabs = tabs.getTabs();
        // a single blank tab is reused instead of opening another one
        if (rawTabs.size() != 1 || !StringsKt.isBlank(rawTabs.get(0).getUrl())) {
            // As with the adapter field, mask 1 takes the default for newTab's first argument.
            TabManager.DefaultImpls.newTab$default(App.Companion.getInstance().getTabs(), null, 1, null);
        }
        setSafeTransition();
        finish();
    }

    private final void closeAll() {
        // Screenshots are deleted while the tab list still holds their guids, which is why this
        // loop runs before closeAllTabs.
        for (Tab next : App.Companion.getInstance().getTabs().getTabs()) {
            if (next.getScreenshotGuid() != null) {
                ScreenshotStore screenshotStore = ScreenshotStore.INSTANCE;
                Context screenshot = (Context) this;
                String screenshotGuid = next.getScreenshotGuid();
                if (screenshotGuid == null) {
                    Intrinsics.throwNpe();
                }
                screenshotStore.deleteScreenshot(screenshot, screenshotGuid);
            }
        }
        App.Companion.getInstance().getTabs().closeAllTabs();
        // The title and adapter are reset here to zero and an empty list.
        updateTitle(0);
        adapter.setItems(CollectionUtils.emptyList());
    }

    /**
     * Same launcher shape as the settings screens: the marker is ignored and the context must be
     * non-null.
     */
    public static final class Launcher {
        private Launcher() {}

        public Launcher(DefaultArgs marker) {
            this();
        }

        public final Intent createIntent(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            return new Intent(context, TabsActivity.class);
        }
    }
}
