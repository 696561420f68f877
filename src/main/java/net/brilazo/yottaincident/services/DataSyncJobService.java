/*
 * Uploads locally stored user time slots to the server as a scheduled job, then deletes the
 * uploaded slots locally once the server accepts them. onStartJob hands off to updateUserEntries,
 * which reads the unsynced slots, drops the open ones and sends the rest in one asynchronous call.
 * Every path ends in jobFinished with no reschedule, so the job stays open only until that call
 * answers or a precondition fails. The parameters field carries the job handle from onStartJob to
 * those later jobFinished calls.
 */
package net.brilazo.yottaincident.services;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.Gson;

import java.util.List;

import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.api.request.UpdateUserTimeSlotRequest;
import net.brilazo.yottaincident.api.result.BaseResult;
import net.brilazo.yottaincident.inspection.controller.UserTimeSlotsController;
import net.brilazo.yottaincident.model.UserTimeSlot;
import net.brilazo.yottaincident.model.UserTimeSlotsModel;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DataSyncJobService extends JobService {
    private static final String TAG = "JobSchedulerService";

    /**
     * Holds the batch that was sent, so the response callback deletes exactly those slots.
     */
    private UpdateUserTimeSlotRequest updateTimeSlotRequest;
    private JobParameters parameters;

    @Override
    public boolean onStartJob(JobParameters params) {
        YLog.d(TAG, "onStartJob:");
        // Stored before any work starts, because every branch below ends the job with this handle.
        this.parameters = params;
        updateUserEntries();
        // True tells the dispatcher that work goes on in a background call and ends only with
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        YLog.d(TAG, "onStopJob:");
        // False means an interrupted run is not rescheduled, and unsynced slots stay stored for a
        // later run.
        return false;
    }

    private void updateUserEntries() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            List<UserTimeSlot> timeSlotsList = new UserTimeSlotsController(this).getUnSyncedTimeSlots();
            // Sync runs only when at least two unsynced slots are stored; with zero or one, the
            // job ends at once and nothing is sent.
            if (timeSlotsList != null && timeSlotsList.size() > 1) {
                UserTimeSlotsModel userTimeSlotsModel = new UserTimeSlotsModel();
                userTimeSlotsModel.timeSlots.addAll(timeSlotsList);

                // A slot without timeOut is still open and is left out of the upload, wherever it
                // stands: inside two sites, the other site's slot may come after it.
                for (int i = userTimeSlotsModel.timeSlots.size() - 1; i >= 0; i--) {
                    if (userTimeSlotsModel.timeSlots.get(i).timeOut == null) {
                        userTimeSlotsModel.timeSlots.remove(i);
                    }
                }

                YLog.d("Time Slots", new Gson().toJson(userTimeSlotsModel.timeSlots));

                updateTimeSlotRequest = new UpdateUserTimeSlotRequest();
                updateTimeSlotRequest.model = userTimeSlotsModel;
                // The auth header is built from the stored token, and the filtered list is the
                // request body.
                Call<BaseResult> call = APIUtils.getAPIService().updateUserTimeSlots(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")), "application/json", userTimeSlotsModel.timeSlots);
                call.enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                        // The job is finished without reschedule whatever the status; on an error
                        // status the slots remain stored and a later run sends them again.
                        jobFinished(parameters, false);
                        if (response.isSuccessful()) {
                            if (updateTimeSlotRequest != null) {
                                UserTimeSlotsController userTimeSlotsController = new UserTimeSlotsController(DataSyncJobService.this);
                                for (UserTimeSlot userTimeSlot : updateTimeSlotRequest.model.timeSlots) {
                                    userTimeSlotsController.deleteTimeSlot(userTimeSlot);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {
                        // On a network failure nothing is deleted, so the same slots are tried
                        // again next time.
                        jobFinished(parameters, false);
                    }
                });
            } else jobFinished(parameters, false);
        } else jobFinished(parameters, false);
    }
}
