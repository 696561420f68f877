/*
 * A site record storable as a DbEntity, with address, contact, zone, coordinates and audit fields
 * held as text, plus an integer radius.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.db.DbEntity;

public class Site implements DbEntity<Object> {

    public String siteId;
    public String description;
    public String addressLine1;
    public String addressLine2;
    public String phoneNumber;
    public String fax;
    public String email;
    public String city;
    public String stateCode;
    public String zipCode;
    public String zoneId;
    public String latitude;
    public String longitude;
    public String displayOrder;
    public String lastUpdatedDate;
    public String lastUpdatedBy;
    public String isActive;
    public String timeZone;
    /**
     * Starts at 100, the same value GeoLocation uses when given a zero radius.
     */
    public int radius = 100;


    /**
     * Returns the description, so string conversion shows it. The result of the super call is
     * discarded, and a null description gives null.
     */
    @Override
    public String toString() {
        super.toString();
        return description;
    }
}
