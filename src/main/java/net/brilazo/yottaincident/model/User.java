/*
 * Full user record with ids, name parts, contact details, confirmation and lockout flags, audit
 * fields, role ids, profile picture paths, and selection and read-only flags. It has no methods.
 */
package net.brilazo.yottaincident.model;

public class User {

    public int userId;
    public int accessFailedCount;
    public String email;
    public boolean emailConfirmed;
    public String firstName;
    public int accountId;
    public String lastName;
    public String securityStamp;
    public boolean isSystemUser;
    public String lastUpdatedDate;
    public String lockoutEndDateUtc;
    public boolean lockoutEnabled;
    public boolean isActive;
    public boolean phoneNumberConfirmed;
    public boolean twoFactorEnabled;
    public String passwordHash;
    public int lastUpdatedBy;
    public String phoneNumber;
    public String middleName;
    public String userName;
    /**
     * Role ids are kept as a raw int array, which is null until set.
     */
    public int[] roles;
    public String profilePicture;
    public String webProfilePicture;
    public int defaultZoneId;
    public boolean isUserSelected;
    public boolean isReadOnly;
}
