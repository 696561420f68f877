package net.brilazo.yottaincident.templatewo.model;

import net.brilazo.yottaincident.db.DbEntity;

/**
 * A measurement (item type) of list items; itemTypeId matches ListItem.itemTypeId.
 */
public class MeasurementTypes implements DbEntity<Object> {
    public String itemTypeId;
    public String itemType;
}
