package net.brilazo.yottaincident.inspection.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * This class Model Description's (Location and Notes) of particular Inspection used Object.
 */

public class MultiLocationModel {
    /**
     * Holds a Google Maps LatLng, which is null until a point is set.
     */
    public LatLng location;
    public String notes;
}
