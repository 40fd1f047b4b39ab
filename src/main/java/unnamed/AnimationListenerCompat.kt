package unnamed

import android.view.animation.Animation

/**
 * Empty defaults leave implementers to supply only the callbacks they need.
 */
interface AnimationListenerCompat : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) {}
    override fun onAnimationRepeat(animation: Animation?) {}
}
