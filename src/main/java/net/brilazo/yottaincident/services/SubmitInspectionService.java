/*
 * Runs inspection submissions as a background Android service. Each start posts its start id to
 * one HandlerThread. That thread takes the application's current inspection, uploads its local
 * media, documents and signature images through the storage service, and writes the returned
 * remote values back into it. It then sends the inspection to the endpoint chosen by the
 * INSPECTION_SUBMISSION extra. saveCurrentFlag records a flag to restore and marks the record as
 * in process; failure paths call saveFailedSubmission to put it back and persist it. Notification
 * 103 shows progress and outcome, and UpdateList events posted on EventBus tell list screens to
 * refresh.
 */
package net.brilazo.yottaincident.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.aws.YottaStorageService;
import net.brilazo.yottaincident.controller.LoginController;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.events.UpdateList;
import net.brilazo.yottaincident.inspection.InspectionUtils;
import net.brilazo.yottaincident.inspection.api.result.InspectionUpdateResult;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.inspection.model.TableViewAnswers;
import net.brilazo.yottaincident.inspection.model.TableViewColoumns;
import net.brilazo.yottaincident.inspection.model.TableViewRows;
import net.brilazo.yottaincident.model.APIError;
import net.brilazo.yottaincident.model.Attachments;
import net.brilazo.yottaincident.model.Audio;
import net.brilazo.yottaincident.model.Document;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.QuestionCategory;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.model.Video;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class SubmitInspectionService extends Service {

    private static final String TAG = SubmitInspectionService.class.getSimpleName();

    /**
     * Bound in onCreate to the background looper, so handleSubmitInspection, including the upload
     * calls whose return values are used directly, runs off the main thread.
     */
    private ServiceHandler mServiceHandler;
    /**
     * Created again for every handled start; each upload method returns the remote value that is
     * stored on the attachment or answer.
     */
    private YottaStorageService uploadService;
    /**
     * Saves and deletes inspection records; also created again for every handled start.
     */
    private InspectionController controller;
    /**
     * The inspection being processed, read from the application and changed in place by the flag
     * handling and the uploads; the network callbacks read and change the same object.
     */
    private Inspection inspection;
    /**
     * Finds the signature column of a table question and the answer for that column in a row.
     */
    private InspectionUtils inspectionUtils;

    /**
     * Set to true just before a request is enqueued; together with submissionInProgress it decides
     * whether onDestroy and onTaskRemoved restore the record.
     */
    private boolean contentSubmitted = false;
    /**
     * True from the moment a request is enqueued until its response or failure has been handled.
     */
    private boolean submissionInProgress = false;
    /**
     * Chooses the notification text, the flag handling and the endpoint; onStartCommand sets it
     * and handleSubmitInspection reads it later.
     */
    private int inspectionSubmissionType = 0;

    /**
     * Flag to write back on failure. -99 means none was recorded, and saveFailedSubmission then
     * leaves inspection.flag as it is.
     */
    private int currentInspectionFlag = -99;
    /**
     * Start id of the request being processed; stopSelf(int) with it stops the service only if no
     * newer start has arrived since.
     */
    private int startId;

    /**
     * Supplies the localized literals for every notification title and text; fetched once in
     * onCreate.
     */
    private UserProfile profile;

    private NotificationManager mNotifyManager;
    /**
     * Stays null until a token has been found and showNotification has run, so onDestroy and
     * onTaskRemoved use it to tell whether any work began; the notification helpers assume it is
     * set.
     */
    private NotificationCompat.Builder mBuilder;


    /**
     * Does no work itself: it stores the type and hands the start id to the handler thread, then
     * returns at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Get submission type from Intent.


        inspectionSubmissionType = intent.getIntExtra("INSPECTION_SUBMISSION", YottaConstants.INSPECTION_SUBMIT);

        // arg1 carries the start id; handleMessage copies it into startId.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        // If we get killed, after returning from here, do not restart
        return START_NOT_STICKY;
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Runs when the service stops before any request was sent (contentSubmitted false) or
        // while a request is still awaiting a response. It restores the saved flag and persists
        // it, so the inspection is not left in its in-process state. Without a token nothing was
        // started (no notification), and nothing is restored.
        if (mBuilder != null && (!contentSubmitted || submissionInProgress)) {
            failedNotification(getString(R.string.unknown_error_retry));
            saveFailedSubmission();
        }
        super.onDestroy();
    }

    /**
     * Runs once per service instance, so every start command shares one background thread and one
     * handler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //Create thread, start and attach it to Handler.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // getLooper waits until the started thread has its looper, so start() must come first.
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        inspectionUtils = new InspectionUtils();

        // The profile is read once here, so notification literals stay fixed for the life of this
        // instance.
        YottaApplication application = (YottaApplication) getApplication();
        profile = application.getProfile();
    }

    /**
     * Handles messages one at a time on the background looper, so requests that arrive together
     * run one after another.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Later stopSelf calls, including those in network callbacks, use this id.
            startId = msg.arg1;
            handleSubmitInspection();
        }
    }

    /**
     * Finds a token: the in-memory one first, then the stored "TOKEN" preference. Without one it
     * shows a toast and stops. With one it shows the progress notification, marks the inspection
     * per type, uploads every category's attachments (saving after each category), and then starts
     * the request for the type. Being offline or any exception ends with the failure notification,
     * a restored record and stopSelf.
     */
    private void handleSubmitInspection() {
        YottaApplication application = (YottaApplication) getApplication();
        String accessToken = application.getAccessToken();
        // Reset for each request so a value left by an earlier request cannot keep onDestroy from
        // restoring this one.
        contentSubmitted = false; //TODO refactor this variable
        // Only an empty in-memory token falls back to the preference.
        if (!TextUtils.isEmpty(accessToken) == false) {
            accessToken = PrefManager.getString(application, "TOKEN", "");
        }

        if (TextUtils.isEmpty(accessToken)) {

            // No notification is built on this path, so a later onDestroy finds mBuilder unset
            // (unless an earlier request set it) and restores nothing.
            Toast.makeText(application, R.string.session_corrupted, Toast.LENGTH_SHORT).show();
            stopSelf(startId);

        } else {
            // Caches the resolved token in the application for later use.
            application.setAccessToken(accessToken);
            //Show Notification
            showNotification();

            uploadService = new YottaStorageService(this);
            controller = new InspectionController(this);

            // The inspection to send comes from the application, not from the intent.
            inspection = application.getCurrentInspection();

            //Check inspection submission type:
            //save current flag and set new flag,
            //save into db,
            //trigger event to update list.
            if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT || inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT_CLOSE) {


                // For submit types the changed flag is persisted by the per-category save inside
                // the upload loop below.
                saveCurrentFlag();
                sendInspectionSubmittedMessage(false);
            }

            if (inspectionSubmissionType == YottaConstants.INSPECTION_UPDATE || inspectionSubmissionType == YottaConstants.INSPECTION_APPROVE) {
                saveCurrentFlag();
                controller.saveInspection(inspection);
                sendInspectionSubmittedMessage(true);
            }

            if (inspectionSubmissionType == YottaConstants.INSPECTION_APPORVE_UPDATE) {
                saveCurrentFlag();
                controller.saveInspection(inspection);
            }

            if (inspectionSubmissionType == YottaConstants.INSPECTION_ASSIGN) {
                saveCurrentFlag();
                controller.saveInspection(inspection);
                sendInspectionSubmittedMessage(false);
            }


            //Upload content if available
            try {
                // Being offline skips all uploads and goes straight to the failure branch at the
                // end.
                if (NetworkConnection.isConnectedToNetwork(this)) {
                    // The category and question lists are used without null checks; a null list
                    // throws and is handled by the catch below.
                    List<QuestionCategory> categories = inspection.accountQuestionCategories; //Get categories
                    for (QuestionCategory category : categories) {
                        List<Question> questions = category.accountQuestions; //get Questions
                        for (Question question : questions) {
                            //Get Attachments and upload local files if available

                            if (question.uploadMedia) {
                                uploadImages(question.attachments.images);
                                uploadVideos(question.attachments.videos);
                                uploadAudios(question.attachments.audios);
                            }
                            if (question.uploadFile) {
                                uploadFiles(question.attachments.documents);
                            }
                            // A signature question keeps its answer in the first possible answer;
                            // an empty list is skipped.
                            if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
                                if (question.accountPossibleAnswers.size() > 0) {
                                    PossibleAnswer answer = question.accountPossibleAnswers.get(0);
                                    if (answer != null) {
                                        uploadSignatureInQuestion(answer);
                                    }
                                }
                            } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId() || question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
                                if (doesTableHaveRows(question)) {
                                    uploadTableMedia(question);
                                }
                            }
                        }
                        // Saving after each category keeps the remote values already received if a
                        // later category throws.
                        controller.saveInspection(inspection); //Save the inspection once the category's attachments are uploaded.
                    }

                    //Submit Inspection to server.
                    if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT || inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT_CLOSE) {
                        Utils.dumpInspection(this, inspection, "Submit.txt");
                        YLog.d("Inspection", new Gson().toJson(inspection));
                        submitInspectionToServer();
                    } else if (inspectionSubmissionType == YottaConstants.INSPECTION_UPDATE) {
                        Utils.dumpInspection(this, inspection, "Update.txt");

                        // Connectivity is checked again because the uploads above can take a long
                        // time.
                        if (NetworkConnection.isConnectedToNetwork(this)) {
                            submissionInProgress = true;
                            contentSubmitted = true;
                            updateInspection();
                        } else {
                            failedNotification(getString(R.string.no_connection));
                            saveFailedSubmission();
                            stopSelf(startId);
                        }

                    } else if (inspectionSubmissionType == YottaConstants.INSPECTION_APPROVE) {
                        Utils.dumpInspection(this, inspection, "Approve.txt");

                        if (NetworkConnection.isConnectedToNetwork(this)) {
                            submissionInProgress = true;
                            contentSubmitted = true;
                            approveInspection(inspection);
                        } else {
                            failedNotification(getString(R.string.no_connection));
                            saveFailedSubmission();
                            stopSelf(startId);
                        }
                    } else if (inspectionSubmissionType == YottaConstants.INSPECTION_APPORVE_UPDATE) {
                        Utils.dumpInspection(this, inspection, "Approve_Update.txt");

                        if (NetworkConnection.isConnectedToNetwork(this)) {
                            submissionInProgress = true;
                            contentSubmitted = true;
                            updateApproveInspection(inspection);
                        } else {
                            failedNotification(getString(R.string.no_connection));
                            saveFailedSubmission();
                            stopSelf(startId);
                        }
                    }
                    else if (inspectionSubmissionType == YottaConstants.INSPECTION_ASSIGN) {
                        Utils.dumpInspection(this, inspection, "AssignIncident.txt");

                        if (NetworkConnection.isConnectedToNetwork(this)) {
                            submissionInProgress = true;
                            contentSubmitted = true;
                            assignInspection(inspection);
                        } else {
                            failedNotification(getString(R.string.no_connection));
                            saveFailedSubmission();
                            stopSelf(startId);
                        }
                    }

                } else {
                    failedNotification(getString(R.string.no_connection));
                    saveFailedSubmission();
                    stopSelf(startId);
                }// end of connection check for  upload files.
            } catch (Exception e) {
                e.printStackTrace();
                failedNotification(getString(R.string.unknown_error_retry));
                saveFailedSubmission();
                stopSelf(startId);
            }

        }


    }

    /**
     * Submit types: flag 5 gives a restore value of 5 and flag -2; any other flag, for example 3,
     * gives a restore value of 0 and flag -1. UPDATE: flag 0 gives a restore value of 0, any other
     * gives 5, and both set flag -2. APPROVE, APPORVE_UPDATE and ASSIGN record 2, leave flag
     * unchanged and set isSubmissionInProcess. Any other type leaves currentInspectionFlag as it
     * was.
     */
    private void saveCurrentFlag() {
        //Check current flag and assign new flag before processing inspection.
        //If flag values gets replaced before new inspection added the logic will have to change
        if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT || inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT_CLOSE) {
            currentInspectionFlag = 0;

            if (inspection.flag == 5) {
                currentInspectionFlag = 5;
                inspection.flag = -2;
            } else {
                inspection.flag = -1;
            }
        } else if (inspectionSubmissionType == YottaConstants.INSPECTION_UPDATE) {
            currentInspectionFlag = 5;
            if (inspection.flag == 0) {
                currentInspectionFlag = 0;
                inspection.flag = -2;
            } else {
                inspection.flag = -2;
            }
        } else if (inspectionSubmissionType == YottaConstants.INSPECTION_APPROVE) {
            currentInspectionFlag = 2;
            inspection.isSubmissionInProcess = true;
        } else if (inspectionSubmissionType == YottaConstants.INSPECTION_APPORVE_UPDATE) {
            currentInspectionFlag = 2;
            inspection.isSubmissionInProcess = true;
        }
        else if (inspectionSubmissionType == YottaConstants.INSPECTION_ASSIGN) {
            currentInspectionFlag = 2;
            inspection.isSubmissionInProcess = true;
        }

    }

    /**
     * True only when the row list is non-null and has at least one row.
     */
    private boolean doesTableHaveRows(Question question) {
        if (question.tableViewRows != null && question.tableViewRows.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the signature column once, then for each row uploads all row attachments. If the
     * row's answer in that column points to an existing local signature file, it decodes the file
     * to a bitmap, uploads it, and stores the returned value as the answer.
     */
    private void uploadTableMedia(Question question) {
        TableViewColoumns columnForQuestiontype = inspectionUtils.getColumnForQuestiontype(question.tableViewColumns, QuestionTypes.SIGNATURE.getQuestionTypeId());
        for (TableViewRows row : question.tableViewRows) {
            //Upload images and videos and audios.
            uploadTableAttachments(row.attachments);
            if (columnForQuestiontype != null) {
                // Matches the row's answer by the signature column's id; rows with no such answer
                // are skipped.
                TableViewAnswers answerForColumnInRow = inspectionUtils.getAnswerForColumnInRow(row.tableViewAnswers, columnForQuestiontype.accountInspectionModelTableViewColumnId);
                if (answerForColumnInRow != null && !TextUtils.isEmpty(answerForColumnInRow.signatureLocalUrl)) {
                    File signatureFile = new File(answerForColumnInRow.signatureLocalUrl);
                    if (NetworkConnection.isConnectedToNetwork(this) && signatureFile.exists()) {
                        // A random UUID followed by the current milliseconds, so two uploads in
                        // the same millisecond still get different names.
                        String remoteFileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                        Bitmap bitmap = BitmapFactory.decodeFile(signatureFile.getAbsolutePath());
                        answerForColumnInRow.answer = uploadService.uploadSignature(bitmap, remoteFileName);
                        // The local path is cleared only when the delete succeeds; if it fails,
                        // the path stays and the file is uploaded again on a later run.
                        boolean del = signatureFile.delete();
                        if (del) {
                            answerForColumnInRow.signatureLocalUrl = null;
                        }
                        YLog.d(TAG, answerForColumnInRow.answer);
                    }
                }
            }
        }
    }

    /**
     * Row attachments are uploaded without checking the question's uploadMedia or uploadFile
     * switches; attachments must be non-null.
     */
    private void uploadTableAttachments(Attachments attachments) {
        uploadImages(attachments.images);
        uploadAudios(attachments.audios);
        uploadVideos(attachments.videos);
        uploadFiles(attachments.documents);
    }

    /**
     * Stamps timeOut just before sending; offline ends with the same restore-and-stop path as the
     * other types.
     */
    private void submitInspectionToServer() {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            contentSubmitted = true;
            inspection.timeOut = Utils.getCurrentTime();
            submissionInProgress = true;
            submitInspection();
        } else {
            failedNotification(getString(R.string.no_connection));
            saveFailedSubmission();
            stopSelf(startId);
        }
    }

    /**
     * Handles a single signature answer the same way uploadTableMedia handles a table row's
     * signature.
     */
    private void uploadSignatureInQuestion(PossibleAnswer answer) {
        if (!TextUtils.isEmpty(answer.signatureLocalUrl)) {
            File signatureFile = new File(answer.signatureLocalUrl);
            if (NetworkConnection.isConnectedToNetwork(this) && signatureFile.exists()) {
                String remoteFileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                Bitmap bitmap = BitmapFactory.decodeFile(signatureFile.getAbsolutePath());
                answer.answer = uploadService.uploadSignature(bitmap, remoteFileName);
                boolean del = signatureFile.delete();
                if (del) {
                    answer.signatureLocalUrl = null;
                }
                YLog.d(TAG, answer.answer);
            }
        }
    }

    /**
     * enqueue returns at once; the handler thread's work ends and the result arrives in
     * callBackForSubmission.
     */
    private void submitInspection() {
        APIUtils.getAPIService().submitIncident(Utils.getTokenString(this), "application/json", inspection).enqueue(callBackForSubmission());
    }


    /**
     * Shared by submit, approve, approver edit and assign. A transport failure shows the generic
     * error and goes through processErroInSubmission.
     */
    private retrofit2.Callback<String> callBackForSubmission() {
        return new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                processSubmissionResponse(response);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                failedNotification(getString(R.string.unknown_error));
                processErroInSubmission();
            }
        };
    }

    /**
     * On success it shows the server's body text, or a default when the body is null. It then
     * deletes the local files and the record, posts UpdateList(false) and stops. A 401 only checks
     * token expiry, then restores and stops. Other errors show the message parsed from the error
     * body, or a generic one, and go through processErroInSubmission.
     */
    private void processSubmissionResponse(Response<String> response) {
        // Cleared first on every outcome, so onDestroy, which runs after stopSelf, does not
        // restore a request that was already handled.
        submissionInProgress = false;
        if (response.isSuccessful()) {
            if (response.body() != null) {
                stopNotification(response.body());
            } else {
                stopNotification(getString(R.string.submission_successful));
            }
            // Local media is removed only after the server has accepted the inspection.
            inspection.deleteFilesForInspections();
            removeSubmittedInspection(inspection);
            sendInspectionSubmittedMessage(false);
            stopSelf(startId);
        } else {

            //Check if it is unauthenticated
            if (response.code() == 401) {
                //notify the user if the token has expired.
                LoginController controller = new LoginController(this);
                // The re-login notification is shown only when the stored login result says the
                // token has expired; in every 401 case the record is restored.
                if (Utils.hasUserTokenExpired(controller.getLoginResult())) {
                    cleanupUser();
                }
                saveFailedSubmission();
                stopSelf(startId);
            } else if (response.errorBody() != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<APIError>() {
                }.getType();
                try {
                    // A parse exception shows the generic message; a null result leaves the
                    // notification as it was before processErroInSubmission runs.
                    APIError error = gson.fromJson(response.errorBody().charStream(), type);
                    if (error != null) {
                        failedNotification(error.message);
                    }
                } catch (Exception e) {
                    failedNotification(getString(R.string.unknown_error));
                }
                processErroInSubmission();
            } else {
                failedNotification(getString(R.string.unknown_error));
                processErroInSubmission();
            }
        }
    }

    /**
     * For 11003 the local record is deleted instead of being restored. Every other type gets its
     * flag back and is saved for a later attempt. The in-progress mark is cleared, so onDestroy
     * neither saves the record back nor replaces the failure message.
     */
    private void processErroInSubmission() {
        submissionInProgress = false;
        if (inspectionSubmissionType == YottaConstants.INSPECTION_APPROVE) {
            controller.deleteInspection(inspection);
        } else {
            saveFailedSubmission();
        }
        // Posted after the record is restored or deleted, so a refreshed list shows its final
        // state.
        sendInspectionSubmittedMessage(false);
        stopSelf(startId);
    }

    /**
     * The update endpoint returns an InspectionUpdateResult. On success the old local record and
     * its files are removed, and the server's copy, if present, is saved as the new record. Errors
     * are handled like a submission, and stopSelf runs at the end of every response.
     */
    private void updateInspection() {
        APIUtils.getAPIService().updateIncident(Utils.getTokenString(this), "application/json", inspection).enqueue(new retrofit2.Callback<InspectionUpdateResult>() {
            @Override
            public void onResponse(Call<InspectionUpdateResult> call, Response<InspectionUpdateResult> response) {
                if (response.isSuccessful() && response.body() != null) {
                    InspectionUpdateResult updateResult = response.body();
                    // Cleared before the record is replaced, so a stop that follows does not
                    // restore the deleted record.
                    submissionInProgress = false;
                    inspection.deleteFilesForInspections();
                    removeSubmittedInspection(inspection);
                    stopNotification(updateResult.message);

                    Inspection result = updateResult.data;
                    if (result != null) {
                        controller.saveInspection(result);
                    }
                    sendInspectionSubmittedMessage(false);
                } else {
                    // On 401 this path neither restores nor clears submissionInProgress, so the
                    // restore happens in onDestroy once stopSelf at the end stops the service.
                    if (response.code() == 401) {
                        //notify the user if the token has expired.
                        LoginController controller = new LoginController(SubmitInspectionService.this);
                        if (Utils.hasUserTokenExpired(controller.getLoginResult())) {
                            cleanupUser();
                        }
                    } else if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<APIError>() {
                        }.getType();
                        try {
                            APIError error = gson.fromJson(response.errorBody().charStream(), type);
                            if (error != null) {
                                failedNotification(error.message);
                            }
                        } catch (Exception e) {
                            failedNotification(getString(R.string.unknown_error));
                        }
                        processErroInSubmission();
                    } else {
                        failedNotification(getString(R.string.unknown_error));
                        processErroInSubmission();
                    }
                }
                // Reached on success and on every error branch of the response.
                stopSelf(startId);
            }

            @Override
            public void onFailure(Call<InspectionUpdateResult> call, Throwable t) {

                failedNotification(getString(R.string.unknown_error));
                processErroInSubmission();
            }
        });
    }

    /**
     * Approve, approver edit and assign each post the inspection to their own endpoint and share
     * callBackForSubmission.
     */
    private void approveInspection(Inspection inspection) {
        APIUtils.getAPIService().approveIncident(Utils.getTokenString(this), "application/json", inspection).enqueue(callBackForSubmission());
    }

    private void updateApproveInspection(Inspection inspection) {
        APIUtils.getAPIService().approverEditIncident(Utils.getTokenString(this), "application/json", inspection).enqueue(callBackForSubmission());
    }
    private void assignInspection(Inspection inspection) {
        APIUtils.getAPIService().assignIncident(Utils.getTokenString(this), "application/json", inspection).enqueue(callBackForSubmission());
    }
    /**
     * Currently only shows the re-login notification.
     */
    private void cleanupUser() {
        showUnAuthorizedNotification();
    }

    /**
     * Uses id 104, apart from the progress notification 103, so both stay visible. Its action
     * broadcasts the USER_LOGOUT intent with request code 1901.
     */
    private void showUnAuthorizedNotification() {
        mBuilder.setProgress(100, 100, false);
        mBuilder.setOngoing(false);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        mBuilder.setSmallIcon(R.drawable.icn_yotta_notification);
        style.bigText(getString(R.string.user_unauthorized_notification));
        mBuilder.setContentText(getString(R.string.user_unauthorized_notification));
        mBuilder.setStyle(style);

        Intent claim = new Intent("net.brilazo.yottaincident.USER_LOGOUT");
        PendingIntent claimIntent = PendingIntent.getBroadcast(this, 1901, claim, 0);
        mBuilder.addAction(0, getString(R.string.action_re_login), claimIntent);
        mNotifyManager.notify(104, mBuilder.build());
    }

    /**
     * Scans the services that ActivityManager reports and compares class names; returns false if
     * the manager is unavailable. On newer Android versions getRunningServices reports only the
     * caller's own services.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(SubmitInspectionService.class.getCanonicalName())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Title and text depend on the type; an unlisted type gets only an icon. From Android O on,
     * the notification makes the service a foreground service, which keeps it running during long
     * uploads; earlier versions just post it under the same id.
     */
    private void showNotification() {
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this, "submit_inspection");
        //Build notification.
        if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT || inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT_CLOSE) {
            mBuilder.setContentTitle(profile.literals.lbl_submit_inspection)
                    .setContentText(profile.literals.lbl_submit_inspection);
        } else if (inspectionSubmissionType == YottaConstants.INSPECTION_UPDATE || inspectionSubmissionType == YottaConstants.INSPECTION_APPORVE_UPDATE) {
            mBuilder.setContentTitle(profile.literals.lbl_update_inspection)
                    .setContentText(profile.literals.lbl_update_inspection);
        } else if (inspectionSubmissionType == YottaConstants.INSPECTION_APPROVE) {
            mBuilder.setContentTitle(profile.literals.lbl_approve_inspection)
                    .setContentText(profile.literals.lbl_approve_inspection);
        } else if (inspectionSubmissionType == YottaConstants.INSPECTION_ASSIGN) {
            mBuilder.setContentTitle(getString(R.string.assign))
                    .setContentText(getString(R.string.assign));
        }
        mBuilder.setSmallIcon(R.drawable.icn_yotta_notification);
        // Zero max with indeterminate true shows an animated bar with no percentage.
        mBuilder.setProgress(0, 0, true);
        mBuilder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(103, mBuilder.build());
        } else {
            mNotifyManager.notify(103, mBuilder.build());
        }
    }

    /**
     * An empty message falls back to the type's completed literal; APPROVE and ASSIGN have no
     * fallback and keep their earlier text. Reusing id 103 replaces the progress notification with
     * a full, dismissable one.
     */
    private void stopNotification(String message) {
        if (TextUtils.isEmpty(message)) {
            //If message is blank, show the default completion text
            if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT || inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT_CLOSE) {
                mBuilder.setContentText(profile.literals.lbl_submit_inspection_completed);
            } else if (inspectionSubmissionType == YottaConstants.INSPECTION_UPDATE || inspectionSubmissionType == YottaConstants.INSPECTION_APPORVE_UPDATE) {
                mBuilder.setContentText(profile.literals.lbl_update_inspection_completed);
            }
        } else {
            mBuilder.setContentText(message);
        }
        mBuilder.setProgress(100, 100, false);
        mBuilder.setOngoing(false);
        mNotifyManager.notify(103, mBuilder.build());
    }


    /**
     * A null list is skipped. Each item with a local path and an existing file is uploaded by
     * path, and its awsPath gets the returned value; localPath is kept. Connectivity is checked
     * per item, so items reached after going offline are left unchanged.
     */
    private void uploadAudios(List<Audio> audios) {
        if (audios != null) {
            for (Audio audio : audios) {
                if (!TextUtils.isEmpty(audio.localPath)) {
                    String remoteFileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                    File localAudioFile = new File(audio.localPath);
                    if (NetworkConnection.isConnectedToNetwork(this) && localAudioFile.exists()) {
                        YLog.d(TAG, " AudioPath " + audio.localPath);
                        audio.awsPath = uploadService.uploadAudioFile(audio.localPath, remoteFileName);
                        YLog.d(TAG, "AWS AudioPath " + audio.awsPath);
                    }
                }
            }
        }
    }

    /**
     * Same rules as uploadAudios, using the video upload call.
     */
    private void uploadVideos(List<Video> videos) {
        if (videos != null) {
            for (Video video : videos) {
                if (!TextUtils.isEmpty(video.localPath)) {
                    String remoteFileName = UUID.randomUUID().toString() + System.currentTimeMillis();

                    File localImageFile = new File(video.localPath);
                    if (NetworkConnection.isConnectedToNetwork(this) && localImageFile.exists()) {
                        YLog.d(TAG, " VideoPath " + video.localPath);

                        video.awsPath = uploadService.uploadVideoFile(video.localPath, remoteFileName);
                        YLog.d(TAG, "AWS VideoPath " + video.awsPath);
                    }
                }
            }
        }
    }

    /**
     * Same rules as uploadAudios; the extension passed along is the text after the last dot.
     */
    private void uploadFiles(List<Document> documents) {
        if (documents != null) {
            for (Document document : documents) {
                if (!TextUtils.isEmpty(document.localPath)) {
                    String remoteFileName = UUID.randomUUID().toString() + System.currentTimeMillis();

                    File localDocumentFile = new File(document.localPath);
                    if (NetworkConnection.isConnectedToNetwork(this) && localDocumentFile.exists()) {
                        // "report.pdf" gives "pdf"; a path with no dot gives lastIndexOf -1, so
                        // substring(0) returns the whole path.
                        String ext = document.localPath.substring(document.localPath.lastIndexOf(".") + 1);
                        document.awsPath = uploadService.uploadFile(document.localPath, remoteFileName, ext);
                    }
                }
            }
        }
    }

    /**
     * @param images list of {@link Image}
     */
    private void uploadImages(List<Image> images) {
        //Upload local images and replace local url with aws url.
        if (images != null) {
            // Unlike audio and video, images are decoded to a bitmap and then uploaded.
            for (Image image : images) {
                if (!TextUtils.isEmpty(image.localPath)) {
                    String remoteFileName = UUID.randomUUID().toString() + System.currentTimeMillis();

                    if (!TextUtils.isEmpty(image.localPath)) {
                        YLog.d("Local path", image.localPath);

                        File localImageFile = new File(image.localPath);

                        if (NetworkConnection.isConnectedToNetwork(this) && localImageFile.exists()) {
                            YLog.d(TAG, " ImagePath " + image.localPath);
                            Bitmap bitmap = BitmapFactory.decodeFile(localImageFile.getAbsolutePath());
                            image.awsPath = uploadService.uploadImageFile(bitmap, remoteFileName);
                            YLog.d(TAG, "AWS ImagePath " + image.awsPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Always uses the failed literal as title and big-text title, whatever the type, and replaces
     * notification 103 with a dismissable one.
     */
    private void failedNotification(String message) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        mBuilder.setContentTitle(profile.literals.lbl_submit_inspection_failed);
        style.setBigContentTitle(profile.literals.lbl_submit_inspection_failed);
        mBuilder.setProgress(100, 100, false);
        mBuilder.setContentText(message);
        style.bigText(message);
        mBuilder.setOngoing(false);
        mBuilder.setStyle(style);
        mNotifyManager.notify(103, mBuilder.build());
    }

    /**
     * Runs when the app's task is removed; it uses the same restore condition as onDestroy with
     * its own message, then stops the current request.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        YLog.d(TAG, "Submit Services is removed");
        if (mBuilder != null && (!contentSubmitted || submissionInProgress)) {
            failedNotification(getString(R.string.unknown_error_removed));
            //Save the current inspection state to upload it later
            saveFailedSubmission();
        }
        stopSelf(startId);
        super.onTaskRemoved(rootIntent);
    }


    /**
     * @param inspection remove the current inspection from the submission db
     */
    private void removeSubmittedInspection(Inspection inspection) {

        //Delete record from DB
        controller.deleteInspection(inspection);
    }

    /**
     * The flag passed to UpdateList is true only for the UPDATE and APPROVE events posted at the
     * start of handleSubmitInspection.
     */
    private void sendInspectionSubmittedMessage(boolean time) {
        //Post event to update the list
        UpdateList updateListEvent = new UpdateList(time);
        EventBus.getDefault().post(updateListEvent);
    }

    /**
     * Writes back the recorded flag only when one exists and always clears the in-process mark.
     * For example, a submission started from flag 5 runs as -2 and is saved back as 5.
     */
    private void saveFailedSubmission() {
        //Update Inspection flag and submission process flag
        if (currentInspectionFlag > -99) {
            inspection.flag = currentInspectionFlag;
        }
        inspection.isSubmissionInProcess = false;
        controller.saveInspection(inspection);
    }
}
