/*
 * Plain stand-in written for this project for Google Play services (location), which is a host program
 * on the phone that this build does not have. Only the members the app uses.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition read back from the intent it was delivered with. Such an intent carries
 * EXTRA_TRANSITION (Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT) and EXTRA_REQUEST_IDS (the ids of
 * the fences crossed); one without them is an error.
 */
public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.TRANSITION";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stand_in.REQUEST_IDS";
    /** The error code of an intent that carries no transition. */
    public static final int ERROR_NO_TRANSITION = 1000;

    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int transition, List<Geofence> triggeringGeofences) {
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] requestIds = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        List<Geofence> fences = new ArrayList<>();
        if (requestIds != null) {
            for (String requestId : requestIds) {
                Geofence kept = GeofencingClient.getKeptFence(requestId);
                fences.add(kept != null ? kept : Geofence.forRequestId(requestId));
            }
        }
        return new GeofencingEvent(transition, fences);
    }

    public boolean hasError() {
        return transition != Geofence.GEOFENCE_TRANSITION_ENTER
                && transition != Geofence.GEOFENCE_TRANSITION_EXIT;
    }

    public int getErrorCode() {
        return hasError() ? ERROR_NO_TRANSITION : 0;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
