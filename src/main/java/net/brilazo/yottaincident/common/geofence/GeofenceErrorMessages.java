package net.brilazo.yottaincident.common.geofence;

/**
 * Its only member is the private constructor, so nothing outside can create it.
 */
public class GeofenceErrorMessages {
   // Suppress default constructor for noninstantiability
   private GeofenceErrorMessages() {}
}
