/*
 * One email address entry in a group, with ids and audit fields.
 */
package net.brilazo.yottaincident.model;

public class GroupEmail {
    public int groupEmailId;
    public int groupId;
    public String emailId;
    public String lastUpdatedDate;
    public int lastUpdatedBy;
}
