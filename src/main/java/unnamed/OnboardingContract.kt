package unnamed

interface OnboardingContract {

  interface OnboardingView : MvpView

  interface OnboardingPresenter : MvpPresenter<OnboardingView>
}
