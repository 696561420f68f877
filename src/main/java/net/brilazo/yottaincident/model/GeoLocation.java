/*
 * Describes a circular area around a site, with a center, a radius and an expiry, storable as a
 * DbEntity.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.db.DbEntity;

public class GeoLocation implements DbEntity<Object> {

    public String siteId;
    public String name;
    public double latitude;
    public double longitude;
    public float geoRadius;
    public long expires;

    /**
     * The int arguments widen to the float and long fields: radius 250 gives 250.0, and expiry 0
     * gives -1.
     */
    public GeoLocation (String siteId, String name, double latitude, double longitude, int radius, int expiry) {
        this.siteId = siteId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        // zero means: default radius of 100, and no expiry (-1)
        this.geoRadius = (radius == 0 ? 100.0F : radius);
        this.expires = (expiry == 0) ? -1L : expiry;
    }

}
