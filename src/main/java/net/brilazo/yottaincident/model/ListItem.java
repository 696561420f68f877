/*
 * One item record, storable as a DbEntity. Every field is text except isActive, so ids, price and
 * the inventory flag need parsing before any numeric use.
 */
package net.brilazo.yottaincident.model;

import net.brilazo.yottaincident.db.DbEntity;

public class ListItem implements DbEntity<Object>{
    public String itemId;
    public String itemTypeId;
    public String accountId;
    public String departmentId;
    public String itemNumber;
    public String description;
    public String isInventoryItem;
    public String price;
    public String itemType;
    public String departmentName;
    public String lastUpdatedDate;
    public String lastUpdatedBy;
    public boolean isActive;
}
