/*
 * Data holder for one user assigned to an inspection: contact details, profile picture string,
 * read-only and deleted flags, and last-update audit fields.
 */
package net.brilazo.yottaincident.inspection.model;

public class IncidentAssigner {
    public int assignerId;
    public int inspectionId;
    public int userId;
    public String email;
    public String phoneNumber;
    public String userName;
    public String profilePicture;
    public String lastUpdatedDate;
    public boolean isReadOnly;
    public int lastUpdatedBy;
    public boolean isDeleted;
}
