package unnamed

import android.view.animation.Animation

/**
 * Empty defaults leave implementers to supply only onAnimationRepeat.
 */
interface AnimationListenerCompat : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) {}
}
