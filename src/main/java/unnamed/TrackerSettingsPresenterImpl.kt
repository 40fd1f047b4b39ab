/*
 * Connects the tracker settings view to the content blocker and analytics. Toggles go straight to
 * the blocker, which persists them. onPause logs a view event and pushes the four categories'
 * states to the view, and onDetach logs the enabled category labels.
 */
package unnamed

import com.getkeepsafe.browser.common.core.App

class TrackerSettingsPresenterImpl(
    view: TrackerSettingsContract.TrackerSettingsView?,
    private val contentBlockerService: ContentBlocker = App.serviceModule.contentBlocker,
    private val analytics: Analytics = App.analyticsModule.analytics
) : TrackerSettingsContract.TrackerSettingsPresenter {

    private var view: TrackerSettingsContract.TrackerSettingsView? = view

    override fun setCategoryEnabled(category: String, enable: Boolean) {
        contentBlockerService.setCategoryEnabled(category, enable)
    }

    override fun onPause() {
        analytics.trackEvent("TRACKER_SETTINGS_VIEW")
        val list = listOf("Advertising", "Analytics", "Social", "Content")
        for (category in list) {
            // isCategoryEnabled may store the default for a category first queried here.
            view?.setInitialCategoryState(category, contentBlockerService.isCategoryEnabled(category))
        }
    }

    override fun onDetach() {
        analytics.trackEvent("TRACKER_SETTINGS_CONFIRM", "active-blockers" to contentBlockerService.getEnabledCategories())
    }

    override fun attachView(view: TrackerSettingsContract.TrackerSettingsView) {
        this.view = view
    }

    fun getView() = view
}
