/*
 * Small replacement written for this project: stands in for the unavailable
 * com.firebase.jobdispatcher library, with only the members the app uses. Jobs are handed on to
 * androidx.work (WorkManager).
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.SystemClock;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Hands jobs on to WorkManager: the job's tag is the unique work name, its constraint a network
 * constraint, its trigger window start the initial delay (a recurring job repeats every window
 * end, at least every 15 minutes), its retry strategy the back-off. The work itself is a
 * JobServiceWorker that binds to the job's JobService.
 */
public class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int schedule(Job job) {
        Constraints.Builder constraints = new Constraints.Builder();
        for (int constraint : job.constraints) {
            if (constraint == Constraint.ON_ANY_NETWORK) {
                constraints.setRequiredNetworkType(NetworkType.CONNECTED);
            }
        }
        Data.Builder input = new Data.Builder()
                .putString(JobServiceWorker.KEY_SERVICE, job.service.getName())
                .putString(JobServiceWorker.KEY_TAG, job.tag);
        if (job.lifetime == Lifetime.UNTIL_NEXT_BOOT) {
            input.putLong(JobServiceWorker.KEY_BOOT_TIME, bootTime());
        }
        try {
            WorkManager workManager = WorkManager.getInstance(context);
            if (job.recurring) {
                long period = Math.max(job.trigger.windowEnd, TimeUnit.MINUTES.toSeconds(15));
                PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(JobServiceWorker.class, period, TimeUnit.SECONDS)
                        .setConstraints(constraints.build())
                        .setInputData(input.build())
                        .setBackoffCriteria(job.retryStrategy.policy, job.retryStrategy.initialBackoffSeconds, TimeUnit.SECONDS)
                        .addTag(job.tag)
                        .build();
                workManager.enqueueUniquePeriodicWork(job.tag, job.replaceCurrent
                        ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, request);
            } else {
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(JobServiceWorker.class)
                        .setConstraints(constraints.build())
                        .setInputData(input.build())
                        .setInitialDelay(job.trigger.windowStart, TimeUnit.SECONDS)
                        .setBackoffCriteria(job.retryStrategy.policy, job.retryStrategy.initialBackoffSeconds, TimeUnit.SECONDS)
                        .addTag(job.tag)
                        .build();
                workManager.enqueueUniqueWork(job.tag, job.replaceCurrent
                        ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
            }
            return SCHEDULE_RESULT_SUCCESS;
        } catch (RuntimeException e) {
            return SCHEDULE_RESULT_FAILURE;
        }
    }

    /** Wall-clock time of the last device start, in milliseconds. */
    static long bootTime() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }
}
