/*
 * Plain stand-in written for this project for Google Play services (location), which is a host program
 * on the phone that this build does not have. Only the members the app uses.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the added geofences (for the life of the process) and watches each with a platform
 * proximity alert. When one fires, the caller's PendingIntent is sent with the transition and the
 * fence's request id filled in (see GeofencingEvent), so that PendingIntent must be mutable.
 * Adding needs location permission and throws SecurityException without it.
 */
public class GeofencingClient {
    private static final String ACTION_PROXIMITY = "com.google.android.gms.location.stand_in.PROXIMITY";
    private static final String EXTRA_FENCE_ID = "fence_id";

    private static final Map<String, KeptFence> FENCES = new HashMap<>();
    private static BroadcastReceiver proximityReceiver;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        registerReceiver();
        for (Geofence fence : request.geofences) {
            PendingIntent alert = PendingIntent.getBroadcast(context, fence.requestId.hashCode(),
                    new Intent(ACTION_PROXIMITY).setPackage(context.getPackageName())
                            .putExtra(EXTRA_FENCE_ID, fence.requestId),
                    // Mutable: the platform fills in whether the fence was entered or left.
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            manager.addProximityAlert(fence.latitude, fence.longitude, fence.radius,
                    fence.expirationDuration, alert);
            synchronized (FENCES) {
                FENCES.put(fence.requestId, new KeptFence(fence, pendingIntent, alert));
            }
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String requestId : requestIds) {
            KeptFence kept;
            synchronized (FENCES) {
                kept = FENCES.remove(requestId);
            }
            if (kept != null) {
                manager.removeProximityAlert(kept.alert);
            }
        }
        return Task.forResult(null);
    }

    /** The kept fence with that id, or null. */
    static Geofence getKeptFence(String requestId) {
        synchronized (FENCES) {
            KeptFence kept = FENCES.get(requestId);
            return kept == null ? null : kept.fence;
        }
    }

    private void registerReceiver() {
        synchronized (FENCES) {
            if (proximityReceiver != null) {
                return;
            }
            proximityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onProximityAlert(context, intent);
                }
            };
        }
        IntentFilter filter = new IntentFilter(ACTION_PROXIMITY);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(proximityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(proximityReceiver, filter);
        }
    }

    private static void onProximityAlert(Context context, Intent intent) {
        String requestId = intent.getStringExtra(EXTRA_FENCE_ID);
        KeptFence kept;
        synchronized (FENCES) {
            kept = FENCES.get(requestId);
        }
        if (kept == null) {
            return;
        }
        int transition = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
                ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        if ((kept.fence.transitionTypes & transition) == 0) {
            return;
        }
        Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{requestId});
        try {
            kept.target.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException ignored) {
            // The receiver of the transitions is gone; nothing to tell.
        }
    }

    private static final class KeptFence {
        final Geofence fence;
        final PendingIntent target;
        final PendingIntent alert;

        KeptFence(Geofence fence, PendingIntent target, PendingIntent alert) {
            this.fence = fence;
            this.target = target;
            this.alert = alert;
        }
    }
}
