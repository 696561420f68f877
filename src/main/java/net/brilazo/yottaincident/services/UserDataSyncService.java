package net.brilazo.yottaincident.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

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

/**
 * Started service that uploads unsynced time slots from a background handler thread, using the
 * same rules as the job service.
 */
public class UserDataSyncService extends Service {
    private ServiceHandler mServiceHandler;
    private int lastStartId;

    private UpdateUserTimeSlotRequest updateTimeSlotRequest;

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Keeps the latest start id. stopSelf(id) ends the service only if no newer start
            // request has arrived since that id.
            lastStartId = msg.arg1;
            updateUserEntries();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        // All messages queue on one handler thread, so start requests are handled one at a time
        // and in order.
        mServiceHandler.sendMessage(msg);

        // If we get killed after returning from here, don't restart
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        mServiceHandler.getLooper().quit();
        super.onDestroy();
    }

    private void updateUserEntries() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            List<UserTimeSlot> timeSlotsList = new UserTimeSlotsController(this).getUnSyncedTimeSlots();
            // With fewer than two unsynced slots nothing is uploaded and the service stops at
            // once.
            if (timeSlotsList != null && timeSlotsList.size() > 1) {
                final UserTimeSlotsModel userTimeSlotsModel = new UserTimeSlotsModel();
                userTimeSlotsModel.timeSlots.addAll(timeSlotsList);

                // A slot without timeOut is still open and is not sent, wherever it stands.
                for (int i = userTimeSlotsModel.timeSlots.size() - 1; i >= 0; i--) {
                    if (userTimeSlotsModel.timeSlots.get(i).timeOut == null) {
                        userTimeSlotsModel.timeSlots.remove(i);
                    }
                }

                YLog.d("Time Slots", new Gson().toJson(userTimeSlotsModel.timeSlots));

                updateTimeSlotRequest = new UpdateUserTimeSlotRequest();
                updateTimeSlotRequest.model = userTimeSlotsModel;
                Call<BaseResult> call = APIUtils.getAPIService().updateUserTimeSlots(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")), "application/json", userTimeSlotsModel.timeSlots);
                call.enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                        // lastStartId is read when the callback runs, so it may already belong to
                        // a later start request. Stopping here does not cut this callback short.
                        stopSelf(lastStartId);
                        if (response.isSuccessful()) {
                            if (updateTimeSlotRequest != null) {
                                UserTimeSlotsController userTimeSlotsController = new UserTimeSlotsController(UserDataSyncService.this);
                                for (UserTimeSlot userTimeSlot : userTimeSlotsModel.timeSlots) {
                                    userTimeSlotsController.deleteTimeSlot(userTimeSlot);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {
                        stopSelf(lastStartId);
                    }
                });
            } else stopSelf(lastStartId);
        } else stopSelf(lastStartId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the service for the latest start id.
        stopSelf(lastStartId);
        super.onTaskRemoved(rootIntent);
    }
}
