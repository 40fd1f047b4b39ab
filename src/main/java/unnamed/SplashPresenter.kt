/*
 * Drives the splash screen through its view: onboarding completion is recorded in the user session
 * service, and a timer hides the splash shortly after it starts. The view is nullable and can be
 * replaced through onAttach.
 */
package unnamed

import com.getkeepsafe.browser.common.core.App
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

class SplashPresenter constructor(
    private var view: SplashContract.View?,
    private val userSessionService: UserSessionService = App.serviceModule.userSessionService
) : SplashContract.Presenter {

  override fun onAttach(view: SplashContract.View?) {
    this.view = view
  }

  override fun finishOnboarding() {
    userSessionService.markOnboarded()
    userSessionService.resetInstallTime()
  }

  override fun startDismissTimer() {
    // ignoreElements leaves only completion after 1500 ms; the first lambda logs errors and the
    // second dismisses the splash on the main thread.
    Observable.timer(1500L, TimeUnit.MILLISECONDS)
        .ignoreElements()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy({ Timber.d(it) }, {
          view?.dismissSplash()
        })
  }
}
