package unnamed

interface SplashContract {
  interface View : MvpView {
    fun dismissSplash()
  }

  interface Presenter : MvpPresenter<View> {
    /**
     * Dismisses the splash of the [View] after a short delay.
     */
    fun startDismissTimer()

    fun finishOnboarding()
  }
}
