/*
 * Plays Lottie compositions as a small state machine. loadState sets the current state and loads
 * its resting animation, addTransition registers a composition for a from-to pair once it loads,
 * and setTargetState asks to move. applyTransition plays the first registered transition from
 * currentState to targetState, then makes the target current whether or not one matched. The
 * update listener that each constructor installs detects the end of playback and emits the
 * transition's to-state on transitionFinished. It then either plays the resting animation of the
 * reached state or posts another applyTransition. Compositions arrive through asynchronous load
 * callbacks, so both lists are guarded by the view's monitor.
 */
package com.getkeepsafe.browser.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import io.reactivex.subjects.PublishSubject;
import kotlin.Unit;

public final class AnimationViewWithStates extends LottieAnimationView {
    /**
     * Holds transitions in the order their compositions finished loading, not the order
     * addTransition was called. applyTransition takes the first from-to match, so an
     * earlier-loaded duplicate wins.
     */
    private final ArrayList<Transition> transitions = new ArrayList();
    /**
     * Resting animations by state, filled only by loadState calls with play set; the listener uses
     * the first entry whose state equals currentState.
     */
    private final ArrayList<State> states = new ArrayList();
    /**
     * Starts as Unit.INSTANCE. applyTransition moves it to targetState as soon as a transition
     * starts, so during playback it already names the destination.
     */
    private Object currentState;
    /**
     * Created in each constructor and receives the to-state of each transition whose playback
     * completes. The listener reads this field at each emission, so subscribers of a replaced
     * subject get nothing further.
     */
    private PublishSubject<Object> transitionFinished;
    /**
     * The magnitude applied by applyTransition, negated for reversed transitions. Changing it does
     * not affect an animation already playing.
     */
    private float animationSpeed;
    /**
     * Where the view should end up; it equals currentState when no move is pending.
     */
    private Object targetState;
    /**
     * Set while a matched transition plays and cleared when its end is seen. It decides whether
     * the end is progress 1 or progress 0, and it keeps the finish event from being emitted twice.
     */
    private Transition currentTransition;

    public final Object getCurrentState() {
        return this.currentState;
    }

    private final void setCurrentState(Object value) {
        this.currentState = value;
    }

    public final PublishSubject<Object> getTransitionFinished() {
        return this.transitionFinished;
    }

    /**
     * Replaces the subject that finished transitions are emitted on.
     */
    public final void setTransitionFinished(PublishSubject<Object> value) {
        this.transitionFinished = value;
    }

    public final float getAnimationSpeed() {
        return this.animationSpeed;
    }

    /**
     * Only stores the value; the next applyTransition reads it.
     */
    public final void setAnimationSpeed(float value) {
        this.animationSpeed = value;
    }

    /**
     * Sets both states at once, then loads the asset asynchronously. A non-null composition is
     * shown when it arrives. With play true it is also recorded as the resting animation for state
     * and started. With play false it is paused on its first frame and not recorded, so reaching
     * this state again through a transition finds no resting entry and the view pauses. A null
     * composition changes nothing beyond the two states.
     */
    public final void loadState(final Object state, String animation, final boolean play) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        Intrinsics.checkParameterIsNotNull(animation, "animation");
        this.currentState = state;
        // Because target now equals current, the next end of playback takes the resting-animation
        // branch instead of looking for a transition.
        this.targetState = state;
        LottieComposition.Factory.fromAssetFileName(this.getContext(), (String)animation, (OnCompositionLoadedListener)(new OnCompositionLoadedListener() {
            @Override
            public final void onCompositionLoaded(LottieComposition composition) {
                if(composition != null) {
                    // Uses the same monitor as the transition callbacks, applyTransition and the
                    // listener's lookup, so states is never changed while it is being searched.
                    synchronized(AnimationViewWithStates.this) {
                        AnimationViewWithStates.this.setComposition(composition);
                        if(play) {
                            // Repeated calls add further entries; none are replaced.
                            State entry = new State();
                            entry.state = state;
                            entry.animation = composition;
                            AnimationViewWithStates.this.states.add(entry);
                            AnimationViewWithStates.this.playAnimation();
                        } else {
                            // Shows the first frame without playing.
                            AnimationViewWithStates.this.pauseAnimation();
                            AnimationViewWithStates.this.setProgress(0.0F);
                        }

                        Unit result = Unit.INSTANCE;
                    }
                }

            }
        }));
    }

    // Uses false for reversed when its bit is set in mask.
    public static void addTransition$default(AnimationViewWithStates view, Object fromState, Object toState, String animationAsset, boolean reversed, int mask, Object marker) {
        // Only bit 8 is checked; other bits and marker are ignored. For example, mask 8 with
        // reversed true registers a forward transition, while mask 0 keeps true.
        if((mask & 8) != 0) {
            reversed = false;
        }

        view.addTransition(fromState, toState, animationAsset, reversed);
    }

    /**
     * Returns before the composition loads. The pair becomes matchable only when the callback adds
     * it, and a null composition adds nothing, so a setTargetState made earlier finds no match for
     * this pair.
     */
    public final void addTransition(final Object from, final Object to, String animation, final boolean reversed) {
        Intrinsics.checkParameterIsNotNull(from, "from");
        Intrinsics.checkParameterIsNotNull(to, "to");
        Intrinsics.checkParameterIsNotNull(animation, "animation");
        LottieComposition.Factory.fromAssetFileName(this.getContext(), animation, (OnCompositionLoadedListener)(new OnCompositionLoadedListener() {
            @Override
            public final void onCompositionLoaded(LottieComposition composition) {
                if(composition != null) {
                    synchronized(AnimationViewWithStates.this) {
                        AnimationViewWithStates.this.transitions.add(new Transition(from, to, composition, reversed));
                    }
                }

            }
        }));
    }

    /**
     * Null is rejected. While an animation runs, only the last target given is kept. For example,
     * during A to B playback, setTargetState(C) followed by setTargetState(D) leaves the listener
     * to look for B to D once the animation ends.
     */
    public final void setTargetState(Object state) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        this.targetState = state;
        // When isAnimating() returns true, nothing is applied here; the update listener calls
        // applyTransition once the running animation completes.
        if(!this.isAnimating()) {
            this.applyTransition();
        }

    }

    /**
     * Searches the transitions in list order for a pair whose from and to equal currentState and
     * targetState, using null-safe equals. A match is made current, shown and played at
     * animationSpeed, negated when reversed. With no match nothing plays and no finish event is
     * emitted, yet currentState still jumps to targetState.
     */
    private final void applyTransition() {
        synchronized(this) {
            Transition matching = null;
            Iterator iterator = this.transitions.iterator();

            while(iterator.hasNext()) {
                Transition transition = (Transition)iterator.next();
                if(Intrinsics.areEqual(transition.getFrom(), this.currentState) && Intrinsics.areEqual(transition.getTo(), this.targetState)) {
                    matching = transition;
                    break;
                }
            }

            if(matching != null) {
                this.currentTransition = matching;
                this.setComposition(matching.getAnimation());
                // For example, animationSpeed 1.5 on a reversed transition gives -1.5. Playback
                // then runs from the last frame down to progress 0, which is the end the listener
                // waits for.
                this.setSpeed(this.animationSpeed * (float)(matching.isReversed()?-1:1));
                this.playAnimation();
            }

            this.currentState = this.targetState;
            Unit result = Unit.INSTANCE;
        }
    }

    /**
     * Each constructor starts with both states equal to Unit.INSTANCE, speed 1.0 and no looping,
     * and installs the end-of-playback listener. Looping stays off so progress can reach and hold
     * its end value, which the listener tests.
     */
    public AnimationViewWithStates(Context context) {
        super(context);
        this.currentState = Unit.INSTANCE;
        this.transitionFinished = PublishSubject.create();
        this.animationSpeed = 1.0F;
        this.targetState = Unit.INSTANCE;
        this.loop(false);
        // When an animation ends, report the finished transition, then either move on
        // towards the target state or play the animation of the state reached.
        this.addAnimatorUpdateListener((ValueAnimator.AnimatorUpdateListener)(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
                // Read before currentTransition is cleared below. With no transition playing, as
                // for a resting animation, the forward test applies.
                boolean isReversed = currentTransition != null && currentTransition.isReversed();
                // Nothing below runs until progress has reached 1.0, or 0 for a reversed
                // transition.
                if(isReversed ? !(AnimationViewWithStates.this.getProgress() > 0.0F) : !(AnimationViewWithStates.this.getProgress() < 1.0F)) {
                    // Clearing after emitting stops later update callbacks at the same end
                    // progress from emitting the same to-state again.
                    if(currentTransition != null) {
                        getTransitionFinished().onNext(currentTransition.getTo());
                        currentTransition = null;
                    }

                    // With no move pending, the view settles into the resting animation and
                    // returns; otherwise control falls through to post the next applyTransition.
                    if(Intrinsics.areEqual(targetState, currentState)) {
                        synchronized(AnimationViewWithStates.this) {
                            Object element;
                            // Linear search for the first State whose state equals currentState;
                            // element ends as null when none does.
                            Iterator iterator = states.iterator();

                            do {
                                if(!iterator.hasNext()) {
                                    element = null;
                                    break;
                                }

                                element = iterator.next();
                            } while(!Intrinsics.areEqual(((State)element).getState(), currentState));

                            final State state = (State)element;
                            if(state != null) {
                                // Started from a Runnable posted to the looper of the thread
                                // running this listener, after at least 1 ms, rather than inside
                                // the update callback. When that resting animation ends, this
                                // listener runs again with no transition and equal states and
                                // restarts it, so it repeats.
                                Boolean.valueOf((new Handler()).postDelayed((Runnable)(new Runnable() {
                                    @Override
                                    public final void run() {
                                        setComposition(state.getAnimation());
                                        playAnimation();
                                    }
                                }), 1L));
                            } else {
                                // When no State entry matches currentState, pauseAnimation() is called
                                // instead of loading a resting animation.
                                pauseAnimation();
                                Unit result = Unit.INSTANCE;
                            }

                            // Returning here skips the applyTransition post below.
                            return;
                        }
                    }

                    (new Handler()).postDelayed((Runnable)(new Runnable() {
                        @Override
                        public final void run() {
                            // Reached only when the states differ. For example, if A to B finished
                            // while the target had become C, currentState is B and the B to C
                            // transition is looked up.
                            applyTransition();
                        }
                    }), 1L);
                }

            }
        }));
    }

    /**
     * Same setup and listener as the single-argument constructor, plus XML attributes.
     */
    public AnimationViewWithStates(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.currentState = Unit.INSTANCE;
        this.transitionFinished = PublishSubject.create();
        this.animationSpeed = 1.0F;
        this.targetState = Unit.INSTANCE;
        this.loop(false);
        this.addAnimatorUpdateListener((ValueAnimator.AnimatorUpdateListener)(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
                boolean isReversed = currentTransition != null && currentTransition.isReversed();
                if(isReversed ? !(AnimationViewWithStates.this.getProgress() > 0.0F) : !(AnimationViewWithStates.this.getProgress() < 1.0F)) {
                    if(currentTransition != null) {
                        getTransitionFinished().onNext(currentTransition.getTo());
                        currentTransition = null;
                    }

                    if(Intrinsics.areEqual(targetState, currentState)) {
                        synchronized(AnimationViewWithStates.this) {
                            Object element;
                            Iterator iterator = states.iterator();

                            do {
                                if(!iterator.hasNext()) {
                                    element = null;
                                    break;
                                }

                                element = iterator.next();
                            } while(!Intrinsics.areEqual(((State)element).getState(), currentState));

                            final State state = (State)element;
                            if(state != null) {
                                Boolean.valueOf((new Handler()).postDelayed((Runnable)(new Runnable() {
                                    @Override
                                    public final void run() {
                                        setComposition(state.getAnimation());
                                        playAnimation();
                                    }
                                }), 1L));
                            } else {
                                pauseAnimation();
                                Unit result = Unit.INSTANCE;
                            }

                            return;
                        }
                    }

                    (new Handler()).postDelayed((Runnable)(new Runnable() {
                        @Override
                        public final void run() {
                            applyTransition();
                        }
                    }), 1L);
                }

            }
        }));
    }

    /**
     * Same setup and listener as the single-argument constructor, plus a default style attribute.
     */
    public AnimationViewWithStates(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.currentState = Unit.INSTANCE;
        this.transitionFinished = PublishSubject.create();
        this.animationSpeed = 1.0F;
        this.targetState = Unit.INSTANCE;
        this.loop(false);
        this.addAnimatorUpdateListener((ValueAnimator.AnimatorUpdateListener)(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
                boolean isReversed = currentTransition != null && currentTransition.isReversed();
                if(isReversed ? !(AnimationViewWithStates.this.getProgress() > 0.0F) : !(AnimationViewWithStates.this.getProgress() < 1.0F)) {
                    if(currentTransition != null) {
                        getTransitionFinished().onNext(currentTransition.getTo());
                        currentTransition = null;
                    }

                    if(Intrinsics.areEqual(targetState, currentState)) {
                        synchronized(AnimationViewWithStates.this) {
                            Object element;
                            Iterator iterator = states.iterator();

                            do {
                                if(!iterator.hasNext()) {
                                    element = null;
                                    break;
                                }

                                element = iterator.next();
                            } while(!Intrinsics.areEqual(((State)element).getState(), currentState));

                            final State state = (State)element;
                            if(state != null) {
                                Boolean.valueOf((new Handler()).postDelayed((Runnable)(new Runnable() {
                                    @Override
                                    public final void run() {
                                        setComposition(state.getAnimation());
                                        playAnimation();
                                    }
                                }), 1L));
                            } else {
                                pauseAnimation();
                                Unit result = Unit.INSTANCE;
                            }

                            return;
                        }
                    }

                    (new Handler()).postDelayed((Runnable)(new Runnable() {
                        @Override
                        public final void run() {
                            applyTransition();
                        }
                    }), 1L);
                }

            }
        }));
    }

    /**
     * Immutable from-to pair with its loaded composition and playback direction; equality and
     * hashing cover all four fields.
     */
    static final class Transition {
        private final Object from;
        private final Object to;
        private final LottieComposition animation;
        private final boolean reversed;

        /**
         * Null from, to or animation is rejected; reversed is stored as given.
         */
        public Transition(Object from, Object to, LottieComposition animation, boolean isReversed) {
            Intrinsics.checkParameterIsNotNull(from, "from");
            Intrinsics.checkParameterIsNotNull(to, "to");
            Intrinsics.checkParameterIsNotNull(animation, "animation");
            this.from = from;
            this.to = to;
            this.animation = animation;
            this.reversed = isReversed;
        }

        public final Object getFrom() {
            return this.from;
        }

        public final Object getTo() {
            return this.to;
        }

        public final LottieComposition getAnimation() {
            return this.animation;
        }

        public final boolean isReversed() {
            return this.reversed;
        }

        @Override
        public String toString() {
            return "Transition(from=" + this.from + ", to=" + this.to + ", animation=" + this.animation + ", isReversed=" + this.reversed + ")";
        }

        @Override
        public int hashCode() {
            // The result is ((h(from) * 31 + h(to)) * 31 + h(animation)) * 31, plus 1 when
            // reversed, with null fields hashing to 0. For example, hashes 1, 2 and 3 with
            // reversed set give ((31 + 2) * 31 + 3) * 31 + 1 = 31807.
            Object value = this.from;
            int hash = (value != null?value.hashCode():0) * 31;
            value = this.to;
            hash = (hash + (value != null?value.hashCode():0)) * 31;
            LottieComposition composition = this.animation;
            hash = (hash + (composition != null?composition.hashCode():0)) * 31;
            int reversedHash = this.reversed ? 1 : 0;
            return hash + (reversedHash != 0 ? 1 : reversedHash);
        }

        @Override
        public boolean equals(Object other) {
            // Equal only when from, to and animation match by null-safe equals and the direction
            // is the same.
            if(this == other) {
                return true;
            } else {
                if(other instanceof AnimationViewWithStates.Transition) {
                    AnimationViewWithStates.Transition transition = (AnimationViewWithStates.Transition)other;
                    if(Intrinsics.areEqual(this.from, transition.from) && Intrinsics.areEqual(this.to, transition.to) && Intrinsics.areEqual(this.animation, transition.animation)) {
                        boolean sameReversed;
                        if(this.reversed == transition.reversed) {
                            sameReversed = true;
                        } else {
                            sameReversed = false;
                        }

                        if(sameReversed) {
                            return true;
                        }
                    }
                }

                return false;
            }
        }
    }

    /**
     * Mutable pair of a state and its composition; loadState creates it with no arguments and
     * fills the fields directly.
     */
    static final class State {
        private Object state;
        private LottieComposition animation;

        public final Object getState() {
            return this.state;
        }

        public final LottieComposition getAnimation() {
            return this.animation;
        }

        @Override
        public boolean equals(Object other) {
            if(this == other) {
                return true;
            } else {
                if(other instanceof AnimationViewWithStates.State) {
                    AnimationViewWithStates.State state = (AnimationViewWithStates.State)other;
                    if(Intrinsics.areEqual(this.state, state.state) && Intrinsics.areEqual(this.animation, state.animation)) {
                        return true;
                    }
                }

                return false;
            }
        }

        @Override
        public int hashCode() {
            // The result is h(state) * 31 + h(animation), with nulls hashing to 0.
            Object value = this.state;
            int hash = (value != null?value.hashCode():0) * 31;
            LottieComposition composition = this.animation;
            return hash + (composition != null?composition.hashCode():0);
        }

        @Override
        public String toString() {
            return "State(state=" + this.state + ", animation=" + this.animation + ")";
        }
    }
}
