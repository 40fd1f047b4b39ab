/*
 * Holds the settings view, which setView can replace or clear with null. Events go to an Analytics
 * instance that is taken from the app's analytics module when none is passed in.
 */
package unnamed

import android.os.Bundle

import com.getkeepsafe.browser.common.core.App

internal class MainSettingsPresenter(
        private var view: MainSettingsContract.View?,
        private val analytics: Analytics = App.analyticsModule.analytics) : MainSettingsContract.Presenter {

    override fun onSaveState(out: Bundle) {
        super.onSaveState(out)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
    }

    override fun setView(view: MainSettingsContract.View?) {
        // Passing null drops the presenter's reference to the screen.
        this.view = view
    }

    /**
     * Each pause records one SETTINGS_VIEW event; the other lifecycle callbacks only defer to the
     * interface defaults.
     */
    override fun onPause() {
        this.analytics.trackEvent("SETTINGS_VIEW")
    }
}
