/*
 * Shows blocked items as one list in which each category row is followed by rows for its hosts,
 * with each host's URLs under it. The screen is filled through the view methods updateTitle and
 * updateList. updateList flattens the items into a single list of Category, Domain and String
 * elements. The adapter chooses each row's layout by the element's class, using the registrations
 * that initializeUi makes during onCreate.
 */
package com.getkeepsafe.browser.blockers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.mvp.PinMvpActivity
import unnamed.BlockedItem
import unnamed.BlockedItemsContract.BlockedItemsPresenter
import unnamed.BlockedItemsContract.BlockedItemsView
import unnamed.BlockedItemsPresenterImpl
import unnamed.ItemAdapter

class BlockedListActivity : PinMvpActivity<BlockedItemsPresenter>(), BlockedItemsView {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, BlockedListActivity::class.java)
        }
    }

    /**
     * The presenter is created in the field initializer with this activity as its view, so it
     * exists before onCreate runs.
     */
    override var presenter: BlockedItemsPresenter = BlockedItemsPresenterImpl(this)

    private val adapter = ItemAdapter<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_list)
        initializeUi()
    }

    private fun initializeUi() {
        setSupportActionBar(findViewById(R.id.blocked_list_toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        findViewById<RecyclerView>(R.id.tabs_blocked_list).apply {
            layoutManager = LinearLayoutManager(this@BlockedListActivity)
        }

        findViewById<RecyclerView>(R.id.tabs_blocked_list).apply {
            adapter = this@BlockedListActivity.adapter
        }

        // A layout and a binder are registered here for each element class that updateList puts in
        // the list: Category, Domain and String.
        adapter.register(Category::class.java, R.layout.item_blocked_category) { category, view, _ ->
            view.findViewById<TextView>(R.id.textview_category).text = "${category.name} (${category.count})"
        }
        adapter.register(Domain::class.java, R.layout.item_blocked_domain) { domain, view, _ ->
            view.findViewById<TextView>(R.id.textview_domain).text = "${domain.name} (${domain.count})"
        }
        adapter.register(String::class.java, R.layout.item_blocked_url) { url, view, _ ->
            view.findViewById<TextView>(R.id.text_view_suggestion).text = url
        }
    }

    override fun updateTitle(blockCount: Int) {
        title = resources.getString(R.string.blocked_count, blockCount)
    }

    // Groups the items by category, then by host (third '/'-separated part of the URL)
    override fun updateList(blockedItems: List<BlockedItem>) {
        val items = mutableListOf<Any>()
        // groupBy keeps categories in the order they first appear in the input, and hosts in the
        // order they first appear within each category.
        val byCategory = blockedItems.groupBy(BlockedItem::category)
        for ((category, list) in byCategory) {
            // URLs with fewer than two slashes are dropped, because split('/')[2] below needs at
            // least three parts. The category row counts only the URLs that are kept, so a
            // category whose URLs are all dropped still shows a row with count 0.
            val shown = list.filter { it.url.count { it == '/' } >= 2 }
            items.add(Category(category, shown.size))
            val byDomain = shown.groupBy { it.url.split('/')[2] }
            for ((domain, domainItems) in byDomain) {
                items.add(Domain(domain, domainItems.size))
                for (item in domainItems) {
                    items.add(item.url)
                }

            }
        }
        adapter.setItems(items)
    }

    /**
     * These are the row models for category and host headings, and their class is what selects the
     * row layout.
     */
    data class Category(val name: String, val count: Int)
    data class Domain(val name: String, val count: Int)
}
