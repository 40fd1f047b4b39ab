/*
 * A single-count latch marks completion: set stores the value and then releases the latch, and
 * each get blocks on the latch before reading the value.
 */
package com.jalvibex.library.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed by a call to set.
 */
public class SettableFuture<T> implements Future<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T value;

    /**
     * Only the first call sets the value; it returns whether this call did.
     */
    public synchronized boolean set(T value) {
        if (done.getCount() == 0) {
            return false;
        }
        // Written before countDown, and volatile, so a thread released by await reads this value.
        this.value = value;
        done.countDown();
        return true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancellation is never supported, so isCancelled stays false and completion comes only
        // through set.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        done.await();
        // May be null when set(null) was the completing call.
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A false return means the wait elapsed before set.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return value;
    }
}
