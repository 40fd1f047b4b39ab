/*
 * Lists the requests blocked in the current tab's web view as flat rows, grouped first by category
 * and then by host. onCreate binds a RecyclerView to a SuggestionAdapter that has three row types:
 * Category, Domain and plain URL strings. It then subscribes on the main thread to the web view's
 * blocked-request stream, and that subscription is disposed through the activity lifecycle. Each
 * emission sets the title to the blocked count and rebuilds every row through update. When there
 * is no current tab, or its softly held web view has been reclaimed, nothing is subscribed and the
 * list stays empty.
 */
package com.getkeepsafe.browser.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.getkeepsafe.browser.R;
import com.getkeepsafe.browser.core.App;
import com.getkeepsafe.browser.ui.KSWebView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.uber.autodispose.AutoDispose;
import unnamed.BlockedItem;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;
import unnamed.ObservableConverter;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.ScopeProvider;
import kotlin.text.StringsKt;
import unnamed.SuggestionAdapter;
import unnamed.Tab;
import unnamed.ViewRes;

public final class BlockedListActivity extends BaseActivity {

    public static final Companion Companion = new Companion();

    public BlockedListActivity() {
    }

    /**
     * Row renderer whose item types are registered in onCreate; update replaces its whole item
     * list on each emission.
     */
    private final SuggestionAdapter<Object> adapter = new SuggestionAdapter<>(false, 1, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_blocked_list);
        RecyclerView recyclerView = (RecyclerView) this.findViewById(ViewRes.ViewIds.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView = (RecyclerView) this.findViewById(ViewRes.ViewIds.recycler_view);
        recyclerView.setAdapter(this.adapter);
        // Each registration maps an item class to a row layout and a binder. Items of type String
        // are rendered as URL rows.
        this.adapter.addViewType(Category.class, R.layout.item_blocked_category, 1, 0, 0, (Integer) null, new CategoryViewBinder());
        this.adapter.addViewType(Domain.class, R.layout.item_blocked_domain, 1, 0, 0, (Integer) null, new DomainViewBinder());
        this.adapter.addViewType(String.class, R.layout.item_blocked_url, 1, 0, 0, (Integer) null, new UrlViewBinder());
        KSWebView webView = null;
        // The tab holds its web view only through a SoftReference, so each step here can yield
        // null and has to be checked.
        Tab currentTab = (Tab) App.Companion.getInstance().getTabs().getCurrentTab().getValue();
        if (currentTab != null) {
            SoftReference<KSWebView> reference = currentTab.getWebView();
            if (reference != null) {
                webView = reference.get();
            }
        }

        if (webView != null) {
            Observable<List<BlockedItem>> blockedRequests = webView.getBlockedRequests().observeOn(AndroidSchedulers.mainThread());
            AndroidLifecycleScopeProvider scopeProvider = AndroidLifecycleScopeProvider.from(this);
            // AutoDispose ends the subscription at the matching lifecycle event, so later
            // emissions cannot reach a destroyed activity.
            Object proxy = blockedRequests.as((ObservableConverter) AutoDispose.autoDisposable((ScopeProvider) scopeProvider));
            ((ObservableSubscribeProxy<List<BlockedItem>>) proxy).subscribe(new Consumer<List<BlockedItem>>() {
                @Override
                public final void accept(List<BlockedItem> list) {
                    // The title counts every blocked item, including the ones update drops because
                    // their URLs have no host part.
                    BlockedListActivity.this.setTitle(BlockedListActivity.this.getResources().getString(R.string.blocked_count, list.size()));
                    BlockedListActivity.this.update(list);
                }
            });
        }
    }

    // Builds the list rows: each category, then its hosts, then the blocked URLs of each host
    private final void update(List<BlockedItem> list) {
        List<Object> items = new ArrayList<>();
        // LinkedHashMap keeps categories in the order their first item arrived, and that order is
        // the row order.
        Map<String, List<BlockedItem>> byCategory = new LinkedHashMap<>();
        for (BlockedItem item : list) {
            String category = item.getCategory();
            List<BlockedItem> group = byCategory.get(category);
            if (group == null) {
                group = new ArrayList<>();
                byCategory.put(category, group);
            }
            group.add(item);
        }

        for (Map.Entry<String, List<BlockedItem>> categoryEntry : byCategory.entrySet()) {
            // The category count covers every item in the category, even those later left out
            // because they have no host.
            items.add(new Category(categoryEntry.getKey(), categoryEntry.getValue().size()));

            // Only URLs with at least two slashes have a host part
            List<BlockedItem> withHost = new ArrayList<>();
            for (BlockedItem item : categoryEntry.getValue()) {
                CharSequence url = item.getUrl();
                int slashCount = 0;
                for (int i = 0; i < url.length(); i++) {
                    if (url.charAt(i) == '/') {
                        slashCount++;
                    }
                }
                if (slashCount >= 2) {
                    withHost.add(item);
                }
            }

            Map<String, List<BlockedItem>> byDomain = new LinkedHashMap<>();
            for (BlockedItem item : withHost) {
                String domain = (String) StringsKt.split$default(item.getUrl(), new char[]{'/'}, false, 0, 6, null).get(2);
                List<BlockedItem> group = byDomain.get(domain);
                if (group == null) {
                    group = new ArrayList<>();
                    byDomain.put(domain, group);
                }
                group.add(item);
            }

            for (Map.Entry<String, List<BlockedItem>> domainEntry : byDomain.entrySet()) {
                // Each Domain row is followed directly by its URLs in arrival order. Two items
                // with the same URL produce two rows.
                items.add(new Domain(domainEntry.getKey(), domainEntry.getValue().size()));
                for (BlockedItem item : domainEntry.getValue()) {
                    items.add(item.getUrl());
                }
            }
        }

        this.adapter.setItems(items);
    }

    /**
     * Value type for a category header row, holding the name and the number of items in it.
     * Equality and hash both use the two fields.
     */
    public static final class Category {
        private final String name;
        private final int count;

        public Category(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public final String getName() {
            return this.name;
        }

        public final int getCount() {
            return this.count;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Category) {
                    Category category = (Category) other;
                    // Intrinsics.areEqual compares names null-safely, so two null names count as
                    // equal.
                    if (Intrinsics.areEqual(this.name, category.name) && this.count == category.count) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            String name = this.name;
            // A null name hashes as 0 before the count is added.
            return (name != null ? name.hashCode() : 0) * 31 + this.count;
        }

        @Override
        public String toString() {
            return "Category(name=" + this.name + ", count=" + this.count + ")";
        }
    }

    /**
     * Value type for a host header row, shaped exactly like Category but registered with its own
     * layout and binder.
     */
    public static final class Domain {
        private final String name;
        private final int count;

        public Domain(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public final String getName() {
            return this.name;
        }

        public final int getCount() {
            return this.count;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Domain) {
                    Domain domain = (Domain) other;
                    if (Intrinsics.areEqual(this.name, domain.name) && this.count == domain.count) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            String name = this.name;
            return (name != null ? name.hashCode() : 0) * 31 + this.count;
        }

        @Override
        public String toString() {
            return "Domain(name=" + this.name + ", count=" + this.count + ")";
        }
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Explicit intent for starting this screen; it carries no extras.
         */
        public final Intent createIntent(Context context) {
            return new Intent(context, BlockedListActivity.class);
        }
    }
}
