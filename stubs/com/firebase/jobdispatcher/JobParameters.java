/*
 * Small replacement written for this project: stands in for the unavailable
 * com.firebase.jobdispatcher library, with only the members the app uses. Jobs are handed on to
 * androidx.work (WorkManager).
 */
package com.firebase.jobdispatcher;

import java.util.concurrent.CountDownLatch;

/**
 * What a JobService is told about the job it runs.
 */
public class JobParameters {
    final String tag;
    /** Counted down when the job's run ends, by jobFinished or by the run being stopped. */
    final CountDownLatch ended;
    volatile boolean finished;
    volatile boolean needsReschedule;

    JobParameters(String tag, CountDownLatch ended) {
        this.tag = tag;
        this.ended = ended;
    }
}
