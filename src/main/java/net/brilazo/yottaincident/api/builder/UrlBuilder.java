/*
 * Builds the full endpoint addresses that the app's API requests go to, with one static method per
 * server action. Every public method formats a relative path onto getBaseUrl, which appends
 * "/api/" to the domain from getDomainUrl. The whole address is rebuilt on each call, so a change
 * to the system property takes effect on the next call. Identifiers go in either as path segments
 * or as query values, exactly as given and with no URL encoding. No fields are kept, so the
 * methods can be called in any order.
 */
package net.brilazo.yottaincident.api.builder;

import java.util.Locale;

/**
 * Every member is static and there are no fields, so calls share nothing except the system
 * property read by getDomainUrl.
 */
public class UrlBuilder {

    /**
     * The domain is expected without a trailing slash, because a slash is always added here: a
     * domain "X" gives "X/api/", while "X/" would give "X//api/". Every relative path below starts
     * right after this trailing slash, so none of them begins with one.
     */
    private static String getBaseUrl() {
        return String.format("%s/api/", getDomainUrl());
    }

    /**
     * The account inspection models are fetched for service minus one, so a service of 3 gives a
     * path ending in "/2" and a service of 1 gives "/0". Locale.ENGLISH keeps the %d digits in
     * ASCII form whatever the device's default locale is.
     */
    public static String getInspectionModelUrl(int service) {
        return String.format(Locale.ENGLISH, "%sAccountInspectionModels/V2/GetActiveAccountInspectionModels/%d", getBaseUrl(), service - 1);
    }

    /**
     * The user id becomes the last path segment, so user 42 gives "Inspections/Get/42". A negative
     * id is not rejected here; it is formatted with a leading minus sign.
     */
    public static String getAllInspectionsUrl(int userId) {
        return String.format(Locale.ENGLISH, "%sInspections/Get/%d", getBaseUrl(), userId);
    }

    /**
     * This call has no %d or other locale-sensitive conversion, so the default-locale overload
     * gives the same text as the Locale.ENGLISH calls elsewhere.
     */
    public static String getSubmitInspectionUrl() {
        return String.format("%sInspections/InsertInspection", getBaseUrl());
    }

    /**
     * The pending-approval, submitted, approved, dispatcher and re-inspection lists that follow
     * all use one pattern: a fixed Inspections action with the user id as the final path segment.
     */
    public static String getPendingApprovalInspectionsUrl(int userId) {
        return String.format(Locale.ENGLISH, "%sInspections/GetPendingApprovals/%d", getBaseUrl(), userId);
    }

    public static String getSubmittedInspectionsUrl(int userId) {
        return String.format(Locale.ENGLISH, "%sInspections/GetSubmittedListByUserId/%d", getBaseUrl(), userId);
    }

    public static String getApprovedInspectionsUrl(int userId) {
        return String.format(Locale.ENGLISH, "%sInspections/GetApprovalsByUserId/%d", getBaseUrl(), userId);
    }

    public static String getPendingAssignmentIncidents(int userId) {
        return String.format(Locale.ENGLISH, "%sInspections/GetDispatchersList/%d", getBaseUrl(), userId);
    }

    public static String getReInspectionsUrl(int userId) {
        return String.format(Locale.ENGLISH, "%sInspections/GetReInspectionListByUserId/%d", getBaseUrl(), userId);
    }

    /**
     * Unlike the list methods above, this method and the delete address take an inspection id, not
     * a user id, as the final segment.
     */
    public static String getInspectionUrl(int inspectionId) {
        return String.format(Locale.ENGLISH, "%sInspections/GetInspectionDetails/%d", getBaseUrl(), inspectionId);
    }

    public static String deleteInsecptionUrl(int inspectionId) {
        return String.format(Locale.ENGLISH, "%sInspections/Delete/%d", getBaseUrl(), inspectionId);
    }

    /**
     * This address is used bare, with no identifier. getInspectionActivityDetailsUrl appends a
     * string id to the same resource path.
     */
    public static String getInspectionActivityUrl() {
        return String.format(Locale.ENGLISH, "%sInspectionActivity", getBaseUrl());
    }

    public static String getApproveInspectionUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/ApproveInspection", getBaseUrl());
    }

    public static String getApproveUpdateUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/ApproverEditInspection", getBaseUrl());
    }

    /**
     * The id is a String and goes in through %s unchanged, so any characters that are not valid in
     * a path segment must be handled by the caller.
     */
    public static String getInspectionActivityDetailsUrl(String inspectionId) {
        return String.format(Locale.ENGLISH, "%sInspectionActivity/%s", getBaseUrl(), inspectionId);
    }

    /**
     * Comments are read from GetInspectionComments with the id in the path. They are written
     * through getUpdateInspectionCommentsUrl, whose address carries no id.
     */
    public static String getIncidentCommentsUrl(String incidentId) {
        return String.format(Locale.ENGLISH, "%sInspectionComments/GetInspectionComments/%s", getBaseUrl(), incidentId);
    }

    public static String getUpdateIncidentCommentsUrl() {
        return String.format(Locale.ENGLISH, "%sInspectionComments/AddInspectionComment", getBaseUrl());
    }

    public static String getUpdateSiteDetailsUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/UpdateSiteDetails", getBaseUrl());
    }

    /**
     * The next four addresses use the default-locale overload. They insert only the base string,
     * so the result does not depend on the locale.
     */
    public static String getReassignUrl() {
        return String.format("%sInspections/ReAssignInspection", getBaseUrl());
    }

    public static String getSendBackIncidentUrl() {
        return String.format("%sInspections/ApproverSendBack", getBaseUrl());
    }

    public static String getEditIncidentUrl() {
        return String.format("%sInspections/EditSubmittedReport", getBaseUrl());
    }

    public static String getMoveToMyInp() {
        return String.format("%sInspections/MoveToMyInprogress", getBaseUrl());
    }

    public static String getUpdateInspectionUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/UpdateInspection", getBaseUrl());
    }

    public static String getReturnInspectionUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/SendBackInspection", getBaseUrl());
    }

    /**
     * This goes to the V2 version of the in-progress list, while the other user-id lists above use
     * unversioned paths.
     */
    public static String getInprogressInspectionsUrl(int userId) {
        return String.format(Locale.ENGLISH, "%sInspections/V2/GetInProgressListByUserId/%d", getBaseUrl(), userId);
    }

    /**
     * None of the WorkOrders addresses below carry an id or a query parameter, so any user or
     * filter data has to travel outside the address.
     */
    public static String getAllWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetAllById", getBaseUrl());
    }

    public static String getPendingWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetPendingById", getBaseUrl());
    }

    public static String getSubmittedWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetSubmittedById", getBaseUrl());
    }

    public static String getRejectedWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetRejectedById", getBaseUrl());
    }

    public static String getInProgressWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetInProgressById", getBaseUrl());
    }

    public static String getCompletedWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetCompletedById", getBaseUrl());
    }

    public static String getAssignedWorkOrders() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetAssignedById", getBaseUrl());
    }

    public static String getMyWorkOrdersUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/GetMyWorkOrdersById", getBaseUrl());
    }

    public static String getWorkOrderSubmissionUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/Add", getBaseUrl());
    }

    /**
     * Departments and categories are read from their own top-level resources, not from under
     * WorkOrders. getDepartmentsForUser reads from the User resource instead.
     */
    public static String getAllDepartmentsUrl() {
        return String.format(Locale.ENGLISH, "%sWODepartments", getBaseUrl());
    }

    public static String getDepartmentsForUser() {
        return String.format(Locale.ENGLISH, "%sUser/GetUserDepartments", getBaseUrl());
    }

    public static String getAllCategoriesUrl() {
        return String.format(Locale.ENGLISH, "%sWOCategories", getBaseUrl());
    }

    /**
     * Cancel, Reject, Approve, InProgress and Complete are the work-order state actions, and each
     * one is a fixed address with no id.
     */
    public static String getCancelWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/Cancel", getBaseUrl());
    }

    public static String getRejectWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/Reject", getBaseUrl());
    }

    public static String getApproveWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/Approve", getBaseUrl());
    }

    public static String getStartWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/InProgress", getBaseUrl());
    }

    public static String getSubmitInProgressWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sWorkOrders/Complete", getBaseUrl());
    }

    /**
     * The password and device-registration addresses take no parameters.
     */
    public static String getForgotPasswordUrl() {
        return String.format(Locale.ENGLISH, "%sUser/ForgotPassword", getBaseUrl());
    }

    public static String getChangePasswordUrl() {
        return String.format(Locale.ENGLISH, "%sUser/ChangePassword", getBaseUrl());
    }

    public static String getInsertUserDeviceUrl() {
        return String.format("%sUserDevices/AddUserDevice", getBaseUrl());
    }

    public static String getRemoveUserDeviceUrl() {
        return String.format("%sUserDevices/InactivateUserDevice", getBaseUrl());
    }

    /**
     * Like getInspectionModelUrl, this subtracts one from service, but it sends the result as the
     * templateType query value through %s, so a service of 2 gives "templateType=1". %s on an int
     * uses its plain toString, so the digits do not depend on the locale.
     */
    public static String getWorkOrderTemplatesUrl(int service) {
        return String.format("%sAccountTemplates/GetAllActive?templateType=%s", getBaseUrl(), service - 1);
    }

    public static String getUserListOfAssigneesUrl() {
        return String.format(Locale.ENGLISH, "%sUser/GetWOAssignees", getBaseUrl());
    }

    /**
     * A String site id goes in the path and an int goes in as the service query value, so site
     * "17" with deplytactiv 1 gives "User/GetTechniciansBySiteId/17?service=1".
     */
    public static String getTechniciansForSite(String id, int deplytactiv) {
        return String.format(Locale.ENGLISH, "%sUser/GetTechniciansBySiteId/%s?service=%d", getBaseUrl(), id, deplytactiv);

    }

   // to insert template work order
    public static String getTemplateWOSubmissionUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/InsertWorkOrder", getBaseUrl());
    }

    /**
     * Unlike getInspectionModelUrl and getWorkOrderTemplatesUrl, the template work-order lists
     * pass service through unchanged as the service query value, so a service of 2 gives
     * "?service=2".
     */
    public static String getAllTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetAll?service=%d", getBaseUrl(), service);
    }

    public static String getPendingTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetApprovalsById?service=%d", getBaseUrl(), service);
    }

    public static String getSubmittedTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetSubmittedById?service=%d", getBaseUrl(), service);
    }

    public static String getRejectedTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetRejectedById?service=%d", getBaseUrl(), service);
    }

    /**
     * The returned, reviewal and closed lists use the same ?service= pattern as the other template
     * lists.
     */
    public static String getReturnedUrl(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetReturnById?service=%d", getBaseUrl(), service);
    }


    public static String getReviewalsUrl(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetReviewalsById?service=%d", getBaseUrl(), service);
    }

    public static String getClosedWorkOrderUrl(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetClosedById?service=%d", getBaseUrl(), service);
    }


    public static String getInProgressTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetInProgressById?service=%d", getBaseUrl(), service);
    }

    public static String getCompletedTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetCompletedById?service=%d", getBaseUrl(), service);
    }
    public static String getAssignedTemplateWorkOrders(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetAssignedById?service=%d", getBaseUrl(), service);
    }

    public static String getMyTemplateWorkOrdersUrl(int service) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetMyWorkOrdersById?service=%d", getBaseUrl(), service);
    }

    /**
     * Assignment is sent to the V2 ApproveWorkOrder action. getReviewerReAssignUrl is the only
     * other V2 path among the template actions.
     */
    public static String getAssignTemplateWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/V2/ApproveWorkOrder", getBaseUrl());
    }

    /**
     * The template state actions from here down to getReviewerReAssignUrl carry no parameters in
     * the address.
     */
    public static String getCancelTemplateWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/CancelWorkOrder", getBaseUrl());
    }

    public static String getRejectTemplateWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/RejectWorkOrder", getBaseUrl());
    }

    public static String getStartTemplateWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/MoveToInprogress", getBaseUrl());
    }

    public static String getSubmitInProgressTemplateWorkOrderUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/CompleteWorkOrder", getBaseUrl());
    }

    public static String getSubmitReturnedUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/ReSubmitWorkOrder", getBaseUrl());
    }



    public static String getReviewCompletedUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/ReviewWorkOrder", getBaseUrl());
    }

    public static String getReturnSubmittedUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/ReturnWorkOrder", getBaseUrl());
    }

    public static String getSendBackApprovedWOUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/ApprovalReviewWorkOrder", getBaseUrl());
    }

    public static String getReviewerReAssignUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/V2/ReviewerReAssign", getBaseUrl());
    }


    /**
     * This reads the status activity of one template work order, with the id as the final path
     * segment.
     */
    public static String getWorkOrderActivityUrl(String id) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetStatusActivity/%s", getBaseUrl(),id);
    }


    public static String getUserListOfTechniciamsUrl() {
        return String.format(Locale.ENGLISH, "%sUser/GetTechnicians", getBaseUrl());
    }

    public static String getUpdateInprogressTemplateWOUrl() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/UpdateMyWorkOrder", getBaseUrl());
    }


    /**
     * The assigners for an inspection come from the Inspections resource.
     * getAnonymousAssigneeListUrl builds the same action under AnonymousIncidents.
     */
    public static String getIncidentAssigneeListUrl(String id) {
        return String.format(Locale.ENGLISH, "%sInspections/GetInspectionAssigners/%s", getBaseUrl(),id);
    }

    /**
     * Projects and project inspections each have a GetActiveList for all entries and a GetSingle
     * that takes the id as a path segment.
     */
    public static String getAllProjectsUrl() {
        return String.format(Locale.ENGLISH, "%sProjectWorkOrder/GetActiveList", getBaseUrl());
    }

    /**
     * The parameter is named ids but goes in as a single path segment, so a value containing
     * commas or slashes is sent exactly as given.
     */
    public static String getProjectByIdUrl(String ids) {
        return String.format(Locale.ENGLISH, "%sProjectWorkOrder/GetSingle/%s", getBaseUrl(),ids);
    }
    public static String getTemplateWOdetailsUrl(String ids) {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/GetDetails/%s", getBaseUrl(),ids);
    }


    public static String getAllTablesListUrl() {
        return String.format(Locale.ENGLISH, "%sItemsList/GetAllWithCategory", getBaseUrl());
    }

    public static String getAllMeasurmentsUrl() {
        return String.format(Locale.ENGLISH, "%sItemTypes", getBaseUrl());
    }


    public static String getUserEmailList() {
        return String.format(Locale.ENGLISH, "%sUser/GetAllAccountUserEmails", getBaseUrl());
    }

    public static String getSendEmailForInspections() {
        return String.format(Locale.ENGLISH, "%sInspections/SendInspectionMails", getBaseUrl());
    }

    /**
     * The group names are looked up with the id as the final path segment.
     */
    public static String getSendGroupdEmailsIds(String id) {
        return String.format(Locale.ENGLISH, "%sEmailGroups/GetGroupNames/%s", getBaseUrl(),id);
    }

    public static String getSendFailedQuestionsUrl() {
        return String.format(Locale.ENGLISH, "%sInspections/SendFailedQuestionMails", getBaseUrl());
    }

    public static String getSendEmailForWorkOrder() {
        return String.format(Locale.ENGLISH, "%sTemplateWorkOrder/SendTemplateWOMails", getBaseUrl());
    }

    public static String getAllProjectInspectionsUrl() {
        return String.format(Locale.ENGLISH, "%sProjectInspections/GetActiveList", getBaseUrl());
    }

    public static String getProjectDetailsByIdUrl(String ids) {
        return String.format(Locale.ENGLISH, "%sProjectInspections/GetSingle/%s", getBaseUrl(),ids);
    }



    /**
     * The access code becomes the accessCode query value with no encoding, so a code containing
     * "&", "=" or spaces would change the query. Callers must pass a value that is already valid
     * in a query string.
     */
    public static String getCheckAccessCodeUrl(String code) {
        return String.format(Locale.ENGLISH, "%sAnonymousReporting/CheckAccessCode?accessCode=%s",getBaseUrl(), code );
    }

    public static String getAnonymousModel(String accessCode) {
        return String.format(Locale.ENGLISH, "%sAnonymousReporting/GetAnonymousModel?accessCode=%s", getBaseUrl(),accessCode);
    }

    /**
     * The reporter-side actions, including this incident lookup, live under AnonymousReporting,
     * while the approver-side actions further down live under AnonymousIncidents.
     */
    public static String getIncidentWithReference(){
        return String.format(Locale.ENGLISH, "%sAnonymousReporting/GetAnonymousIncident", getBaseUrl());
    }

    public static String getSubmitAnonymousUrl() {
        return String.format(Locale.ENGLISH, "%sAnonymousReporting/SubmitAnonymousReport", getBaseUrl());
    }

    public static String getApproveAnonymousUrl() {
        return String.format(Locale.ENGLISH, "%sAnonymousIncidents/ApproveInspection", getBaseUrl());
    }

    /**
     * This mirrors getPendingApprovalInspectionsUrl under the AnonymousIncidents resource, but its
     * final segment is an account id instead of a user id.
     */
    public static String getAnonymousPendingUrl(int accountid) {
        return String.format(Locale.ENGLISH, "%sAnonymousIncidents/GetPendingApprovals/%d", getBaseUrl(),accountid);
    }

    public static String getAnonymousDispatcherUrl(int userid) {
        return String.format(Locale.ENGLISH, "%sAnonymousIncidents/GetDispatchersList/%d", getBaseUrl(),userid);
    }

    public static String getExternalAssigneesUrl() {
        return String.format(Locale.ENGLISH, "%sAnonymousReporting/GetExternalInspectionAssignees", getBaseUrl());
    }

    /**
     * The parameter board fills the final path segment of the approvals list.
     */
    public static String getAnonymousApprovedUrl(int board) {
        return String.format(Locale.ENGLISH, "%sAnonymousIncidents/GetApprovalsByUserId/%d", getBaseUrl(),board);
    }

    public static String getAnonymousAssigneeListUrl(String id) {
        return String.format(Locale.ENGLISH, "%sAnonymousIncidents/GetInspectionAssigners/%s", getBaseUrl(),id);
    }

    public static String getAnonymousApproveUpdateUrl() {
        return String.format(Locale.ENGLISH, "%sAnonymousIncidents/ApproverEditInspection", getBaseUrl());
    }

    /**
     * Re-assign, send-back and send-reference use the default-locale overload. With only the base
     * string inserted, the output is the same in every locale.
     */
    public static String getReAssignAnonymousUrl() {
        return String.format("%sAnonymousIncidents/ReAssignInspection", getBaseUrl());
    }

    public static String getSendBackAnonymousUrl() {
        return String.format("%sAnonymousIncidents/ApproverSendBack", getBaseUrl());
    }

    public static String getSendReferenceUrl() {
        return String.format("%sAnonymousReporting/SendReference", getBaseUrl());
    }




    /**
     * The yotta.backend.url system property is read on every call, and a built-in default is used
     * when it is unset. The value is used exactly as stored, with no trimming or checks.
     */
    private static String getDomainUrl() {
        return System.getProperty("yotta.backend.url", "https://api-server.example");

    }
}
