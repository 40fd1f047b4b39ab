package unnamed;

import com.drariro.sdk.DrariRoState;

/**
 * Interface that allows a listener to be alerted in the event that the state object has had its state updated
 */
public interface StateListener {
    /**
     * Receives each dispatched state; on registration it may also receive the current one
     * immediately.
     */
    void onStateChanged(DrariRoState state);
}
