package unnamed

/**
 * Groups the blocked-items list's view and presenter contracts.
 */
interface BlockedItemsContract {

    interface BlockedItemsView : ErrorView {
        fun updateList(items: List<BlockedItem>)

        fun updateTitle(blockCount: Int)
    }

    /**
     * Adds nothing beyond Presenter bound to BlockedItemsView.
     */
    interface BlockedItemsPresenter : Presenter<BlockedItemsView> {
    }

}
