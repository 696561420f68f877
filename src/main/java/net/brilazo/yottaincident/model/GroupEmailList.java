/*
 * A named email group for a site that holds its GroupEmail entries plus default and selected
 * flags.
 */
package net.brilazo.yottaincident.model;

import java.util.List;

public class GroupEmailList {
    public int groupId;
    public String groupName;
    public int siteId;
    public int lastUpdatedBy;
    public String lastUpdatedDate;
    /**
     * Starts as null, not empty, so check it before iterating.
     */
    public List<GroupEmail> emailIds = null;
    public boolean isDefaultGroup;
    public boolean isGroupSelected;
}
