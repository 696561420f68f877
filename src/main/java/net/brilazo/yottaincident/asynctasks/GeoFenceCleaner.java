/*
 * Background job that first cancels the alarm that targets AlarmReceiver, then goes through every
 * stored geolocation. For each location it asks the Play Services geofencing client to drop the
 * geofence keyed by that location's site id, then deletes the record from local storage. Finally
 * it posts CleanStorage on the default EventBus and reports success.
 */
package net.brilazo.yottaincident.asynctasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import net.brilazo.yottaincident.controller.GeoFenceController;
import net.brilazo.yottaincident.events.CleanStorage;
import net.brilazo.yottaincident.model.GeoLocation;
import net.brilazo.yottaincident.receivers.AlarmReceiver;
import net.brilazo.yottaincident.utils.YLog;

import org.greenrobot.eventbus.EventBus;

public class GeoFenceCleaner extends Worker {

    private Context mContext;

    public GeoFenceCleaner(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        cancelServiceAlarm();

        GeoFenceController controller = new GeoFenceController(mContext);
        for (GeoLocation location : controller.getAllGeoLocations()) {
            // A new one-element list is built for each location because removeGeofences takes a
            // list of ids.
            ArrayList<String> fenceIds = new ArrayList<>();
            fenceIds.add(location.siteId);
            try {
                GeofencingClient geofencingClient = LocationServices.getGeofencingClient(mContext);
                geofencingClient.removeGeofences(fenceIds);
            } catch (SecurityException securityException) {}
            controller.deleteGeoLocation(location);
        }

        YLog.d("Geo Fence", "Clearing Data");

        CleanStorage cleanStorage = new CleanStorage();
        EventBus.getDefault().post(cleanStorage);
        return Result.success();
    }

    private void cancelServiceAlarm() {
        YLog.d("test", "***STOPPING SERVICE***");
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        // The intent target and request code 1 must match the ones used when the alarm was
        // scheduled, or cancel finds no matching PendingIntent to stop.
        PendingIntent pintent = PendingIntent.getBroadcast(mContext, 1, intent, 0);
        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);
    }
}
