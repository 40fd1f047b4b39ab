/*
 * MVP contract for tracker settings: the view shows per-category states and the presenter applies
 * category toggles.
 */
package unnamed

interface TrackerSettingsContract {
    interface TrackerSettingsView : MvpView {
        fun setInitialCategoryState(category: String, state: Boolean)
    }

    interface TrackerSettingsPresenter : MvpPresenter<TrackerSettingsView> {
        fun setCategoryEnabled(category: String, enable: Boolean)
    }
}
