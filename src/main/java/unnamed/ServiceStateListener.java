package unnamed;

public interface ServiceStateListener {

    /**
     * Called when the service starts, with onStopped called when it stops.
     */
    void onStarted();

    void onStopped();
}
