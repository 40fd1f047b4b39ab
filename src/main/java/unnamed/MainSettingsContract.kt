/*
 * Binds the settings screen and presenter types; neither adds members.
 */
package unnamed

interface MainSettingsContract {

  interface View : MvpView

  interface Presenter : MvpPresenter<View>
}
