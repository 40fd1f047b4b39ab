/*
 * Lottie view that moves through named states, each with its own composition, and plays transition
 * compositions between them. setStateWithAnimation and addTransition load assets asynchronously
 * and register them in the states and transitions lists. setTargetState then starts the first
 * transition whose from and to match. The update listener notices when playback reaches its end
 * and emits the transition's destination on transitionFinished. It then either replays the current
 * state's composition or chains the next transition toward a newer target. Both lists are read and
 * written under a lock on the view.
 */
package com.getkeepsafe.browser.common.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import io.reactivex.subjects.PublishSubject

class AnimationViewWithStates : LottieAnimationView {

    /**
     * Composition replayed when playback ends while the view rests in this state.
     */
    private data class State(val state: Any?, val animation: LottieComposition)
    /**
     * isReversed plays the composition backward, so one asset can serve both directions of a state
     * pair.
     */
    private data class Transition(val from: Any, val to: Any, val animation: LottieComposition, val isReversed: Boolean)

    /**
     * Filled from asset callbacks, so order follows load completion, and firstOrNull picks the
     * earliest loaded match.
     */
    private val transitions = ArrayList<Transition>()
    private val states = ArrayList<State>()

    /**
     * Starts as Unit until setStateWithAnimation runs, so no registered transition matches before
     * that.
     */
    var currentState: Any = Unit
        private set

    /**
     * Emits the to value of each transition once its playback completes.
     */
    var transitionFinished: PublishSubject<Any> = PublishSubject.create()

    private var targetState: Any = Unit
    /**
     * Non-null only while a transition plays; it tells the listener which end of progress counts
     * as finished.
     */
    private var currentTransition: Transition? = null

    /**
     * Magnitude of transition playback speed; the sign comes from isReversed, e.g. 2f reversed
     * gives speed -2.
     */
    var animationSpeed = 1f

    constructor(context: Context) : super(context) {
        // A single pass per play lets the listener choose what plays next.
        repeatCount = 0
        addAnimatorUpdateListener {
            val reversed = currentTransition?.isReversed ?: false

            // Forward playback ends at progress 1 and reversed playback at 0.
            if ((!reversed && progress >= 1) || (reversed && progress <= 0)) {
                currentTransition?.let {
                    transitionFinished.onNext(currentTransition!!.to)
                    currentTransition = null
                }
                if (targetState == currentState) {
                    synchronized(this@AnimationViewWithStates) {
                        val state = states.firstOrNull { it.state == currentState }
                        if (state != null) {
                            // Deferred by 1 ms on the current thread's looper, so the composition
                            // is swapped outside this update callback.
                            Handler().postDelayed({
                                setComposition(state.animation)
                                playAnimation()
                            }, 1)
                        } else {
                            // The state has no registered composition, so playback stops here.
                            pauseAnimation()
                        }
                    }
                } else {
                    // The target changed during playback, so the listener chains another
                    // transition from the new current state.
                    Handler().postDelayed({
                        applyMatchingTransition()
                    }, 1)
                }
            }
        }
    }

    /**
     * Same end-of-playback handling as the single-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        repeatCount = 0
        addAnimatorUpdateListener {
            val reversed = currentTransition?.isReversed ?: false

            if ((!reversed && progress >= 1) || (reversed && progress <= 0)) {
                currentTransition?.let {
                    transitionFinished.onNext(currentTransition!!.to)
                    currentTransition = null
                }
                if (targetState == currentState) {
                    synchronized(this@AnimationViewWithStates) {
                        val state = states.firstOrNull { it.state == currentState }
                        if (state != null) {
                            Handler().postDelayed({
                                setComposition(state.animation)
                                playAnimation()
                            }, 1)
                        } else {
                            pauseAnimation()
                        }
                    }
                } else {
                    Handler().postDelayed({
                        applyMatchingTransition()
                    }, 1)
                }
            }
        }
    }

    /**
     * Same end-of-playback handling as the single-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        repeatCount = 0
        addAnimatorUpdateListener {
            val reversed = currentTransition?.isReversed ?: false

            if ((!reversed && progress >= 1) || (reversed && progress <= 0)) {
                currentTransition?.let {
                    transitionFinished.onNext(currentTransition!!.to)
                    currentTransition = null
                }
                if (targetState == currentState) {
                    synchronized(this@AnimationViewWithStates) {
                        val state = states.firstOrNull { it.state == currentState }
                        if (state != null) {
                            Handler().postDelayed({
                                setComposition(state.animation)
                                playAnimation()
                            }, 1)
                        } else {
                            pauseAnimation()
                        }
                    }
                } else {
                    Handler().postDelayed({
                        applyMatchingTransition()
                    }, 1)
                }
            }
        }
    }

    /**
     * Both state fields change at once, but the composition arrives later in the callback. Only
     * with play set is the state stored for replay; otherwise the view pauses at frame 0.
     */
    fun setStateWithAnimation(state: Any, animation: String, play: Boolean) {
        currentState = state
        targetState = state
        LottieComposition.Factory.fromAssetFileName(context, animation) {
            it?.let {
                synchronized(this) {
                    setComposition(it)
                    if (play) {
                        states.add(State(state, it))
                        playAnimation()
                    } else {
                        pauseAnimation()
                        progress = 0f
                    }
                }
            }
        }
    }

    /**
     * The transition becomes selectable only after its asset finishes loading.
     */
    fun addTransition(from: Any, to: Any, animation: String, reversed: Boolean = false) {
        LottieComposition.Factory.fromAssetFileName(context, animation) {
            it?.let {
                synchronized(this) {
                    transitions.add(Transition(from, to, it, reversed))
                }
            }
        }
    }

    /**
     * If an animation is running, the update listener picks up the new target when that playback
     * ends.
     */
    fun setTargetState(state: Any) {
        targetState = state
        if (!isAnimating) {
            applyMatchingTransition()
        }
    }

    private fun applyMatchingTransition() {
        synchronized(this) {
            // Needs an exact pair match against the current state; no path search across
            // intermediate states is done.
            val transition = transitions.firstOrNull { it.from == currentState && it.to == targetState }
            transition?.let {
                currentTransition = it
                setComposition(it.animation)
                speed = (if (it.isReversed) -1f else 1f) * animationSpeed
                playAnimation()
            }
            // Runs even when no transition matched, so the view jumps to the target without
            // animating. When the transition ends, the listener sees targetState equal to
            // currentState unless the target changed meanwhile.
            currentState = targetState
        }
    }
}
