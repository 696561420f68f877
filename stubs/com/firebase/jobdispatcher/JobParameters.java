/*
 * Small replacement written for this project: stands in for the unavailable
 * com.firebase.jobdispatcher library, with only the members the app uses. Jobs are handed on to
 * androidx.work (WorkManager).
 */
package com.firebase.jobdispatcher;

/**
 * What a JobService is told about the job it runs.
 */
public class JobParameters {
    final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }
}
