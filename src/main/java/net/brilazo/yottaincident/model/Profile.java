/*
 * Plain holder for a resident profile, with unit and lease details, phone numbers, email and
 * several ids as text.
 */
package net.brilazo.yottaincident.model;

public class Profile {
    public String userId;
    public String name;
    public String unitId;
    public String unitNumber;
    public String residentType;
    public String residentStatus;
    public String leaseStatus;
    public String dBAName;
    public String daytimePhone;
    public String eveningPhone;
    public String mobile;
    public String email;
    public String LeaseType;
    public String leaseId;
    public String tenantUnitId;
    public String residentTypeId;
    public String residentStatusId;
    public String leaseStatusId;
    public String leaseTypeId;
    public String dBAId;
    /**
     * Every date field here is a long, unlike the text dates used by other models in this package.
     */
    public long lastUpdatedDate;
    public long leaseStartDate;
    public long leaseEndDate;
    public long leaseSignedDate;
    public String leaseTerm;
    public String leaseTermId;
    public boolean isLeaseSigned;
    public long moveInDate;
    public String otherPhone;
}
