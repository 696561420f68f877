/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, and APIUtils.getAPIService turns
 * it into a live client with RetrofitClient.getClient(getBaseUrl()).create(APIService.class), so
 * every relative path below resolves against that base URL. Every method returns a Retrofit Call,
 * so no request goes out until the caller runs execute or enqueue, and a Call can run only once.
 * The token from generateToken or generateRefreshToken is passed back into later calls through the
 * Authorization parameter, with no state kept in the interface. Most methods also take
 * Content-Type from the caller rather than fixing it in an annotation. The AnonymousReporting
 * endpoints, generateToken, generateRefreshToken and forgotPassword take no Authorization
 * parameter.
 */
package net.brilazo.yottaincident.api;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.anonymous.api.result.AnonymousResult;
import net.brilazo.yottaincident.anonymous.api.result.GetAnonymousModelResult;
import net.brilazo.yottaincident.anonymous.model.AssigneesEssentials;
import net.brilazo.yottaincident.api.result.BaseResult;
import net.brilazo.yottaincident.api.result.LoginResult;
import net.brilazo.yottaincident.api.result.UpdateProfileResult;
import net.brilazo.yottaincident.inspection.api.result.InspectionUpdateResult;
import net.brilazo.yottaincident.inspection.model.IncidentComments;
import net.brilazo.yottaincident.inspection.model.IncidentGroup;
import net.brilazo.yottaincident.inspection.model.InfoQuestion;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionActivity;
import net.brilazo.yottaincident.inspection.model.InspectionModel;
import net.brilazo.yottaincident.inspection.model.InspectionStatusActivity;
import net.brilazo.yottaincident.inspection.model.Resource;
import net.brilazo.yottaincident.inspection.model.SendInspectionEmails;
import net.brilazo.yottaincident.inspection.model.Severity;
import net.brilazo.yottaincident.model.Account;
import net.brilazo.yottaincident.model.AnonymousReference;
import net.brilazo.yottaincident.model.ApplicationEssentials;
import net.brilazo.yottaincident.model.ChangePasswordModel;
import net.brilazo.yottaincident.model.DeviceTokenModel;
import net.brilazo.yottaincident.model.Email;
import net.brilazo.yottaincident.model.ForgotPasswordModel;
import net.brilazo.yottaincident.model.GroupEmailList;
import net.brilazo.yottaincident.model.ItemCategory;
import net.brilazo.yottaincident.model.SendReference;
import net.brilazo.yottaincident.model.Site;
import net.brilazo.yottaincident.model.User;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.model.UserTimeSlot;
import net.brilazo.yottaincident.model.Zone;
import net.brilazo.yottaincident.templatewo.model.MeasurementTypes;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Parameters annotated with Header are sent as given, so whatever form the server expects (for
 * example a scheme prefix on the token) must already be in the string the caller passes.
 */
public interface APIService {

    /**
     * Sends the credentials as form fields rather than JSON because of FormUrlEncoded. The grant
     * type is supplied by the caller, and the token in LoginResult is what later calls pass as
     * their Authorization argument.
     */
    @FormUrlEncoded
    @POST("TOKEN")
    Call<LoginResult> generateToken(@Field("username") String email,
                                    @Field("password") String password,
                                    @Field("grant_type") String grantType,
                                    @Header("Content-Type") String contentType,
                                    @Header("charset") String charset );

    /**
     * Posts to the same TOKEN path as generateToken and differs only in its form fields:
     * refresh_token replaces password, and accountId is added as an int form field.
     */
    @FormUrlEncoded
    @POST("TOKEN")
    Call<LoginResult> generateRefreshToken(@Field("username") String email,
                                    @Field("refresh_token") String refreshToken,
                                    @Field("grant_type") String grantType,
                                    @Field("accountId") int accountId,
                                           @Header("Content-Type") String contentType,
                                           @Header("charset") String charset );

    /**
     * Takes only the Authorization header; the server works out which profile to return from that
     * token alone.
     */
    @GET("api/User/GetUserProfile")
    Call<UserProfile> getUserProfile(@Header("Authorization") String token);

    @GET("api/User/GetApplicationEssentials")
    Call<ApplicationEssentials> getApplicationEssentials(@Header("Authorization") String token);

    @GET("api/AccountQuestionCategories/GetSeverities")
    Call<List<Severity>> getAccountSeverities(@Header("Authorization") String token);

    /**
     * Posts the whole Inspection as the request body. This and the next two endpoints parse their
     * response into InspectionUpdateResult.
     */
    @POST("api/Inspections/UpdateInspection")
    Call<InspectionUpdateResult> updateIncident(@Header("Authorization") String token,
                                                @Header("Content-Type") String contentType, @Body Inspection inspection);

    @POST("api/Inspections/MoveToMyInprogress")
    Call<InspectionUpdateResult> moveIncidentToMyInprogress(@Header("Authorization") String token,
                                                            @Header("Content-Type") String contentType, @Body Inspection inspection);

    @POST("api/Inspections/EditSubmittedReport")
    Call<InspectionUpdateResult> editMyIncident(@Header("Authorization") String token,
                                                   @Header("Content-Type") String contentType, @Body Inspection inspection);

    /**
     * Parses the response body as a plain String, unlike the edit endpoints above that return
     * InspectionUpdateResult.
     */
    @POST("api/Inspections/ApproverEditInspection")
    Call<String> approverEditIncident(@Header("Authorization") String token,
                                         @Header("Content-Type") String contentType, @Body Inspection inspection);

    /**
     * The int incidentId is written into the URL in place of {inspectionId}. Note that the
     * parameter name differs from the path token, and the Path annotation's value is what links
     * them.
     */
    @GET("api/Inspections/GetInspectionDetails/{inspectionId}")
    Call<Inspection> getIncidentUsingId(@Header("Authorization") String token,
                                                 @Path("inspectionId") int incidentId);



    @POST("api/Inspections/InsertInspection")
    Call<String> submitIncident(@Header("Authorization") String token,
                                @Header("Content-Type") String contentType, @Body Inspection inspection);

    /**
     * Takes the inspection id as a String, while getIncidentUsingId takes it as an int. Either way
     * the value ends up as text in the URL path.
     */
    @GET("api/Inspections/GetInfoQuestions/{inspectionId}")
    Call<List<InfoQuestion>> getInfoQuestionsForInspection(@Header("Authorization") String token,
                                                           @Path("inspectionId") String inspectionId);

    @GET("api/Zone/GetActiveZones")
    Call<List<Zone>> getActiveZones(@Header("Authorization") String token);

    /**
     * serviceType fills the final path segment. The same int-path pattern is used by the list
     * endpoints that follow, so the caller chooses which service's records come back.
     */
    @GET("api/AccountInspectionModels/V2/GetActiveAccountInspectionModels/{serviceType}")
    Call<List<InspectionModel>> getAllActiveInspectionModels(@Header("Authorization") String token, @Path("serviceType") int serviceType );

    @GET("api/Site/GetActiveSites")
    Call<List<Site>> getActiveSites(@Header("Authorization") String token);

    @GET("api/Inspections/GetApprovalsByUserId/{serviceType}")
    Call<List<Inspection>> getApprovedInspections(@Header("Authorization") String token, @Path("serviceType") int serviceType);

    @GET("api/Inspections/GetDispatchersList/{serviceType}")
    Call<List<Inspection>> getDispatcherList(@Header("Authorization") String token, @Path("serviceType") int serviceType );

    /**
     * Looks up assigners by model only. getAssignersForIncidentWithSite calls the V2 path, which
     * also takes a siteId as a second path segment.
     */
    @GET("api/Inspections/GetInspectionAssigners/{modelId}")
    Call<ArrayList<User>> getAssignersForIncident(@Header("Authorization") String token, @Path("modelId") String modelId);

    @GET("api/Inspections/V2/GetInspectionAssigners/{modelId}/{siteId}")
    Call<ArrayList<User>> getAssignersForIncidentWithSite(@Header("Authorization") String token, @Path("modelId") String modelId, @Path("siteId") String siteId);

    /**
     * A Void result means the response body is discarded. Success can only be judged from the HTTP
     * status of the Response.
     */
    @POST("api/Inspections/UpdateSiteDetails")
    Call<Void> updateSiteForIncident(@Header("Authorization") String token, @Header("Content-Type") String contentType, @Body Inspection inspection);

    @GET("api/Inspections/Get/{serviceType}")
    Call<List<Inspection>> getAllInspections(@Header("Authorization") String token, @Path("serviceType") int serviceType);

    /**
     * Activity and comments (the next method) both deserialize into InspectionStatusActivity, even
     * though they come from different controllers.
     */
    @GET("api/InspectionActivity/{inspectionId}")
    Call<List<InspectionStatusActivity>> getIncidentActivity(@Header("Authorization") String token, @Path("inspectionId") int inspectionId );

    @GET("api/InspectionComments/GetInspectionComments/{inspectionId}")
    Call<List<InspectionStatusActivity>> getCommentsOnIncident(@Header("Authorization") String token, @Path("inspectionId") int inspectionId );

    @GET("api/Inspections/V2/GetInProgressListByUserId/{serviceType}")
    Call<List<Inspection>> getInprogressInspections(@Header("Authorization") String token, @Path("serviceType") int serviceType);

    /**
     * Unlike the surrounding calls, the lookup values travel as query parameters. Retrofit leaves
     * out a query parameter whose value is null, so a null searchText or siteId drops that filter
     * from the URL entirely.
     */
    @GET("api/ResourceInformation/GetResourcesBySiteIdAndText")
    Call<List<Resource>> getStudentListWithLookup(@Header("Authorization") String token,
                                                         @Query("siteId") String siteId,
                                                         @Query("searchText") String searchText,
                                                         @Query("inspectionId") int inspectionId);
    /**
     * Both ids are path segments in the order resourceId then inspectionId, matching the template.
     */
    @GET("api/ResourceInformation/GetApprovedIncidentsById/{resourceId}/{inspectionId}")
    Call<List<Inspection>> getApprovedIncidentsForStudent(@Header("Authorization") String token,
                                                                 @Path("resourceId") String resourceId,
                                                                 @Path("inspectionId") int inspectionId);

    /**
     * Needs no Authorization header; the reference number in the path is the only thing
     * identifying the report.
     */
    @GET("api/AnonymousReporting/GetInspectionComments/{referenceNumber}")
    Call<List<InspectionStatusActivity>> getCommentsForReference(@Path("referenceNumber") String referenceNumber);

    /**
     * Hits the same PUT endpoint as reAssignIncident. The only difference is that this method
     * parses the response body as a String, while reAssignIncident ignores it.
     */
    @PUT("api/Inspections/ReAssignInspection")
    Call<String> assignIncident(@Header("Authorization") String token, @Header("Content-Type") String contentType, @Body Inspection inspection);

    @PUT("api/Inspections/ReAssignInspection")
    Call<Void> reAssignIncident(@Header("Authorization") String token, @Header("Content-Type") String contentType, @Body Inspection inspection);


    /**
     * The body is an InspectionActivity rather than a full Inspection, unlike the other workflow
     * calls around it.
     */
    @PUT("api/Inspections/SendBackInspection")
    Call<Void> returnIncident(@Header("Authorization") String token, @Header("Content-Type") String contentType, @Body InspectionActivity inspection);

    @POST("api/Inspections/ApproveInspection")
    Call<String> approveIncident(@Header("Authorization") String token, @Header("Content-Type") String contentType, @Body Inspection inspection);

    @PUT("api/Inspections/ApproverSendBack")
    Call<String> sendBackIncident(@Header("Authorization") String token, @Header("Content-Type") String contentType, @Body Inspection inspection);

    /**
     * The same DeviceTokenModel body is used both to register a device here and to deactivate it
     * in removeUserDevice.
     */
    @POST("api/UserDevices/AddUserDevice")
    Call<Void> insertUserDevice(@Header("Authorization") String token,
                                @Header("Content-Type") String contentType,
                                @Body DeviceTokenModel deviceToken);

    @PUT("api/UserDevices/InactivateUserDevice")
    Call<Void> removeUserDevice(@Header("Authorization") String token,
                                @Header("Content-Type") String contentType,
                                @Body DeviceTokenModel deviceToken);

    @PUT("api/User/ChangePassword")
    Call<Void> changePassword(@Header("Authorization") String token,
                              @Header("Content-Type") String contentType,
                              @Body ChangePasswordModel changePasswordModel);

    /**
     * Submits without any token. The AnonymousResult returned is the caller's only handle on the
     * new report.
     */
    @POST("api/AnonymousReporting/SubmitAnonymousReport")
    Call<AnonymousResult> submitAnonymousIncident(@Header("Content-Type") String contentType, @Body Inspection inspection);

    @GET("api/User/GetUserAccounts")
    Call<List<Account>> getUserAccounts(@Header("Authorization") String token);

    /**
     * The account id goes only in the path and no request body is declared; the server's reply is
     * ignored through Void.
     */
    @PUT("api/User/UpdateAccount/{accountId}")
    Call<Void> updateUserAccount(@Header("Authorization") String token, @Path("accountId") int accountId);

    @PUT("api/User/UpdateUserProfile")
    Call<UpdateProfileResult> updateProfile(@Header("Authorization") String token,
                                               @Header("Content-Type") String contentType,
                                               @Body UserProfile userProfile);

    @GET("api/Inspections/GetSubmittedListByUserId/{serviceType}")
    Call<List<Inspection>> getSubmittedInspections(@Header("Authorization") String token, @Path("serviceType") int serviceType);

    @GET("api/Inspections/GetPendingApprovals/{serviceType}")
    Call<List<Inspection>> getPendingApprovalInspections(@Header("Authorization") String token, @Path("serviceType") int serviceType);

    @GET("api/ItemsList/GetAllWithCategory")
    Call<List<ItemCategory>> getAllListItems(@Header("Authorization") String token);

    @GET("api/EmailGroups/GetGroupNames/{siteId}")
    Call<List<GroupEmailList>> getEmailGroups(@Header("Authorization") String token, @Path("siteId") String siteId);

    @POST("api/Inspections/SendInspectionMails")
    Call<Void> sendIncidentAsEmail(@Header("Authorization") String token,
                                   @Header("Content-Type") String contentType,
                                   @Body SendInspectionEmails sendInspectionEmail);

    /**
     * Sent without Authorization, since the user cannot log in at this point.
     */
    @PUT("api/User/ForgotPassword")
    Call<Void> forgotPassword(@Header("Content-Type") String contentType, @Body ForgotPasswordModel forgotPasswordModel);

    /**
     * A POST that declares no body, so the access code reaches the server only as a query
     * parameter.
     */
    @POST("api/AnonymousReporting/GetAnonymousModel")
    Call<GetAnonymousModelResult> getAnonymousModel(@Query("accessCode") String accessCode);

    /**
     * Checks the same accessCode query parameter as getAnonymousModel, but returns only a
     * BaseResult.
     */
    @GET("api/AnonymousReporting/CheckAccessCode")
    Call<BaseResult> verifyAccessCode(@Query("accessCode") String accessCode);

    /**
     * The AnonymousIncidents endpoints mirror the Inspections ones above, with matching path
     * shapes and serviceType or modelId segments. Unlike AnonymousReporting, they require the
     * Authorization token.
     */
    @GET("api/AnonymousIncidents/GetPendingApprovals/{serviceType}")
    Call<List<Inspection>> getAnonymousPendingIncidents(@Header("Authorization") String token, @Path("serviceType") int serviceType);

    @GET("api/AnonymousIncidents/GetApprovalsByUserId/{serviceType}")
    Call<List<Inspection>> getAnonymousApprovedIncidents(@Header("Authorization") String token, @Path("serviceType") int serviceType);

    @GET("api/AnonymousIncidents/GetDispatchersList/{serviceType}")
    Call<List<Inspection>> getAnonymousIncidentsForDispatcher(@Header("Authorization") String token, @Path("serviceType") int serviceType );

    @GET("api/AnonymousIncidents/GetInspectionAssigners/{modelId}")
    Call<ArrayList<User>> getAnonymousAssigneeList(@Header("Authorization") String token, @Path("modelId") String modelId);

    @GET("api/AnonymousIncidents/V2/GetInspectionAssigners/{modelId}/{siteId}")
    Call<ArrayList<User>> getAnonymousAssigneeListForSite(@Header("Authorization") String token, @Path("modelId") String modelId, @Path("siteId") String siteId);

    /**
     * Sent without a token. Instead of path segments, the lookup inputs arrive in an
     * AssigneesEssentials body.
     */
    @POST("api/AnonymousReporting/GetExternalInspectionAssignees")
    Call<ArrayList<User>> getExternalAssigneersForIncident(@Header("Content-Type") String contentType, @Body AssigneesEssentials assigneesEssentials);

    @PUT("api/AnonymousIncidents/ReAssignInspection")
    Call<Void> reassignAnonymousIncident(@Header("Authorization") String token, @Header("Content-Type") String contentType, @Body Inspection inspection);

    /**
     * Returns Void, whereas the non-anonymous approveIncident parses a String response.
     */
    @POST("api/AnonymousIncidents/ApproveInspection")
    Call<Void> approveAnonymousIncident(@Header("Authorization") String token, @Header("Content-Type") String contentType, @Body Inspection inspection);

    @PUT("api/AnonymousIncidents/ApproverSendBack")
    Call<Void> sendBackAnonymousIncident(@Header("Authorization") String token, @Header("Content-Type") String contentType, @Body Inspection inspection);

    @POST("api/AnonymousIncidents/ApproverEditInspection")
    Call<Void> editPendingAnonymousIncident(@Header("Authorization") String token, @Header("Content-Type") String contentType, @Body Inspection inspection);

    /**
     * Sent without a token. The SendReference body carries everything the server needs to email
     * the reference.
     */
    @POST("api/AnonymousReporting/SendReference")
    Call<Void> sendReferenceToEmail(@Header("Content-Type") String contentType, @Body SendReference sendReference);

    /**
     * Sent as a POST with an AnonymousReference body rather than a GET, so the reference travels
     * in the body and not in the URL.
     */
    @POST("api/AnonymousReporting/GetAnonymousIncident")
    Call<Inspection> getAnonymousIncidentUsingReference(@Header("Content-Type") String contentType, @Body AnonymousReference reference);

    /**
     * Adds a comment through the anonymous reference route without a token. addCommentForIncident
     * posts the same IncidentComments body to the authenticated route.
     */
    @POST("api/AnonymousReporting/AddInspectionComment")
    Call<Void> addCommentUsingReference(@Header("Content-Type") String contentType, @Body IncidentComments comment);

    @POST("api/InspectionComments/AddInspectionComment")
    Call<Void> addCommentForIncident(@Header("Authorization") String token, @Header("Content-Type") String contentType, @Body IncidentComments comment);
    
    @GET("api/User/GetAllAccountUserEmails")
    Call<List<Email>> getAccountEmails(@Header("Authorization") String token);
    
    /**
     * Deletes by id using PUT with the id in the path and no body. The result is ignored through
     * Void.
     */
    @PUT("api/Inspections/Delete/{inspectionId}")
    Call<Void> deleteIncident(@Header("Authorization") String token, @Path("inspectionId") int inspectionId);

    /**
     * The whole ArrayList is serialized as the request body, so an empty list still makes a
     * request with an empty collection body.
     */
    @POST("api/User/SaveUserGeofence")
    Call<BaseResult> updateUserTimeSlots(@Header("Authorization") String token,
                                         @Header("Content-Type") String contentType,
                                         @Body ArrayList<UserTimeSlot> body);

    /**
     * The model id is passed as a String path segment, following the same pattern as the assigner
     * lookups.
     */
    @GET("api/Inspections/GetInspectionGroupsByModelId/{id}")
    Call<ArrayList<IncidentGroup>> getGroupsForAssignment(@Header("Authorization") String token, @Path("id") String id);

    /**
     * Takes only the token and returns the full list without any filter argument.
     */
    @GET("api/ItemTypes")
    Call<List<MeasurementTypes>> getAllMeasurements(@Header("Authorization") String token);

}
