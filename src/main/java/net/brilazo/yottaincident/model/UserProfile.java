/*
 * A user's profile, storable through DbEntity. It holds contact details and name parts, account
 * and zone ids, remote and local picture and signature paths, role names, accounts, rights objects
 * for several modules, email permission levels and literals. pInsRights and literals start as new
 * objects, so they are non-null after construction, while templateWORights, inspectionRights and
 * anonymousRights start as null.
 */
package net.brilazo.yottaincident.model;

import java.util.ArrayList;

import net.brilazo.yottaincident.db.DbEntity;
import net.brilazo.yottaincident.inspection.model.AnonymousRights;
import net.brilazo.yottaincident.inspection.model.InspectionRights;
import net.brilazo.yottaincident.inspection.model.YottaLiterals;
import net.brilazo.yottaincident.projectInspections.model.ProjectInspectionRights;
import net.brilazo.yottaincident.templatewo.model.TemplateWorkOrderRights;

public class UserProfile implements DbEntity<Object> {

    public String email;
    public String phoneNumber;
    public String firstName;
    public String lastName;
    public String middleName;
    public int accountId;
    public int defaultZoneId;
    public int userId;
    public String profilePicture;
    public String localProfilePic;
    public String profileSignature;
    public String localSignature;
    public boolean showTime;
    public boolean needGeofence;
    public ApplicationEssentials applicationEssentials;
    public ArrayList<String> roles;
    public ArrayList<Account> userAccounts;
    public TemplateWorkOrderRights templateWORights;
    public InspectionRights inspectionRights;
    public AnonymousRights anonymousRights;
    public ProjectInspectionRights pInsRights = new ProjectInspectionRights();
    public int allowGroupEmails;
    /**
     * This is the only email setting with a non-zero start: user emails default to 1, while group
     * and external emails start at 0.
     */
    public int allowUserEmails = 1;
    public int allowExternalEmails;
    public boolean multipleAccounts;
    public YottaLiterals literals = new YottaLiterals();
    public String lastUpdatedDate;


    /**
     * Joins the three parts with single spaces. String.format writes a null part as the text null,
     * so an unset middleName is left out and "Ann Lee" comes out.
     */
    public String getProfileName() {
        if (middleName == null) {
            return String.format("%s %s", firstName, lastName);
        }
        return String.format("%s %s %s", firstName, middleName, lastName);
    }
}
