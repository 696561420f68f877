/*
 * A named item category for an account, with active state, audit text and its ListItem entries,
 * storable as a DbEntity.
 */
package net.brilazo.yottaincident.model;

import java.util.List;

import net.brilazo.yottaincident.db.DbEntity;

public class ItemCategory implements DbEntity<Object>{
    public int itemCategoryId;
    public int accountId;
    public String itemCategoryName;
    public String description;
    public boolean isActive;
    public String lastUpdatedDate;
    public String lastUpdatedBy;
    /**
     * Has no initializer, so it stays null until assigned.
     */
    public List<ListItem> items;
}
