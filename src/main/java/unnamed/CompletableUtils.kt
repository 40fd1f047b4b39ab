/*
 * Runs a block once on the given scheduler by subscribing an already-completed Completable there.
 * Disposing the returned handle before it runs skips the block.
 */
package unnamed

import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable

fun subscribeBlock(scheduler: Scheduler, block: () -> Unit): Disposable
        = Completable.complete()
        .subscribeOn(scheduler)
        .subscribe(BlockCompletionObserver(block))
