package com.jalvibex.library.util;

import java.util.Random;

/**
 * Exponential backoff: the first delay is initialMs, each next one multiplier times longer,
 * optionally with up to 10% random jitter, for at most maxTries delays until reset.
 */
public class BackoffPolicy {
    private final long initialMs;
    private final int maxTries;
    private final float multiplier;
    private final boolean jitter;
    private final Random random = new Random();
    private int tries;

    public BackoffPolicy(long initialMs, int maxTries, float multiplier, boolean jitter) {
        this.initialMs = initialMs;
        this.maxTries = maxTries;
        this.multiplier = multiplier;
        this.jitter = jitter;
    }

    public synchronized boolean canRetry() {
        return tries < maxTries;
    }

    public synchronized long nextDelay() {
        long delay = (long) (initialMs * Math.pow(multiplier, tries));
        tries++;
        if (jitter) {
            delay += (long) (delay * 0.1 * random.nextDouble());
        }
        return delay;
    }

    public synchronized void reset() {
        tries = 0;
    }
}
