/*
 * Adapts a Kotlin callback to an RxJava Consumer by forwarding every item to it.
 */
package unnamed

import io.reactivex.functions.Consumer

internal class ScreenshotConsumer<T>(val callback: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) {
        callback(t)
    }
}
