/*
 * One group an incident can be assigned to, with last-update audit fields and flags for deletion
 * and current selection.
 */
package net.brilazo.yottaincident.inspection.model;

public class IncidentGroup {
    public int groupId;
    public String groupName;
    public String lastUpdatedDate;
    public int lastUpdatedBy;
    public boolean isDeleted;
    public boolean isGroupSelected;
}
