/*
 * Swallows every Throwable, so a subscription given it as error handler drops failures silently.
 */
package com.getkeepsafe.browser.activity;

import unnamed.ValueConsumer;

final class NoOpErrorConsumer<T> implements ValueConsumer<Throwable> {
    public static final NoOpErrorConsumer<Throwable> INSTANCE = new NoOpErrorConsumer<>();

    @Override
    public final void accept(Throwable it) {}
}
