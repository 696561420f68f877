/*
 * Small replacement written for this project: stands in for the unavailable
 * com.firebase.jobdispatcher library, with only the members the app uses. Jobs are handed on to
 * androidx.work (WorkManager).
 */
package com.firebase.jobdispatcher;

/**
 * Schedules jobs through a Driver.
 */
public class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job, or throws IllegalStateException if the driver could not. */
    public void mustSchedule(Job job) {
        int result = driver.schedule(job);
        if (result != Driver.SCHEDULE_RESULT_SUCCESS) {
            throw new IllegalStateException("Job " + job.tag + " could not be scheduled (" + result + ")");
        }
    }
}
