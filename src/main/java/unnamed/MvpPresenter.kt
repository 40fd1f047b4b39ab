package unnamed

import android.os.Bundle

/**
 * Lifecycle calls that MvpActivity forwards to its presenter, and the ways a screen hands itself
 * over (setView, onAttach or attachView, whichever the presenter overrides).
 */
interface MvpPresenter<V : MvpView> {
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onDetach() {}
    fun onDestroy() {}
    fun onSaveState(outState: Bundle) {}

    fun setView(view: V?) {}
    fun onAttach(view: V?) {}
    fun attachView(view: V) {}
}
