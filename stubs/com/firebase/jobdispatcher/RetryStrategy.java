/*
 * Small replacement written for this project: stands in for the unavailable
 * com.firebase.jobdispatcher library, with only the members the app uses. Jobs are handed on to
 * androidx.work (WorkManager).
 */
package com.firebase.jobdispatcher;

import androidx.work.BackoffPolicy;

/**
 * How a job that asks to be run again is delayed: a back-off policy and its first delay.
 */
public final class RetryStrategy {
    /** Doubling delays starting at 30 seconds. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL =
            new RetryStrategy(BackoffPolicy.EXPONENTIAL, 30);

    final BackoffPolicy policy;
    final long initialBackoffSeconds;

    private RetryStrategy(BackoffPolicy policy, long initialBackoffSeconds) {
        this.policy = policy;
        this.initialBackoffSeconds = initialBackoffSeconds;
    }
}
