/*
 * Pairs the tab settings presenter, which takes a purple-tab timeout and a default tab choice,
 * with a view that is given their current values.
 */
package unnamed

import com.getkeepsafe.browser.tab.service.PurpleTimeout

interface TabSettingsContract {
    interface Presenter : MvpPresenter<TabSettingsContract.View> {
        fun setTabTimeout(timeout: PurpleTimeout)

        fun saveDefaultTabState(usePurple: Boolean)
    }

    interface View : MvpView {
        fun setInitialTabTimeout(timeout: PurpleTimeout)
        fun setDefaultTabState(checked: Boolean)
    }
}
