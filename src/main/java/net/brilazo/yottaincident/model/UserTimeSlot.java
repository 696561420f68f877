/*
 * A time-in and time-out record for a user at a site, storable as a DbEntity, with a flag for
 * whether it has been synced.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.db.DbEntity;

public class UserTimeSlot implements DbEntity<Object> {

    public String userId;
    public String id;
    public String timeIn;
    public String timeOut;
    public String siteId;
    public boolean isDataSync = false;

    /**
     * id, timeIn and timeOut stay null, and isDataSync starts false.
     */
    public UserTimeSlot (String userId, String siteId) {
        this.userId = userId;
        this.siteId = siteId;
    }

    public UserTimeSlot () {
    }
}
