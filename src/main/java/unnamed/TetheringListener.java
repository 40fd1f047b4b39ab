/*
 * Callbacks for tethering starting and stopping.
 */
package unnamed;

public interface TetheringListener {

    void onStarted();

    void onStopped();
}
