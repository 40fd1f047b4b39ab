/*
 * Shows the open browser tabs as a grid of screenshot cards and forwards taps, menu actions and
 * undo requests to a TabSwitcherContract presenter, which calls back into the view methods here.
 * The adapter takes mixed items: Tab cards one column wide, and an optional ReviewRequest row that
 * spans the full width. initializeUi must register both item types and set layoutManager before it
 * asks the presenter for the first refresh, because updateTabList changes the span lookup on that
 * manager.
 */
package com.getkeepsafe.browser.tab

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.browser.view.TabType
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.common.mvp.PinMvpActivity
import jp.wasabeef.blurry.Blurry
import unnamed.ItemAdapter
import unnamed.ReviewPrimerPresenter
import unnamed.Tab
import unnamed.TabSwitcherContract
import unnamed.TabSwitcherPresenter

class TabsActivity : PinMvpActivity<TabSwitcherContract.Presenter>(), TabSwitcherContract.View {
    companion object {
        fun createIntent(context: Context): Intent = Intent(context, TabsActivity::class.java)
    }

    /** Used solely to signify if we need to add the "Review App" dialog */
    private object ReviewRequest

    /**
     * Built eagerly with this activity as its view, so it exists before onCreate runs.
     */
    override var presenter: TabSwitcherContract.Presenter = TabSwitcherPresenter(this)
    /**
     * Set in initializeUi once the display size is known; updateTabList reads it, so it must be
     * set before onTabsRefreshed runs.
     */
    private lateinit var layoutManager: GridLayoutManager
    val analytics = App.analyticsModule.analytics

    /**
     * Typed Any because it holds both Tab items and the ReviewRequest marker.
     */
    private val adapter = ItemAdapter<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabs)
        initializeUi()
    }

    private fun initializeUi() {
        val toolbar: Toolbar = findViewById(R.id.tabs_toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        val display = Point()
        windowManager.defaultDisplay.getSize(display)
        // Landscape gets three columns and portrait or square gets two; for example, 1920x1080
        // gives 3 and 1080x1920 gives 2.
        val columnCount = if (display.x > display.y) 3 else 2
        layoutManager = GridLayoutManager(this, columnCount)

        val tabList: RecyclerView = findViewById(R.id.tabs_tab_list)
        tabList.setLayoutManager(layoutManager)
        tabList.setAdapter(adapter)

        // Each bind sets the title, shows a placeholder at once and then loads the screenshot
        // asynchronously through the presenter.
        adapter.register(
                Tab::class.java,
                layoutRes = R.layout.item_tab,
                spanSize = 1,
                binder = { item, view, _ ->
                    val tabTitle: TextView = view.findViewById(R.id.tab_title)
                    tabTitle.text = item.title
                    when (item.tabType) {
                        // The placeholder is chosen by tab type, so the card shows it until the
                        // screenshot callback replaces it.
                        TabType.WHITE -> view.findViewById<ImageView>(R.id.tab_image).setImageResource(android.R.color.transparent)
                        TabType.PURPLE -> view.findViewById<ImageView>(R.id.tab_image).setImageResource(R.color.tabBlur)
                    }
                    presenter.loadScreenshot(item.screenshotId) { bitmap ->
                        when (item.tabType) {
                            TabType.WHITE -> with(view.findViewById<ImageView>(R.id.tab_image)) {
                                alpha = 0f
                                setImageBitmap(bitmap)
                                this.animate().alpha(1f)
                            }
                            TabType.PURPLE -> with(view.findViewById<ImageView>(R.id.tab_image)) {
                                alpha = 0f
                                // Purple tabs get a blurred copy of the screenshot: radius 10,
                                // downsampled by 8, tinted with tabBlur, and drawn into the same
                                // ImageView.
                                Blurry.with(view.context)
                                        .radius(10)
                                        .sampling(8)
                                        .color(ContextCompat.getColor(view.context, R.color.tabBlur))
                                        .from(bitmap)
                                        .into(view.findViewById<ImageView>(R.id.tab_image))

                                this.animate().alpha(1f)
                            }
                            else -> {}
                        }
                    }
                    view.findViewById<ImageButton>(R.id.tab_close).setOnClickListener {
                        presenter.closeTab(item)
                        // The event records the tab's colorName as its type.
                        analytics.trackEvent("CLOSE_TAB", "type" to item.colorName())
                    }
                    view.findViewById<TextView>(R.id.tab_title).setOnClickListener {
                        // Tapping either the title or the image selects the tab.
                        presenter.selectTab(item)
                    }
                    view.findViewById<ImageView>(R.id.tab_image).setOnClickListener {
                        presenter.selectTab(item)
                    }
                }
        )

        // This row's span equals columnCount, so it fills one whole grid row; its binder ignores
        // the item and position.
        adapter.register(
                ReviewRequest::class.java,
                layoutRes = R.layout.item_review_request,
                spanSize = columnCount,
                binder = { item, view, position ->
                    ReviewPrimerPresenter(view, presenter::onTabsRefreshed)
                }
        )

        // This must run after both register calls and after layoutManager is set, because the
        // presenter's reply reaches updateTabList.
        presenter.onTabsRefreshed()
        val closeTabButton: Button = findViewById(R.id.tabs_close)
        closeTabButton.setOnClickListener { finish() }
        val newTabButton: FloatingActionButton = findViewById(R.id.tabs_new)
        newTabButton.setOnClickListener { presenter.openNewTab() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_tabs, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item has no id, so it falls through to the superclass.
        return when (item?.itemId) {
            R.id.close_tabs -> {
                presenter.onAllTabsClosed()
                true
            }
            R.id.clear_all -> {
                presenter.onDataErased()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun showCloseTabPrompt(message: String) {
        // LENGTH_INDEFINITE keeps the prompt on screen until undo is tapped or something else
        // dismisses it.
        val snackbar: Snackbar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator_layout_tabs), message, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(R.string.action_undo, View.OnClickListener {
            analytics.trackEvent("CLOSE_ALL_TABS_UNDO")
            // After the tabs are reopened, the list is refreshed so the grid and title show them
            // again.
            presenter.onTabsReopened()
            presenter.onTabsRefreshed()
            snackbar.dismiss()
        })
        snackbar.show()
    }

    /**
     * With the review row, tabs [A, B] become [ReviewRequest, A, B]; in landscape their spans are
     * 3, 1, 1.
     */
    override fun updateTabList(tabs: List<Any>, isReviewRequestVisible: Boolean) {
        if (isReviewRequestVisible) {
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                // Position 0 holds ReviewRequest here (see below), so it gets every column and
                // every tab gets 1.
                override fun getSpanSize(position: Int): Int = if (position == 0) layoutManager.spanCount else 1
            })

            val tabsWithReviewDialog = mutableListOf<Any>(ReviewRequest)
            tabsWithReviewDialog.addAll(tabs)
            adapter.setItems(tabsWithReviewDialog)
        } else {
            // The default lookup gives every position span 1, so this also removes the full-width
            // rule from an earlier review-row call.
            layoutManager.setSpanSizeLookup(GridLayoutManager.DefaultSpanSizeLookup())
            adapter.setItems(tabs)
        }
    }

    override fun updateTitle(count: Int) {
        // count is passed twice: once to pick the plural form and once as the format argument.
        setTitle(resources.getQuantityString(R.plurals.tabs_count, count, count))
        val emptyText: LinearLayout = findViewById(R.id.tabs_empty_state)
        // The empty-state layout is visible only when count is 0 and is GONE otherwise.
        emptyText.setVisibility(if (count == 0) View.VISIBLE else View.GONE)
    }

    override fun closeTabsActivity() {
        finish()
    }
}
