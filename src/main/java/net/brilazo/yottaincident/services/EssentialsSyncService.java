/*
 * Refreshes the application essentials as a scheduled job. When the device is online, it fetches
 * the essentials from the server with the stored token. On a successful reply with a body, it
 * replaces the locally saved essentials and clears the APP_UPDATED flag. Every path calls
 * jobFinished without reschedule.
 */
package net.brilazo.yottaincident.services;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.model.ApplicationEssentials;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EssentialsSyncService extends JobService {
    private static final String TAG = "Essential Service";

    private JobParameters parameters;

    @Override
    public boolean onStartJob(JobParameters params) {
        YLog.d(TAG, "onStartJob:");
        // Kept so the asynchronous callbacks can end the job with this handle.
        this.parameters = params;
        updateUserEntries();
        // The job stays open until one of the jobFinished calls below.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        YLog.d(TAG, "onStopJob:");
        // An interrupted run is not rescheduled.
        return false;
    }

    private void updateUserEntries() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            Call<ApplicationEssentials> call = APIUtils.getAPIService().getApplicationEssentials(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")));
            call.enqueue(new Callback<ApplicationEssentials>() {
                @Override
                public void onResponse(Call<ApplicationEssentials> call, Response<ApplicationEssentials> response) {
                    jobFinished(parameters, false);
                    if (response.isSuccessful() && response.body() != null) {
                        ApplicationEssentials essentials = response.body();
                        ProfileController controller = new ProfileController(EssentialsSyncService.this);
                        // The old essentials are deleted before saving, so only the latest reply
                        // stays stored.
                        controller.deleteEssentials();
                        controller.saveEssentials(essentials);

                        YLog.d("Essentials profile updated", essentials.applicationName + " " + essentials.bucketName);
                        // The flag is written only when it is set, so a false flag causes no
                        // write.
                        if (PrefManager.getBool(EssentialsSyncService.this, "APP_UPDATED", false))
                            PrefManager.saveBool(EssentialsSyncService.this, "APP_UPDATED", false);
                    }
                }

                @Override
                public void onFailure(Call<ApplicationEssentials> call, Throwable t) {
                    // On failure the stored essentials and APP_UPDATED are left unchanged.
                    jobFinished(parameters, false);
                }
            });
        } else jobFinished(parameters, false);
    }
}
