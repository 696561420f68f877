/*
 * Plain stand-in written for this project for Google Play services (location), which is a host program
 * on the phone that this build does not have. Only the members the app uses.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * The geofences to add in one call.
 */
public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    final List<Geofence> geofences;

    private GeofencingRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        /** The platform's proximity alerts report being inside a fence when it is added anyway. */
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<>(geofences));
        }
    }
}
