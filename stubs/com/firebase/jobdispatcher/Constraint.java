/*
 * Small replacement written for this project: stands in for the unavailable
 * com.firebase.jobdispatcher library, with only the members the app uses. Jobs are handed on to
 * androidx.work (WorkManager).
 */
package com.firebase.jobdispatcher;

/**
 * Kinds of job constraint, passed to Job.Builder.setConstraints.
 */
public final class Constraint {
    /** The job runs only while some network is connected. */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
