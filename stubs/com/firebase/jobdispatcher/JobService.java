/*
 * Small replacement written for this project: stands in for the unavailable
 * com.firebase.jobdispatcher library, with only the members the app uses. Jobs are handed on to
 * androidx.work (WorkManager).
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A service that does the work of a job. The scheduler binds to it and calls onStartJob on the
 * main thread; returning true means the work goes on after onStartJob returns, in which case
 * it calls jobFinished when that work is done, or else onStopJob is called when the job's run time
 * is over. onStopJob returning true, like jobFinished's needsReschedule, asks for the job to be run
 * again later under its RetryStrategy.
 */
public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters params);

    public abstract boolean onStopJob(JobParameters params);

    /**
     * Tells the scheduler that the work onStartJob left going is done. params is null when no
     * scheduler started the job.
     */
    public final void jobFinished(JobParameters params, boolean needsReschedule) {
        if (params != null) {
            params.needsReschedule = needsReschedule;
            params.finished = true;
            params.ended.countDown();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    final class LocalBinder extends Binder {
        JobService getService() {
            return JobService.this;
        }
    }
}
