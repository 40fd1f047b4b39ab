/*
 * Presenter for the tab settings screen. It writes the chosen purple timeout and the default tab
 * type straight into the TabManager. In onPause it reads both back to set the view's checkbox and
 * timeout. The view is nullable, so those updates are skipped when none is attached.
 */
package unnamed

import android.os.Bundle

import com.getkeepsafe.browser.browser.view.TabType
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.tab.service.PurpleTimeout

internal class SettingsTabPresenter(private var view: TabSettingsContract.View?,
                                    private val tabService: TabManager = App.serviceModule.tabService
) : TabSettingsContract.Presenter {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveState(state: Bundle) {
        super.onSaveState(state)
    }

    override fun setTabTimeout(timeout: PurpleTimeout) {
        tabService.timeout = timeout
    }

    override fun saveDefaultTabState(usePurple: Boolean) {
        // Sends 1 (purple) when checked and 0 (white) otherwise; onPause reads
        // getDefaultTabType() == 1 back as the checked state.
        tabService.setDefaultTabType(if (usePurple) TabType.PURPLE else TabType.WHITE)
    }

    override fun onPause() {
        // Checked only when the stored default type is PURPLE; any other type unchecks it.
        view?.setDefaultTabState(tabService.getDefaultTabType() == TabType.PURPLE)

        val timeout = tabService.timeout
        view?.setInitialTabTimeout(timeout)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun setView(view: TabSettingsContract.View?) {
        // Setting null here stops later onPause updates from reaching any view.
        this.view = view
    }
}
