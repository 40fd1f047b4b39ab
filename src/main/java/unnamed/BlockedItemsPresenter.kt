/*
 * On onPause, reads the active tab's blocked items and sends their count as the title and the
 * items as a list to the view. It stops quietly if there is no active tab or its blocked items are
 * null, and attachView replaces the view that gets the update.
 */
package unnamed

import com.getkeepsafe.browser.common.core.App

class BlockedItemsPresenterImpl(
    view: BlockedItemsContract.BlockedItemsView?,
    private val tabService: TabManager = App.serviceModule.tabService
) : BlockedItemsContract.BlockedItemsPresenter {
    private var view: BlockedItemsContract.BlockedItemsView? = view

    override fun onPause() {
        val tab = tabService.observeActiveTab().value ?: return
        val blockedItems = tab.blockedItems.value ?: return
        this.view?.updateTitle(blockedItems.count())
        this.view?.updateList(blockedItems.toList())
    }

    override fun attachView(view: BlockedItemsContract.BlockedItemsView) {
        this.view = view
    }

    fun getView() = view
}
