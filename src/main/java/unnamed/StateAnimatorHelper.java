/*
 * Maps state sets to animators and plays the animator of the first entry that matches a given
 * state. selectState switches only when the matched entry changes: it cancels the running
 * animator, records the new entry and starts that entry's animator. A listener shared by all
 * animators clears currentAnimator when that animator finishes, so the field only refers to one
 * that is still playing.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.StateSet;

import java.util.ArrayList;

final class StateAnimatorHelper {
    // Holds all state entries
    private final ArrayList<StateEntry> states = new ArrayList<>();
    // Currently selected state
    private StateEntry     currentState     = null;
    // Animator that is currently running
    ValueAnimator currentAnimator = null;

    /**
     * The identity check keeps an animator that has already been replaced from clearing the newer
     * one when it ends.
     */
    private final Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
            // Remove the animator when it ends
            if (currentAnimator == animator) {
                currentAnimator = null;
            }
        }
    };


    public void addState(int[] specs, ValueAnimator animator) {
        StateEntry entry = new StateEntry(specs, animator);
        animator.addListener(animatorListener);
        states.add(entry);
    }

    /*
     * Starts the appropriate animation given the state
     */
    void selectState(int[] state) {
        StateEntry entry = null;
        // Entries are tried in the order they were added and the first match wins, so the order of
        // addState calls sets priority.
        for (int i = 0, count = states.size(); i < count; i++) {
            StateEntry tempEntry = states.get(i);
            if (StateSet.stateSetMatches(tempEntry.stateSet, state)) {
                entry = tempEntry;
                break;
            }
        }

        // This also holds when nothing matched and nothing was selected, so repeating the same
        // state does not restart the animation.
        if (entry == currentState) {
            // Nothing to do
            return;
        }

        if (currentState != null) {
            // cancel leaves the animated value where it stopped, while endAnimation jumps it to
            // the end value.
            cancelAnimation();
        }

        // This becomes null when no entry matched, which leaves no animation running.
        currentState = entry;

        // We have a new state
        if (entry != null) {
            startAnimation(entry);
        }
    }

    // Starts the animation
    private void startAnimation(StateEntry entry) {
        // Start the animation
        currentAnimator = entry.animator;
        currentAnimator.start();
    }

    // Cancels the current animation
    private void cancelAnimation() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
    }

    // Ends the animation
    public void endAnimation() {
        if (currentAnimator != null) {
            currentAnimator.end();
            currentAnimator = null;
        }
    }

    static class StateEntry {
        final int[] stateSet;
        final ValueAnimator animator;

        StateEntry(int[] stateSet, ValueAnimator animator) {
            this.stateSet = stateSet;
            this.animator = animator;
        }
    }
}
