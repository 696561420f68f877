/*
 * A zone id and description, storable as a DbEntity; toString returns the description and discards
 * the super call's result.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.db.DbEntity;

public class Zone implements DbEntity<Object> {
    public String zoneId;
    public String description;

    @Override
    public String toString() {
        super.toString();
        return description;
    }
}
