/*
 * Plain data holder for one account entry: ids, a description, active state, a set of
 * all-or-nothing scope flags, audit fields and access switches. It has no methods, and every field
 * is public and starts at the Java default.
 */
package net.brilazo.yottaincident.model;

public class Account {

    public int accountId;
    public int userId;
    public String description;
    public boolean isActive;
    public boolean allSites;
    public boolean allZones;
    public boolean allModels;
    public boolean allProjectModels;
    public boolean allAnonymousModels;
    public boolean allTemplates;
    public boolean allProjectTemplates;
    public boolean allDepartments;
    public int lastUpdatedBy;
    public String lastUpdatedByName;
    /**
     * Dates in this class are kept as text, not as numbers.
     */
    public String lastUpdatedDate;
    public int inactivatedBy;
    public String inactivatedByName;
    public String inactivatedDate;
    public int defaultZoneId;
    public boolean needMobileAccess;
    public boolean allowNotifications;
    public boolean needPortalAccess;
    public boolean allowEmailNotifications;
}
