package unnamed

import android.os.Bundle
import android.support.annotation.StringRes

/**
 * Groups the paywall's view and presenter contracts.
 */
interface PaywallContract {

    interface PaywallView : ErrorView {
        fun updateList(items: List<BlockedItem>)

        fun updateTitle(@StringRes titleRes: Int)
    }

    /**
     * Adds nothing beyond Presenter bound to PaywallView.
     */
    interface PaywallPresenter : Presenter<PaywallView> {
    }

}
