/*
 * Adapts a Kotlin no-argument lambda into an RxJava Action that invokes it.
 */
package unnamed

import io.reactivex.functions.Action

class BlockCompletionObserver(private val block: () -> Unit) : Action {
    override fun run() = block()
}
