/*
 * Declares a public class with no fields or methods.
 */
package net.brilazo.yottaincident.common.geofence;

public class GeoFenceManager {
}
