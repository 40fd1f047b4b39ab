/*
 * Fans out each state change to every registered listener, delivering it on the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.drariro.sdk.DrariRoState;

import java.util.HashSet;

public class StateDispatcher {

    /**
     * A set, so registering the same listener twice has no effect and addListener returns false
     * the second time.
     */
    private HashSet<StateListener> listeners;

    StateDispatcher(){

        this.listeners = new HashSet<StateListener>();
    }

    public boolean addListener(StateListener listener) {
        return this.listeners.add(listener);
    }

    void dispatchState(final DrariRoState state) {

        // Posting to the main looper means listeners run later on the UI thread rather than inside
        // the caller of dispatchState, and they are called in HashSet iteration order, which is
        // not fixed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {

                for (StateListener stateListener : listeners) {
                    stateListener.onStateChanged(state);
                }
            }
        });
    }
}
