/*
 * Adapts a no-argument lambda to a Callable so Completable.fromCallable can run it.
 */
package unnamed

import java.util.concurrent.Callable

class LoadListsCallable(private val action: () -> Unit) : Callable<Unit> {
    override fun call() {
        this.action()
    }
}
