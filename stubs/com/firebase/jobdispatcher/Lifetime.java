/*
 * Small replacement written for this project: stands in for the unavailable
 * com.firebase.jobdispatcher library, with only the members the app uses. Jobs are handed on to
 * androidx.work (WorkManager).
 */
package com.firebase.jobdispatcher;

/**
 * How long a scheduled job stays scheduled.
 */
public final class Lifetime {
    /** The job is dropped if it has not run before the device restarts. */
    public static final int UNTIL_NEXT_BOOT = 1;

    private Lifetime() {
    }
}
