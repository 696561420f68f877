/*
 * Plain stand-in written for this project for Google Play services (maps), which is a host program
 * on the phone that this build does not have. Only the members the app uses.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A move of the map's camera: a new centre and, unless NaN, a new zoom.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
