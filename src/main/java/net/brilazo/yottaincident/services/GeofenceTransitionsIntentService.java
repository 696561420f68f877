/*
 * Turns geofence transitions from Google Play services into stored time slots per site, keyed by
 * the geofence request id. An enter opens a slot with a timeIn for each triggering fence. An exit
 * closes the last stored slot of that site with a timeOut and then starts UserDataSyncService so
 * closed slots can be uploaded. Events that report an error are logged and dropped.
 */
package net.brilazo.yottaincident.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.controller.UserTimeSlotsController;
import net.brilazo.yottaincident.model.UserTimeSlot;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YottaConstants;

public class GeofenceTransitionsIntentService extends IntentService {
    protected static final String TAG = "GeofenceTransitionsIS";

    /**
     * Default constructor calls the parent constructor
     */
    public GeofenceTransitionsIntentService() {
        // The worker thread is named after TAG, and IntentService handles queued intents one at a
        // time in order.
        super(TAG);
    }

    /**
     * Handles incoming geofencing intents.
     *
     * @param intent The Intent carrying the geofencing event.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Builds the event from the extras the geofencing client put on the intent.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Check if there was an error.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "GeofencingEvent Error: " + geofencingEvent.getErrorCode());
            return;
        }

        saveTimeSlot(geofencingEvent);
    }

    private void saveTimeSlot(GeofencingEvent geofencingEvent) {
        UserTimeSlotsController slotsController = new UserTimeSlotsController(this);
        // Transitions other than enter and exit, such as dwell, store nothing.
        if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                UserTimeSlot timeSlot = new UserTimeSlot();
                // The request id given when the fence was registered is used as the site id, so
                // fences and slots match on it.
                timeSlot.siteId = geofence.getRequestId();
                // timeIn and timeOut are written with the same pattern, so the slots compare and
                // serialize alike.
                timeSlot.timeIn = Utils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");
                slotsController.saveTimeSlot(timeSlot);
            }
        } else if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                List<UserTimeSlot> timeSlots = slotsController.getTimeSlotsForSite(geofence.getRequestId());
                // If the site has no stored slot, the exit is dropped and no sync starts.
                if (timeSlots != null && timeSlots.size() > 0) {
                    // Only the last slot in the list returned for the site is checked; earlier
                    // open slots are left as they are.
                    UserTimeSlot timeSlot = timeSlots.get(timeSlots.size() - 1);
                    if (timeSlot.timeOut == null) {
                        timeSlot.timeOut = Utils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");
                        slotsController.saveTimeSlot(timeSlot);
                    } else {
                        // The last slot is already closed, so the exit is kept as a new slot that
                        // has a timeOut and no timeIn.
                        timeSlot = new UserTimeSlot();
                        timeSlot.siteId = geofence.getRequestId();
                        timeSlot.timeOut = Utils.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss");
                        slotsController.saveTimeSlot(timeSlot);
                    }

                    // Runs once per exited fence that had slots, so one event for two such fences
                    // starts the service twice; UserDataSyncService queues each start on its
                    // handler thread.
                    syncGeoFenceData();
                }
            }
        }
    }

    private void syncGeoFenceData() {
        Intent intent = new Intent(this, UserDataSyncService.class);
        startService(intent);
    }

    private void sendNotification(GeofencingEvent geofencingEvent) {
        List<String> geofenceNames = new ArrayList<>();
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences())
            geofenceNames.add(geofence.getRequestId());

        YottaConstants.PUSH_NOTIFICATION_ID = YottaConstants.PUSH_NOTIFICATION_ID + 1;
        YottaConstants.PUSH_NOTIFICATION_ID = YottaConstants.PUSH_NOTIFICATION_ID > 20000 ? 105 : YottaConstants.PUSH_NOTIFICATION_ID;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "submit_inspection");

        String notificationTitle = geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER ? "Fence Entered" :
                geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT ? "Fence Exited" : "";

        builder.setColor(Color.RED)
                .setContentTitle(String.format("%s", TextUtils.join(", ", geofenceNames)))
                .setContentText(notificationTitle)
                .setSmallIcon(R.drawable.icn_yotta_notification)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(YottaConstants.PUSH_NOTIFICATION_ID, builder.build());
    }
}
