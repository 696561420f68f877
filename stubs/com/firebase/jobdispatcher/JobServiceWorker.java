/*
 * Small replacement written for this project: stands in for the unavailable
 * com.firebase.jobdispatcher library, with only the members the app uses. Jobs are handed on to
 * androidx.work (WorkManager).
 */
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The WorkManager work behind a scheduled job: binds to the job's JobService and calls its
 * onStartJob on the main thread. A job that goes on after onStartJob keeps the service bound until
 * it calls jobFinished, or else for up to RUN_LIMIT_SECONDS (less if WorkManager stops the work),
 * then gets onStopJob; needsReschedule or that answer true makes the work run again after the retry
 * back-off.
 */
public class JobServiceWorker extends Worker {
    static final String KEY_SERVICE = "jobdispatcher.service";
    static final String KEY_TAG = "jobdispatcher.tag";
    static final String KEY_BOOT_TIME = "jobdispatcher.boot_time";

    private static final long CONNECT_LIMIT_SECONDS = 30;
    private static final long RUN_LIMIT_SECONDS = 120;
    /** Boot times computed at different moments differ by clock drift; a reboot moves it far more. */
    private static final long BOOT_TIME_TOLERANCE_MS = 60_000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile JobService service;
    private volatile boolean goesOn;
    private volatile boolean runAgain;
    private JobParameters params;

    public JobServiceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        long bootTime = input.getLong(KEY_BOOT_TIME, 0);
        if (bootTime != 0 && Math.abs(GooglePlayDriver.bootTime() - bootTime) > BOOT_TIME_TOLERANCE_MS) {
            // Scheduled before the last restart with Lifetime.UNTIL_NEXT_BOOT: dropped.
            return Result.success();
        }
        params = new JobParameters(input.getString(KEY_TAG), stopped);
        final Context context = getApplicationContext();
        final Intent intent = new Intent().setClassName(context, input.getString(KEY_SERVICE));
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder instanceof JobService.LocalBinder) {
                    service = ((JobService.LocalBinder) binder).getService();
                    goesOn = service.onStartJob(params);
                }
                started.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                stopped.countDown();
            }
        };
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return Result.failure();
        }
        try {
            if (!started.await(CONNECT_LIMIT_SECONDS, TimeUnit.SECONDS) || service == null) {
                return Result.retry();
            }
            if (goesOn) {
                stopped.await(RUN_LIMIT_SECONDS, TimeUnit.SECONDS);
                endJob();
            }
        } catch (InterruptedException e) {
            if (goesOn) {
                endJob();
            }
        } finally {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    context.unbindService(connection);
                }
            });
        }
        return runAgain ? Result.retry() : Result.success();
    }

    @Override
    public void onStopped() {
        stopped.countDown();
    }

    /** A job that called jobFinished is done; any other gets onStopJob. */
    private void endJob() {
        if (params.finished) {
            runAgain = params.needsReschedule;
        } else {
            stopJob();
        }
    }

    /** Calls onStopJob on the main thread and waits for its answer. */
    private void stopJob() {
        final CountDownLatch answered = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                runAgain = service.onStopJob(params);
                answered.countDown();
            }
        });
        try {
            answered.await(CONNECT_LIMIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }
}
