/*
 * Small replacement written for this project: stands in for the unavailable
 * com.firebase.jobdispatcher library, with only the members the app uses. Jobs are handed on to
 * androidx.work (WorkManager).
 */
package com.firebase.jobdispatcher;

/**
 * Where a job is scheduled. schedule answers SCHEDULE_RESULT_SUCCESS or a failure code.
 */
public interface Driver {
    int SCHEDULE_RESULT_SUCCESS = 0;
    int SCHEDULE_RESULT_FAILURE = 1;

    int schedule(Job job);
}
