/*
 * Runs the anonymous incident form. It either builds a new editable incident from the model
 * fetched with the stored access code, or loads an existing incident by id or by reference number,
 * then lets the user submit, approve, close, send back or reassign it. Loading starts when init
 * posts message 1 to the background ServiceHandler, which hands control back to the main thread.
 * Uploads and server calls run on that background thread through messages 3 to 5. Successful
 * actions end in deleteSubmittedIncident, either directly or after the reference dialog closes,
 * and that method clears local data and finishes the activity.
 */
package net.brilazo.yottaincident.anonymous.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.activities.SendEmailActivity;
import net.brilazo.yottaincident.anonymous.api.result.AnonymousResult;
import net.brilazo.yottaincident.anonymous.api.result.GetAnonymousModelResult;
import net.brilazo.yottaincident.anonymous.views.IncidentView;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.aws.YottaStorageService;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.events.UpdateList;
import net.brilazo.yottaincident.fragments.BaseFragment;
import net.brilazo.yottaincident.inspection.InspectionUtils;
import net.brilazo.yottaincident.inspection.activities.CommentsActivity;
import net.brilazo.yottaincident.inspection.activities.InspectionDetailsActivity;
import net.brilazo.yottaincident.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.fragments.InspectionNotesFragment;
import net.brilazo.yottaincident.inspection.fragments.SubmitWithAssignFragment;
import net.brilazo.yottaincident.inspection.fragments.SubmitWithGroupsFragment;
import net.brilazo.yottaincident.inspection.fragments.UpdateSiteFragment;
import net.brilazo.yottaincident.inspection.model.IncidentAssigner;
import net.brilazo.yottaincident.inspection.model.IncidentGroup;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionModel;
import net.brilazo.yottaincident.inspection.model.InspectionMultiTextBox;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.inspection.model.QuestionPermissionsModel;
import net.brilazo.yottaincident.inspection.model.TableViewAnswers;
import net.brilazo.yottaincident.inspection.model.TableViewColoumns;
import net.brilazo.yottaincident.inspection.model.TableViewRows;
import net.brilazo.yottaincident.model.AnonymousReference;
import net.brilazo.yottaincident.model.Attachments;
import net.brilazo.yottaincident.model.Audio;
import net.brilazo.yottaincident.model.Document;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.QuestionCategory;
import net.brilazo.yottaincident.model.Site;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.model.Video;
import net.brilazo.yottaincident.model.Zone;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnonymousIncidentFragment extends BaseFragment implements IncidentView.EditInspectionListener,
        InspectionNotesFragment.InspectionActivityChangeListener, UpdateSiteFragment.SiteUpdateListener, View.OnClickListener, SubmitWithAssignFragment.IncidentAssignListener, AnonymousReferenceFragment.SendReferenceListener, SubmitWithGroupsFragment.IncidentGroupSelectedListener {
    private static final String TAG = AnonymousIncidentFragment.class.getSimpleName();
    /**
     * Host context saved in onAttach and used to build the site-change and video-size alert
     * dialogs.
     */
    private Context context;
    private IncidentView inspectionView;
    /**
     * Host activity as edit listener; it stays null when the host does not implement the
     * interface.
     */
    private IncidentView.EditInspectionListener editInspectionListener;
    private ProgressBar progress;
    /**
     * Handler bound to the background HandlerThread; the message codes it accepts are listed in
     * ServiceHandler.
     */
    private ServiceHandler mServiceHandler;
    private InspectionController controller;
    /**
     * Incident being shown, null until the first load finishes. Each completed load replaces it,
     * and the menu, validation and submission paths all read it.
     */
    private Inspection currentInspection;
    private HandlerThread thread;
    /**
     * Main-thread handler that background work uses to reach the UI, for example to close the
     * progress dialog.
     */
    private Handler mainHandler;
    /**
     * Single progress dialog shared by every long operation. Each new operation overwrites it, so
     * closeProgress or pd.cancel closes whichever dialog was shown last.
     */
    private AlertDialog pd = null;
    private InspectionUtils inspectionUtils;
    private Spinner sitesSpinner;
    private UserProfile profile;
    private YottaStorageService uploadService;
    /**
     * Set by submitInspection or updateInspection before any confirmation dialog appears, and read
     * later by proceedForSubmission to choose the path; it stays 0 until the first attempt.
     */
    private int inspectionSubmissionType = 0;
    private LinearLayout mediaLayout;
    /**
     * Turns true only after a load path has filled the form. Menu actions check it and show the
     * loading literal while it is still false.
     */
    private boolean incidentLoadComplete = false;
    private TextView access_code, sites_text;
    private LinearLayout access_container, siteContainer;
    /**
     * Read from preferences in onAttach and may be null. It is both sent to getAnonymousModel and
     * shown on screen.
     */
    private String accessCode;


    /**
     * Posted to the main thread by ServiceHandler message 1. The guard skips the load when the
     * host is gone or finishing, so a late message does nothing.
     */
    private Runnable myRunnable = () -> {
        if (getActivity() != null && !getActivity().isFinishing() && (isAdded() || isVisible()))
            updateUIwithInspection();
    };

    /**
     * Posted onto inspectionView after its content is set, so it runs after the view's already
     * queued work; it then swaps the progress bar for the form. The log line runs even when the
     * guard fails.
     */
    private Runnable viewUpdate = () -> {
        if (getActivity() != null && !getActivity().isFinishing() && (isAdded() || isVisible())) {
            progress.setVisibility(View.GONE);
            inspectionView.setVisibility(View.VISIBLE);
        }
        YLog.d("UI Update", " View draw complete");
    };

    /**
     * Creates the background HandlerThread and both handlers here, before onCreateView, because
     * init sends message 1 through mServiceHandler straight away. Each attach starts a new thread,
     * and onDetach quits it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        if (context instanceof IncidentView.EditInspectionListener) {
            editInspectionListener = (IncidentView.EditInspectionListener) context;
        }

        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mainHandler = new Handler(context.getMainLooper());

        // The access code is read with a null default; a null or empty code later hides the access
        // code row.
        accessCode = PrefManager.getString(requireActivity(), "access_code", null);

        // The profile supplies the rights checks and literal strings used everywhere. It is loaded
        // once here and reloaded only on the load-by-id path.
        profile = new ProfileController(requireActivity()).getProfile();
        uploadService = new YottaStorageService(requireActivity());
        inspectionUtils = new InspectionUtils();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_incident, container, false);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
        init(root);
        return root;
    }

    @Override
    public void onResume() {
        // These lifecycle calls are forwarded to IncidentView only when it exists, because
        // inspectionView is assigned only in init.
        if (inspectionView != null) {
            inspectionView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onLowMemory() {
        if (inspectionView != null) {
            inspectionView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (inspectionView != null) {
            inspectionView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Finds the views, hides the form until a load finishes and wires the submit and media buttons
     * to onClick. The closing message 1 starts the load on the background thread, which reposts it
     * to the main thread as myRunnable.
     */
    private void init(View root) {
        inspectionView = root.findViewById(R.id.inspection);
        inspectionView.setNestedScrollingEnabled(true);
        progress = root.findViewById(R.id.progress);
        controller = new InspectionController(requireActivity());
        inspectionView.setEditInspctionListener(this);
        inspectionView.setVisibility(View.GONE);
        mediaLayout = root.findViewById(R.id.media_layout);

        root.findViewById(R.id.submit_incident).setOnClickListener(this);
        root.findViewById(R.id.incident_media).setOnClickListener(this);

        sitesSpinner = root.findViewById(R.id.incident_site);
        sites_text = root.findViewById(R.id.incident_site_text);
        siteContainer = root.findViewById(R.id.location_container);
        access_code = root.findViewById(R.id.access_code);
        access_container = root.findViewById(R.id.access_code_container);

        // Copies the chosen site's description, siteId and zoneId into the incident. Selections
        // made before an incident exists are ignored, and a null item keeps the previous site.
        sitesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (currentInspection != null) {
                    Site site = (Site) parent.getAdapter().getItem(position);
                    if (site != null) {
                        currentInspection.site = site.description;
                        currentInspection.siteId = site.siteId;
                        currentInspection.zoneId = site.zoneId;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Message 1 is the load request; it must come after mServiceHandler was created in
        // onAttach.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 1;
        mServiceHandler.sendMessage(msg);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.anonymous_menu, menu);
    }

    /**
     * Item visibility depends on the incident's flag, its cc and view-only state, the workflow
     * step and the user's anonymous rights. A null incident and view-only incidents, which the
     * reference load path produces, fall to the last branch. Only editable incidents with a
     * positive inspectionId reach the workflow items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (currentInspection != null && !currentInspection.viewOnly) {
            if (currentInspection.inspectionId > 0) {
                // Approve and update are shown in two cases. The first is a non-cc approver when
                // no assignment is required or the user is an assigner. The second is a non-cc
                // approver once the incident is past the first-level approver and has a next step.
                // Example: an approver, assignment required, not assigned, isAtFirstLevelApprover
                // false, nextStep set: the second branch shows both items.
                if (currentInspection.flag == 2) {
                    if (!currentInspection.ccIncident && (!currentInspection.assignmentProcessRequired || isIncidentAssignedToMe()) && isUserApprover()) {
                        menu.findItem(R.id.action_approve_incident).setVisible(true);
                        menu.findItem(R.id.action_update_inspection).setVisible(true);
                    } else if (!currentInspection.ccIncident && !currentInspection.isAtFirstLevelApprover && currentInspection.nextStep != null && isUserApprover()) {
                        menu.findItem(R.id.action_approve_incident).setVisible(true);
                        menu.findItem(R.id.action_update_inspection).setVisible(true);
                    } else {
                        menu.findItem(R.id.action_approve_incident).setVisible(false);
                        menu.findItem(R.id.action_update_inspection).setVisible(false);
                    }

                    // Close needs the same rights as approve. It also needs a next step that
                    // requires approval rights and is not the final step, so a null nextStep
                    // always hides it.
                    if (!currentInspection.ccIncident && (!currentInspection.assignmentProcessRequired || isIncidentAssignedToMe()) && isUserApprover() && currentInspection.nextStep != null && currentInspection.nextStep.approvalRightRequired && !currentInspection.nextStep.isFinalStep) {
                        menu.findItem(R.id.action_close_incident).setVisible(true);
                    } else if (!currentInspection.ccIncident && !currentInspection.isAtFirstLevelApprover && isUserApprover() && currentInspection.nextStep != null && currentInspection.nextStep.approvalRightRequired && !currentInspection.nextStep.isFinalStep) {
                        menu.findItem(R.id.action_close_incident).setVisible(true);
                    } else {
                        menu.findItem(R.id.action_close_incident).setVisible(false);
                    }

                    // Reassign is offered only while assignment is required and the incident is at
                    // the first-level approver. It is shown to a non-cc dispatcher before any next
                    // step exists, or to a user holding the role when the report uses a role-based
                    // dispatcher.
                    if (currentInspection.assignmentProcessRequired && currentInspection.isAtFirstLevelApprover) {
                        if (!currentInspection.ccIncident && isUserAssigner() && currentInspection.nextStep == null) {
                            menu.findItem(R.id.action_reassign_incident).setVisible(true);
                        } else if (currentInspection.isReportHavingRoleBasedDispatcher && currentInspection.isUserHavingDispatcherRole) {
                            menu.findItem(R.id.action_reassign_incident).setVisible(true);
                        } else {
                            menu.findItem(R.id.action_reassign_incident).setVisible(false);
                        }
                    } else {
                        menu.findItem(R.id.action_reassign_incident).setVisible(false);
                    }

                }
                // Send back is checked for every editable server incident, not only flag 2. It is
                // shown for a non-cc flag 2 incident past the first-level approver that has a next
                // step, or to an admin on a flag 4 incident whose status id is 4.
                if (!currentInspection.ccIncident && currentInspection.flag == 2 && !currentInspection.isAtFirstLevelApprover && currentInspection.nextStep != null) {
                    menu.findItem(R.id.action_sendback_incident).setVisible(true);
                } else if (isUserAdmin() && currentInspection.flag == 4 && currentInspection.inspectionStatusId == 4) {
                    menu.findItem(R.id.action_sendback_incident).setVisible(true);
                } else {
                    menu.findItem(R.id.action_sendback_incident).setVisible(false);
                }
                // Email is only switched on here. When the user lacks email rights, this branch
                // leaves the item as the menu resource declared it.
                if (canUserSendEmails()) {
                    menu.findItem(R.id.action_inspection_email).setVisible(true);
                }

                menu.findItem(R.id.action_inspection_comments).setVisible(true);
                menu.findItem(R.id.action_incident_details).setVisible(true);
            }
        } else {
            // Anonymous view-only incidents still get the comments and details items.
            if (currentInspection != null && currentInspection.isAnonymousIncident) {
                menu.findItem(R.id.action_inspection_comments).setVisible(true);
                menu.findItem(R.id.action_incident_details).setVisible(true);
            } else {
                menu.findItem(R.id.action_inspection_email).setVisible(false);
                menu.findItem(R.id.action_inspection_comments).setVisible(false);
                menu.findItem(R.id.action_incident_details).setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns the superclass result in every case, so items handled here are also passed on to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_approve_incident:
                approveInspection();
                break;
            case R.id.action_incident_details:
                showInspectionDetails();
                break;
            case R.id.action_inspection_comments:
                showInspectionComments();
                break;
            case R.id.action_close_incident:
                closeIncident();
                break;
            case R.id.action_inspection_email:
                sendInspectionViaEmail();
                break;
            case R.id.action_reassign_incident:
                reassignIncident();
                break;
            case R.id.action_sendback_incident:
                showSendBackDialog();
                break;
            case R.id.action_update_inspection:
                inspectionView.clearFocus();
                showUpdateInspectionDialog();
                break;
            case R.id.action_update_site:
                showUpdateSiteDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the reference returned by a successful submission. The dialog's close callback,
     * close(), later clears the local data.
     */
    private void showReferenceDialog(AnonymousReference reference) {
        AnonymousReferenceFragment fragment = AnonymousReferenceFragment.newInstance();
        fragment.setReference(reference, this);
        fragment.show(requireActivity().getSupportFragmentManager(), "SendReferenceFragment");
    }

    /**
     * Only individual assignment is offered here, so with group assignment enabled the call does
     * nothing. The dialog opens with type 2, cannot be dismissed, and reports back through
     * onIncidentAssigned.
     */
    @SuppressWarnings("deprecation")
    private void reassignIncident() {
        if (incidentLoadComplete) {
            inspectionView.clearFocus();

            if (!currentInspection.enableGroupAssignment) {
                SubmitWithAssignFragment dialogFragment = SubmitWithAssignFragment.newInstance(2, true);
                dialogFragment.setIncidentAssignListener(this);
                dialogFragment.setCancelable(false);
                dialogFragment.show(requireActivity().getSupportFragmentManager(), "NoticeDialogFragment");
            }
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }


    /**
     * Opens the notes dialog with change type 4; onActivityChanged passes the entered notes to
     * startSendBackProcess.
     */
    private void showSendBackDialog() {
        if (incidentLoadComplete) {
            InspectionNotesFragment dialogFragment = InspectionNotesFragment.newInstance(4, currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
            dialogFragment.setInspectionChangeListener(this);
            dialogFragment.show(requireActivity().getSupportFragmentManager(), "ReturnDialogFragment");
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * True when any assigner's userId equals the profile's. It scans the whole list without
     * stopping, so duplicates do not change the result, and a null incident or list gives false.
     */
    private boolean isIncidentAssignedToMe() {
        boolean hasAccess = false;
        if (currentInspection != null && currentInspection.inspectionAssigners != null) {
            for (IncidentAssigner assigner : currentInspection.inspectionAssigners) {
                if (assigner.userId == profile.userId) {
                    hasAccess = true;
                }
            }
        }
        return hasAccess;
    }

    /**
     * Opens only once loading is done; no extras are passed to the activity.
     */
    private void showInspectionComments() {
        if (incidentLoadComplete) {
            Intent intent = new Intent(requireActivity(), CommentsActivity.class);
            startActivity(intent);
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Last step of a new submission, reached from the direct confirm dialog or from either
     * assignment listener. It stamps the device source and details, publishes the incident to
     * YottaApplication, shows the upload dialog and queues message 3, where uploads and the submit
     * call run. While offline nothing is sent and no dialog appears.
     */
    private void submitAnonymousIncident() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            currentInspection.fromDevice = "ANDROID";
            currentInspection.anonymousUserDetails = Utils.getDeviceDetails();
            getYottaApplication().setCurrentInspection(currentInspection);
            pd = getProgressDialog(requireActivity(), getString(R.string.upload_inprogress));
            pd.show();
            Message msg = mServiceHandler.obtainMessage();
            msg.what = 3;
            msg.obj = currentInspection;
            mServiceHandler.sendMessage(msg);
        } else {
            shortToast(R.string.no_connection);
        }
    }

    /**
     * When a resource question already has a resource chosen, the user is asked first, because
     * onSiteChanged clears that choice. Otherwise the site picker opens straight away.
     */
    private void showUpdateSiteDialog() {
        if (incidentLoadComplete) {
            Question resourceQuestion = getResourceQuestion();
            if (resourceQuestion == null) {
                updateSiteForInspection();
            } else {
                if (resourceQuestion.resourceDetails != null && resourceQuestion.resourceDetails.resourceInformationId != null)
                    showResourceChangeDialog(resourceQuestion.description);
                else
                    updateSiteForInspection();
            }
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * The warning is built in English with Locale.ENGLISH around the resource question's
     * description. Yes opens the site picker; No leaves the site as it is.
     */
    private void showResourceChangeDialog(String description) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setTitle(R.string.update_site);
        build.setMessage(String.format(Locale.ENGLISH, "%s question has resource information based on current site. Updating the site would remove this selection. Do you wish to continue?", description));
        build.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                updateSiteForInspection();
            }
        })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        build.create().show();
    }

    /**
     * Clears focus from the form, then opens UpdateSiteFragment, which reports the new site
     * through onSiteChanged.
     */
    private void updateSiteForInspection() {
        inspectionView.clearFocus();
        UpdateSiteFragment dialogFragment = UpdateSiteFragment.newInstance();
        dialogFragment.setSiteChangedListener(this);
        dialogFragment.show(requireActivity().getSupportFragmentManager(), "ApproveDialogFragment");
    }

    /**
     * Load state and network are checked separately so the toast names the reason. When both fail,
     * the network message wins, because the second condition is tested first.
     */
    private void sendInspectionViaEmail() {
        if (incidentLoadComplete && NetworkConnection.isConnectedToNetwork(requireActivity())) {
            Intent intent = new Intent(requireActivity(), SendEmailActivity.class);
            intent.putExtra("SEND_EMAIL", 1);
            startActivity(intent);
        } else if (!NetworkConnection.isConnectedToNetwork(requireActivity())) {
            shortToast(R.string.no_connection);
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    private void showInspectionDetails() {
        if (incidentLoadComplete) {
            Intent intent = new Intent(requireActivity(), InspectionDetailsActivity.class);
            startActivity(intent);
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Opens the notes dialog with change type 1, with the notes field shown according to
     * showApproverComments. The entered text returns through onActivityChanged to
     * approveInspectionToServer.
     */
    private void approveInspection() {
        if (incidentLoadComplete) {
            inspectionView.clearFocus();
            InspectionNotesFragment dialogFragment = InspectionNotesFragment.newInstance(1, currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
            dialogFragment.setInspectionChangeListener(this);
            dialogFragment.setNotesVisibility(currentInspection.showApproverComments);
            dialogFragment.show(requireActivity().getSupportFragmentManager(), "ApproveDialogFragment");
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }

    }

    /**
     * Returns the first RESOURCE question in category and question order, or null. Later resource
     * questions are not seen by the site change logic.
     */
    private Question getResourceQuestion() {
        for (QuestionCategory category : currentInspection.accountQuestionCategories) {
            for (Question question : category.accountQuestions) {
                if (question.questionTypeId == QuestionTypes.RESOURCE.getQuestionTypeId()) {
                    return question;
                }
            }
        }
        return null;
    }

    /**
     * Shared entry for submit, approve and close. It reads the incident from YottaApplication
     * rather than the field, records the submission type and needs a model id. Every mandatory
     * question must be answered and every answer must be valid, and a mandatory failure is
     * reported first. A passing incident goes to proceedForSubmission, with a size warning first
     * when any local video is at least one megabyte.
     */
    private void submitInspection(int submissionType) {
        Inspection inspection = getYottaApplication().getCurrentInspection();
        inspectionSubmissionType = submissionType;
        if (inspection.accountInspectionModelId != null) {
            inspectionView.clearFocus();
            boolean allMandatoryAnswered = checkIfAllRequiredQuestionsAnswered(inspection.accountQuestionCategories);
            boolean allAnswersValid = checkIfAllAnsweresAreValid(inspection.accountQuestionCategories);
            YLog.d("Checking Conditions", String.format(Locale.ENGLISH, "Mandatory:%s Valid:%s", allMandatoryAnswered, allAnswersValid));
            if (allMandatoryAnswered && allAnswersValid) {
                double videoFilesSize = getVideoFilesSize(inspection);
                if (videoFilesSize > 0) {
                    showVideoFilesAlert(videoFilesSize);
                } else {
                    proceedForSubmission();
                }
            } else {
                if (!allMandatoryAnswered) {
                    longToast(R.string.mandatory_string);
                } else {
                    longToast(R.string.valid_answers_string);
                }
            }
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Update path from the menu. Unlike submitInspection, it runs no mandatory or validity checks;
     * it only shows the video size warning before proceedForSubmission.
     */
    private void updateInspection() {
        int submissionType = YottaConstants.INSPECTION_UPDATE;
        Inspection inspection = getYottaApplication().getCurrentInspection();
        inspectionSubmissionType = submissionType;
        getYottaApplication().setCurrentInspection(inspection);
        double videoFilesSize = getVideoFilesSize(inspection);
        if (videoFilesSize > 0) {
            showVideoFilesAlert(videoFilesSize);
        } else {
            proceedForSubmission();
        }
    }

    /**
     * The message is part1, then the size with no decimals, then part2; a size of 3.0 shows as
     * "3". Yes continues to proceedForSubmission, and No drops the submission.
     */
    private void showVideoFilesAlert(double videoFilesLength) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        build.setTitle(getString(R.string.upload_alert));
        build.setMessage(String.format(Locale.ENGLISH, "%s %.0f %s", getString(R.string.submission_part1), videoFilesLength, getString(R.string.submission_part2)));
        build.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                proceedForSubmission();
            }
        })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        build.create().show();

    }

    /**
     * Adds up the whole-megabyte sizes of every video that has a local path, both on questions and
     * on the incident itself. Each question's attachments object is read without a null check, so
     * the model has to carry one for every question.
     */
    private double getVideoFilesSize(Inspection inspection) {
        double videoSize = 0;
        for (QuestionCategory category : inspection.accountQuestionCategories) {
            for (Question question : category.accountQuestions) {
                List<Video> videos = question.attachments.videos;
                if (videos != null && videos.size() > 0) {
                    for (Video video : videos) {
                        if (video.localPath != null) {
                            File file = new File(video.localPath);
                            videoSize += getFileSizeinMB(file);
                        }
                    }
                }
            }
        }

        if (inspection.inspectionAttachments != null && inspection.inspectionAttachments.videos != null) {
            for (Video video : inspection.inspectionAttachments.videos) {
                if (video.localPath != null) {
                    File file = new File(video.localPath);
                    videoSize += getFileSizeinMB(file);
                }
            }
        }

        return videoSize;
    }

    /**
     * file.length() and 1024 * 1024 are both integers, so the division truncates before the result
     * becomes a double. A 1,572,864-byte file gives 1.0, a 900 KB file gives 0.0, and a missing
     * file has length 0.
     */
    private double getFileSizeinMB(File file) {
        return file.length() / (1024 * 1024);
    }

    /**
     * Chooses the next step from inspectionSubmissionType. Submit opens the assignment dialog when
     * assignment is required at level 1, otherwise the plain confirm dialog. Approve, which also
     * covers close, queues message 4 with no dialog here, since approveInspection shows its own.
     * Update queues message 5 only for flag 2 incidents while online, after showing the upload
     * dialog. Any other combination of type and flag does nothing.
     */
    private void proceedForSubmission() {
        if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT) {
            if (currentInspection.assignmentProcessRequired && currentInspection.assignmentLevelId == 1) {
                showSubmitWithAssignmentDialog();
            } else {
                showDirectSubmitDialog();
            }
        } else if (inspectionSubmissionType == YottaConstants.INSPECTION_APPROVE) {
            Message msg = mServiceHandler.obtainMessage();
            msg.what = 4;
            msg.obj = currentInspection;
            mServiceHandler.sendMessage(msg);
        } else {
            if (currentInspection.flag == 2) {
                if (inspectionSubmissionType == YottaConstants.INSPECTION_UPDATE) {
                    if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                        getYottaApplication().setCurrentInspection(currentInspection);
                        pd = getProgressDialog(requireActivity(), getString(R.string.upload_inprogress));
                        pd.show();
                        Message msg = mServiceHandler.obtainMessage();
                        msg.what = 5;
                        msg.obj = currentInspection;
                        mServiceHandler.sendMessage(msg);
                    } else {
                        shortToast(R.string.no_connection);
                    }
                }
            }
        }
    }

    /**
     * Group assignment uses SubmitWithGroupsFragment, which answers in onIncidentGroupsAssigned;
     * otherwise SubmitWithAssignFragment answers in onIncidentAssigned. Both open with type 3 and
     * cannot be dismissed.
     */
    @SuppressWarnings("deprecation")
    private void showSubmitWithAssignmentDialog() {
        inspectionView.clearFocus();

        if (currentInspection.enableGroupAssignment) {
            SubmitWithGroupsFragment dialogFragment = SubmitWithGroupsFragment.newInstance(3, false);
            dialogFragment.setIncidentAssignListener(this);
            dialogFragment.setCancelable(false);
            dialogFragment.show(requireActivity().getSupportFragmentManager(), "NoticeDialogFragment");

        } else {
            SubmitWithAssignFragment dialogFragment = SubmitWithAssignFragment.newInstance(3, false);
            dialogFragment.setIncidentAssignListener(this);
            dialogFragment.setCancelable(false);
            dialogFragment.show(requireActivity().getSupportFragmentManager(), "NoticeDialogFragment");

        }
    }

    /**
     * Editing is passed to the host activity only for top-level incidents; a non-zero
     * parentInspectionId shows the restriction literal instead. The host must implement the
     * listener, because editInspectionListener is otherwise null.
     */
    @Override
    public void onEditInspection() {
        if (currentInspection.parentInspectionId == 0) {
            editInspectionListener.onEditInspection();
        } else {
            Toast.makeText(requireActivity(), profile.literals.lbl_edit_metadata_restricted, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * New-incident path: fetches the anonymous model for accessCode. The body is used only while
     * the fragment is added and visible. Otherwise, as with any failed call, the progress bar is
     * hidden, a retry toast appears and the form stays hidden.
     */
    private void loadCurrentInspectionData() {
        APIUtils.getAPIService().getAnonymousModel(accessCode).enqueue(new Callback<GetAnonymousModelResult>() {
            @Override
            public void onResponse(@NonNull Call<GetAnonymousModelResult> call, @NonNull Response<GetAnonymousModelResult> response) {
                progress.setVisibility(View.GONE);
                if (response.isSuccessful()) {

                    if (response.body() != null && isAdded() && isVisible()) {
                        showInspectionWithModel(response);
                    } else {
                        shortToast(R.string.unknown_error_retry);
                    }
                } else {
                    shortToast(R.string.unknown_error_retry);
                }
            }

            @Override
            public void onFailure(@NonNull Call<GetAnonymousModelResult> call, @NonNull Throwable t) {
                progress.setVisibility(View.GONE);
                shortToast(R.string.unknown_error_retry);
            }
        });
    }

    /**
     * Builds a fresh editable incident from the model and the access code. Generic forms hide the
     * site row. Other forms load the returned sites into the spinner and hide the plain site text.
     */
    private void showInspectionWithModel(Response<GetAnonymousModelResult> response) {

        GetAnonymousModelResult anonymousModel = response.body();

        if (anonymousModel != null) {
            InspectionModel model = anonymousModel.model;

            if (model.isGenericForm) {
                siteContainer.setVisibility(View.GONE);
            } else {
                List<Site> sites = anonymousModel.sites;
                ArrayAdapter<Site> adapter = new ArrayAdapter<>(requireActivity(),
                        R.layout.list_adapter_item);
                adapter.addAll(sites);
                sitesSpinner.setAdapter(adapter);
                sites_text.setVisibility(View.GONE);
            }

            Inspection mInspection = Inspection.getNewAnonymousIncident(model, accessCode);
            // Passes the model's accountId to the upload service before any upload can start for
            // this incident.
            uploadService.setEssentials(model.accountId);


            if (mInspection != null) {
                // Category scores are turned on only for models whose weightageTypeId is positive.
                if (mInspection.weightageTypeId > 0) {
                    inspectionView.setShowCategoryScores(true);
                }
                // fillAnswerEssentials runs before the incident is shown, so the visibility and
                // answered flags are ready when the view draws.
                fillAnswerEssentials(mInspection);
                inspectionView.setInspectionEnabled(true);
                currentInspection = mInspection;
                mediaLayout.setVisibility(View.VISIBLE);
                ((YottaApplication) requireActivity().getApplication()).setCurrentInspection(currentInspection);
                inspectionView.setInspectionContent(currentInspection, null);
                inspectionView.post(viewUpdate);

                // The access code row appears only for a non-empty code.
                if (TextUtils.isEmpty(accessCode)) {
                    access_container.setVisibility(View.GONE);
                } else {
                    access_container.setVisibility(View.VISIBLE);
                    access_code.setText(accessCode);
                }

                if (inspectionView != null) {
                    inspectionView.onResume();
                }
                // Set last, so menu actions stay blocked until the form is fully filled.
                incidentLoadComplete = true;
            }

        }

    }

    /**
     * Receives notes from InspectionNotesFragment. Each change type matches the one its dialog was
     * created with: 1 approve, 4 send back, 5 close. Other values are ignored.
     */
    @Override
    public void onActivityChanged(int changeType, String value) {
        if (changeType == 1) {
            approveInspectionToServer(value);
        } else if (changeType == 4) {
            startSendBackProcess(value);
        } else if (changeType == 5) {
            closeIncident(value);
        }
    }

    /**
     * Closing reuses the approve route. It sets closeIncident and submits as INSPECTION_APPROVE,
     * so the same validation runs and the approve endpoint receives the flag.
     */
    private void closeIncident(String value) {
        currentInspection.notes = value;
        currentInspection.closeIncident = true;
        submitInspection(YottaConstants.INSPECTION_APPROVE);
    }

    /**
     * Sends the incident with the entered notes to the send-back endpoint, using the auth token.
     * Success clears local data. A 401 shows the re-login dialog only if the token has really
     * expired, and otherwise shows nothing. Other errors show a failure toast.
     */
    private void startSendBackProcess(String value) {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            pd = getProgressDialog(requireActivity(), getString(R.string.sending_back));
            pd.show();
            currentInspection.notes = value;
            APIUtils.getAPIService().sendBackAnonymousIncident(Utils.getTokenString(requireActivity()),
                    "application/json", currentInspection).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    closeProgress();
                    if (response.isSuccessful()) {
                        shortToast(profile.literals.lbl_sendback_inspection_success);
                        deleteSubmittedIncident();

                    } else if (response.code() == 401) {
                        if (((BaseActivity) requireActivity()).hasTokenExpired()) {
                            ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                        }
                    } else {
                        shortToast(R.string.activity_failure);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    closeProgress();
                    shortToast(R.string.activity_failure);

                }
            });
        } else {
            Toast.makeText(requireActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels the most recently assigned progress dialog, if one was ever created.
     */
    private void closeProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }

    /**
     * The notes are stored and the incident republished before validation; the upload and server
     * call follow through message 4.
     */
    private void approveInspectionToServer(String value) {
        currentInspection.notes = value;
        getYottaApplication().setCurrentInspection(currentInspection);
        submitInspection(YottaConstants.INSPECTION_APPROVE);
    }

    /**
     * Unlike the other menu actions, this checks for a model id instead of incidentLoadComplete.
     * The notes dialog uses change type 5, which is routed to closeIncident(String).
     */
    private void closeIncident() {
        if (currentInspection.accountInspectionModelId != null) {
            inspectionView.clearFocus();

            InspectionNotesFragment dialogFragment = InspectionNotesFragment.newInstance(5, currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
            dialogFragment.setInspectionChangeListener(this);
            dialogFragment.setNotesVisibility(currentInspection.showApproverComments);
            dialogFragment.show(requireActivity().getSupportFragmentManager(), "ApproveDialogFragment");
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }

    }

    /**
     * Only visible, mandatory questions count. Multi-text questions need every box answered,
     * resource questions need a resource attached, and other types use isAnswered. Once
     * checkPassed turns false, every later inner loop stops at its condition, so false is kept.
     * Example: a hidden required question with no answer passes.
     */
    private boolean checkIfAllRequiredQuestionsAnswered(List<QuestionCategory> categories) {
        boolean checkPassed = true;
        for (QuestionCategory category : categories) {
            List<Question> questions;
            questions = category.accountQuestions;
            for (int i = 0; i < questions.size() && checkPassed; i++) {
                Question question = questions.get(i);
                boolean isMandatory = isQuestionMandatory(question);
                if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId() && question.isQuestionVisible && isMandatory) {
                    checkPassed = checkAllEntriesAnswered(question);
                } else if (question.questionTypeId == QuestionTypes.RESOURCE.getQuestionTypeId() && question.isQuestionVisible && isMandatory) {
                    checkPassed = checkIfResourceAttached(question, currentInspection.flag == 2);
                } else if (isMandatory && question.isQuestionVisible && !question.isAnswered) {
                    checkPassed = false;
                }
            }
        }
        return checkPassed;
    }

    /**
     * Mandatory means required and also editable at the current workflow step, so a required
     * question the user cannot edit never blocks submission.
     */
    private boolean isQuestionMandatory(Question question) {
        return question.isRequired && isQuestionEditable(question);
    }

    /**
     * Chooses the step to check: the submitter's step for flags 0, 1 and 5, the next step for flag
     * 2 when one exists, and 0 otherwise. Example: flag 2 with next step id 7 checks the
     * permissions for step 7. A missing permission model means the question is not editable.
     */
    private boolean isQuestionEditable(Question question) {
        int modelStepId;
        if (currentInspection.flag == 0 || currentInspection.flag == 5 || currentInspection.flag == 1) {
            modelStepId = currentInspection.getModelStepIdForSubmitter();
        } else if (currentInspection.flag == 2 && currentInspection.nextStep != null) {
            modelStepId = currentInspection.nextStep.modelWorkFlowStepId;
        } else {
            modelStepId = 0;
        }
        QuestionPermissionsModel permissionModel = question.getPermissionModel(modelStepId);
        return permissionModel != null && permissionModel.questionEdit;
    }

    private QuestionPermissionsModel getPermissionModel(Question question) {
        QuestionPermissionsModel questionPermissionsModel = null;
        for (QuestionPermissionsModel model : question.questionPermissions) {
            if (currentInspection.flag == 0) {
                if (model.accountQuestionWorkFlowPermissionId == 1) {
                    questionPermissionsModel = model;
                }
            } else if (currentInspection.flag == 2 && currentInspection.nextStep != null) {
                if (model.modelWorkFlowStepId == currentInspection.nextStep.modelWorkFlowStepId) {
                    questionPermissionsModel = model;
                }
            }
        }

        return questionPermissionsModel;
    }


    /**
     * Checks every question, whether visible or not. Multi-text boxes are judged one by one. Time
     * questions with a range need the first possible answer to have both answer and
     * temperatureAnswer set, while those without a range or answers are skipped. All other types
     * rely on isAnswerValid. As above, a false result stops every later question loop.
     */
    private boolean checkIfAllAnsweresAreValid(ArrayList<QuestionCategory> categories) {
        boolean checkPassed = true;

        for (QuestionCategory category : categories) {
            List<Question> questions;
            questions = category.accountQuestions;
            for (int i = 0; i < questions.size() && checkPassed; i++) {
                Question question = questions.get(i);
                if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
                    checkPassed = checkAllEntriesRight(question);
                } else if (question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()) {
                    if (!question.enableTimeRange || question.accountPossibleAnswers == null || question.accountPossibleAnswers.size() <= 0)
                        continue;

                    PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
                    if (possibleAnswer.answer == null || possibleAnswer.temperatureAnswer == null) {
                        checkPassed = false;
                    }
                } else {
                    if (!question.isAnswerValid) {
                        checkPassed = false;
                    }
                }
            }
        }
        return checkPassed;
    }

    /**
     * Only boxes with a validation rule and a non-empty value are judged, so empty boxes pass.
     * Example: boxes (rule 3, empty, invalid) and (rule 0, "x", invalid) give true.
     */
    private boolean checkAllEntriesRight(Question question) {
        boolean isAllEntriesRight = true;
        for (InspectionMultiTextBox answer : question.multiTextBoxes) {
            if (answer.dataValidationId > 0 && !TextUtils.isEmpty(answer.value)) {
                if (!answer.isAnswerValid) {
                    isAllEntriesRight = false;
                    YLog.d(TAG, "Multi Answer wrong");
                }
            }
        }

        return isAllEntriesRight;
    }

    /**
     * Stops at the first unanswered box; a question with no boxes counts as answered.
     */
    private boolean checkAllEntriesAnswered(Question question) {
        boolean isAllAnswered = true;
        for (InspectionMultiTextBox answer : question.multiTextBoxes) {
            if (!answer.isAnswered) {
                isAllAnswered = false;
                break;
            }
        }
        return isAllAnswered;
    }

    /**
     * A resource counts as attached when resourceDetails exists and at least one of resourceId,
     * firstName or lastName is non-empty.
     */
    private boolean checkIfResourceAttached(Question question, boolean isNextStepAvailable) {
        boolean wasAttached = true;

        if (isNextStepAvailable) {
            if (question.resourceDetails == null || (TextUtils.isEmpty(question.resourceDetails.resourceId) && TextUtils.isEmpty(question.resourceDetails.firstName) && TextUtils.isEmpty(question.resourceDetails.lastName))) {
                wasAttached = false;
            }
        } else {
            if (question.resourceDetails == null || (TextUtils.isEmpty(question.resourceDetails.resourceId) && TextUtils.isEmpty(question.resourceDetails.firstName) && TextUtils.isEmpty(question.resourceDetails.lastName))) {
                wasAttached = false;
            }
        }
        return wasAttached;
    }

    /**
     * Runs on the background thread for message 2: deletes the incident's local files, then its
     * stored record.
     */
    private void removeInspection() {
        currentInspection.deleteFilesForInspections();
        controller.deleteInspection(currentInspection);
        YLog.d(TAG, "Inspection Deleted");
    }

    /**
     * Shown by keyEvent for an unsent incident. Yes clears local data and, through message 2,
     * finishes the activity.
     */
    private void showDeleteDraftDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(requireActivity());
        build.setTitle(getString(R.string.delete));
        build.setMessage(getString(R.string.delete_local_data));
        build.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                deleteSubmittedIncident();

            }
        })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        build.create().show();
    }

    /**
     * Yes runs updateInspection; No leaves the incident untouched.
     */
    private void showUpdateInspectionDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(requireActivity());
        build.setTitle(getString(R.string.update));
        build.setMessage(getString(R.string.update_local_data));
        build.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                updateInspection();

            }
        })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        build.create().show();
    }


    /**
     * Applies the picked site and zone, so zone must not be null. The resource question's chosen
     * resource is then cleared, because it was tied to the old site, and the incident is saved
     * locally. The clear and save happen only when a resource question with details exists.
     */
    @Override
    public void onSiteChanged(Site site, Zone zone) {
        currentInspection.siteId = site.siteId;
        currentInspection.site = site.description;
        currentInspection.zoneId = site.zoneId;
        currentInspection.zone = zone.description;
        Question resourceQuestion = getResourceQuestion();

        if (resourceQuestion != null && resourceQuestion.resourceDetails != null) {
            resourceQuestion.resourceDetails.resourceInformationId = null;
            resourceQuestion.resourceDetails.resourceId = null;
            controller.saveInspection(currentInspection);
        }


    }

    /**
     * Submit runs the full submission checks. The media button opens InspectionMediaActivity in
     * anonymous, editable mode with media mode 0.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit_incident) {
            submitInspection(YottaConstants.INSPECTION_SUBMIT);
        } else if (v.getId() == R.id.incident_media) {
            Intent intent = new Intent(requireActivity(), InspectionMediaActivity.class);
            intent.putExtra("INSPECTION_MEDIA_MODE", 0);
            intent.putExtra("INSPECTION_MEDIA_FLOW", InspectionMediaActivity.ANONYMOUS_MEDIA_MODE);
            intent.putExtra("IS_EDIT_MODE", true);
            startActivity(intent);
        }
    }

    /**
     * Sets visibility and isAnswered from data the incident already holds. Questions that are not
     * follow-ups are made visible, while follow-ups keep their given visibility until a selected
     * option reveals them. isAnswered is only ever set to true here, never cleared.
     */
    private void fillAnswerEssentials(Inspection inspection) {
        for (QuestionCategory category : inspection.accountQuestionCategories) {
            for (Question question : category.accountQuestions) {
                if (!question.isFollowUpQuestion && !question.isQuestionVisible)
                    question.isQuestionVisible = true;
                // Text, multi-line and severity questions count as answered when their answer is
                // non-empty.
                if (question.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId()
                        || question.questionTypeId == QuestionTypes.SEVERITY.getQuestionTypeId()) {
                    if (!TextUtils.isEmpty(question.answer)) {
                        question.isAnswered = true;
                    }
                } else if (question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId()
                        || question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
                    // Only the first option whose value is true counts. It marks the question
                    // answered and, if it has follow-ups, lets the incident update them. Example:
                    // options (false, true, true) mark the question answered and process only the
                    // second option's follow-ups.
                    List<PossibleAnswer> possibleAnswers = question.accountPossibleAnswers;

                    if (possibleAnswers != null && possibleAnswers.size() > 0) {
                        boolean isFound = false;
                        for (int i = 0; i < possibleAnswers.size() && !isFound; i++) {
                            PossibleAnswer possibleAnswer = possibleAnswers.get(i);
                            if (possibleAnswer.value) {
                                question.isAnswered = true;
                                if (possibleAnswer.followUpQuestions != null)
                                    inspection.checkAndUpdateFollowups(possibleAnswer);
                                isFound = true;
                            }
                        }

                    }
                } else if (question.questionTypeId == QuestionTypes.SCALE.getQuestionTypeId() || question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId() || question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()
                        || question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId() || question.questionTypeId == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId()) {
                    // For these types, any stored possible answer counts as an answer.
                    List<PossibleAnswer> possibleAnswers = question.accountPossibleAnswers;

                    if (possibleAnswers != null && possibleAnswers.size() > 0) {
                        question.isAnswered = true;
                    }
                } else if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
                    // Each box overwrites the flag, so the last box decides
                    boolean isAllAnswered = true;
                    for (InspectionMultiTextBox answer : question.multiTextBoxes) {
                        isAllAnswered = answer.value != null && answer.value.length() > 0;
                    }
                    // With an empty box list the loop never runs, so isAllAnswered stays true and
                    // the question counts as answered.
                    if (isAllAnswered) {
                        question.isAnswered = true;
                    }
                } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId() || question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {

                    // Table and static questions count as answered when they hold at least one
                    // row.
                    if (question.tableViewRows != null && question.tableViewRows.size() > 0) {
                        question.isAnswered = true;
                    }
                } else if (question.questionTypeId == QuestionTypes.RESOURCE.getQuestionTypeId()) {
                    // Any non-null resourceDetails counts here, even one with empty fields, which
                    // is looser than checkIfResourceAttached.
                    if (question.resourceDetails != null) {
                        question.isAnswered = true;
                    }
                }

            }
        }
    }


    /**
     * The approval right is anonymousRights.pending equal to 1; a missing profile or missing
     * rights give false.
     */
    private boolean isUserApprover() {
        boolean hasAccess = false;

        if (profile != null && profile.anonymousRights != null) {
            if (profile.anonymousRights.pending == 1) {
                hasAccess = true;
            }
        }
        return hasAccess;
    }

    /**
     * The admin right means anonymousRights.admin equals 1.
     */
    private boolean isUserAdmin() {
        return profile.anonymousRights != null && profile.anonymousRights.admin == 1;
    }

    /**
     * The assigner right means anonymousRights.dispatcher equals 1; a missing profile or missing
     * rights give false.
     */
    private boolean isUserAssigner() {
        boolean hasAccess = false;

        if (profile != null && profile.anonymousRights != null) {
            if (profile.anonymousRights.dispatcher == 1) {
                hasAccess = true;
            }
        }
        return hasAccess;
    }

    /**
     * Either user-level or group-level email permission set to 1 is enough.
     */
    private boolean canUserSendEmails() {
        return profile != null && (profile.allowUserEmails == 1 || profile.allowGroupEmails == 1);
    }

    /**
     * Type 2 reassigns a server incident: the chosen assigners and notes replace the incident's
     * own and are sent with the token, and success clears local data. Type 3 stores the assigners
     * on a new incident and continues with submitAnonymousIncident; its notes are not used. Other
     * types are ignored.
     */
    @Override
    public void onIncidentAssigned(List<IncidentAssigner> assigners, int assignType, String notes) {
        if (assignType == 2) {
            if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                pd = getProgressDialog(requireActivity(), getString(R.string.loading));
                pd.show();
                currentInspection.inspectionAssigners = new ArrayList<>(assigners);
                currentInspection.notes = notes;
                APIUtils.getAPIService().reassignAnonymousIncident(Utils.getTokenString(requireActivity()), "application/json", currentInspection).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                        closeProgress();
                        if (response.isSuccessful()) {
                            shortToast(profile.literals.lbl_inspection_assigned_success);
                            deleteSubmittedIncident();

                        } else {
                            Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                        closeProgress();
                        Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
                    }

                });
            } else {
                Toast.makeText(requireActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        } else if (assignType == 3) {
            currentInspection.inspectionAssigners = new ArrayList<>(assigners);
            submitAnonymousIncident();
        }
    }

    /**
     * Callback from AnonymousReferenceFragment: closing the reference dialog clears the submitted
     * incident locally and finishes the activity.
     */
    @Override
    public void close() {
        deleteSubmittedIncident();
    }

    /**
     * Chooses the load path from the incident in YottaApplication. None builds a new incident from
     * the anonymous model. A positive inspectionId loads the incident by id after refreshing the
     * profile. Anything else loads it by reference number.
     */
    private void updateUIwithInspection() {
        Inspection tempInspection = getYottaApplication().getCurrentInspection();

        this.currentInspection = tempInspection;
        if (currentInspection != null) {
            if (currentInspection.inspectionId > 0) {
                profile = new ProfileController(requireActivity()).getProfile();
                loadDataFromServer(currentInspection.inspectionId);
            } else {
                loadDataFromServer(currentInspection.referenceNumber);
            }

        } else {
            loadCurrentInspectionData();
        }

    }

    /**
     * The reference lookup needs no token. The loaded incident is disabled, marked viewOnly and
     * shows its site as text instead of the spinner. The menu is rebuilt at the end so
     * onPrepareOptionsMenu sees the view-only state. While offline the activity finishes at once.
     */
    private void loadDataFromServer(String referenceNumber) {

        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {

            AnonymousReference reference = new AnonymousReference();
            reference.referenceNumber = referenceNumber;

            APIUtils.getAPIService().getAnonymousIncidentUsingReference("application/json", reference).enqueue(new Callback<Inspection>() {
                @Override
                public void onResponse(@NonNull Call<Inspection> call, @NonNull Response<Inspection> response) {
                    progress.setVisibility(View.GONE);

                    if (response.isSuccessful() && response.body() != null) {

                        Inspection inspection = response.body();
                        // The response is applied only while the fragment is added and visible;
                        // otherwise it is dropped and the form stays hidden.
                        if (isAdded() && isVisible()) {
                            if (inspection.weightageTypeId > 0) {
                                inspectionView.setShowCategoryScores(true);
                            }

                            sitesSpinner.setVisibility(View.GONE);
                            sites_text.setVisibility(View.VISIBLE);
                            mediaLayout.setVisibility(View.GONE);
                            sites_text.setText(inspection.site);
                            fillAnswerEssentials(inspection);
                            inspectionView.setInspectionEnabled(false);
                            // Keeps the local flag of the incident being replaced; it has to be
                            // read before currentInspection is reassigned.
                            inspection.flag = currentInspection.flag;
                            currentInspection = inspection;
                            currentInspection.viewOnly = true;

                            if (TextUtils.isEmpty(currentInspection.accessCode)) {
                                access_container.setVisibility(View.GONE);
                            } else {
                                access_container.setVisibility(View.VISIBLE);
                                access_code.setText(currentInspection.accessCode);
                            }

                            ((YottaApplication) requireActivity().getApplication()).setCurrentInspection(currentInspection);
                            inspectionView.setInspectionContent(currentInspection, null);
                            inspectionView.post(viewUpdate);

                            ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
                            if (currentInspection != null && actionBar != null) {

                                actionBar.setTitle(currentInspection.inspectionName);

                            }

                            if (inspectionView != null) {
                                inspectionView.onResume();
                            }
                            incidentLoadComplete = true;
                            requireActivity().invalidateOptionsMenu();
                        }


                    } else {
                        shortToast(R.string.unknown_error);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Inspection> call, @NonNull Throwable t) {
                    progress.setVisibility(View.GONE);
                    shortToast(R.string.unknown_error);
                }
            });
        } else {
            shortToast(R.string.no_connection);
            requireActivity().finish();
        }
    }

    /**
     * Token-authenticated load by id. After the swap, flag 4 incidents, and flag 2 incidents where
     * this user is a read-only assigner, become ccIncident, which hides approve, close and
     * reassign in the menu. A 401 asks for re-login only when the token has expired, and going
     * offline finishes the activity.
     */
    private void loadDataFromServer(int inspectionId) {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService().getIncidentUsingId(Utils.getTokenString(requireActivity()), inspectionId).enqueue(new Callback<Inspection>() {
                @Override
                public void onResponse(@NonNull Call<Inspection> call, @NonNull Response<Inspection> response) {
                    progress.setVisibility(View.GONE);

                    if (response.isSuccessful() && response.body() != null) {

                        Inspection inspection = response.body();

                        if (inspection.weightageTypeId > 0) {
                            inspectionView.setShowCategoryScores(true);
                        }

                        sitesSpinner.setVisibility(View.GONE);
                        sites_text.setVisibility(View.VISIBLE);
                        mediaLayout.setVisibility(View.GONE);
                        sites_text.setText(inspection.site);
                        fillAnswerEssentials(inspection);
                        inspectionView.setInspectionEnabled(false);
                        // Keeps the local flag of the incident being replaced; the cc checks below
                        // depend on it.
                        inspection.flag = currentInspection.flag;
                        currentInspection = inspection;
                        if (currentInspection.flag == 4) {
                            currentInspection.ccIncident = true;
                        } else if (currentInspection.flag == 2) {
                            if (checkIfReadOnly(currentInspection.inspectionAssigners)) {
                                currentInspection.ccIncident = true;
                            }
                        }

                        if (TextUtils.isEmpty(currentInspection.accessCode)) {
                            access_container.setVisibility(View.GONE);
                        } else {
                            access_container.setVisibility(View.VISIBLE);
                            access_code.setText(currentInspection.accessCode);
                        }

                        ((YottaApplication) requireActivity().getApplication()).setCurrentInspection(currentInspection);
                        inspectionView.setInspectionContent(currentInspection, null);
                        inspectionView.post(viewUpdate);

                        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
                        if (currentInspection != null && actionBar != null) {

                            actionBar.setTitle(currentInspection.inspectionName);

                        }

                        if (inspectionView != null) {
                            inspectionView.onResume();
                        }
                        incidentLoadComplete = true;
                    } else if (response.code() == 401) {
                        if (((BaseActivity) requireActivity()).hasTokenExpired()) {
                            ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                        }
                    } else {
                        shortToast(R.string.unknown_error);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Inspection> call, @NonNull Throwable t) {
                    progress.setVisibility(View.GONE);
                    shortToast(R.string.unknown_error);
                }

            });
        } else {
            shortToast(R.string.no_connection);
            requireActivity().finish();
        }
    }

    /**
     * Stops the background looper started in onAttach; messages still queued are not processed.
     */
    @Override
    public void onDetach() {
        thread.quit();
        super.onDetach();
    }

    /**
     * For an unsent incident (inspectionId 0) it asks before discarding local data. Otherwise,
     * including when no incident is loaded, it just finishes the activity.
     */
    public void keyEvent() {
        if (currentInspection != null && currentInspection.inspectionId == 0) {
            inspectionView.clearFocus();
            showDeleteDraftDialog();
        } else {
            requireActivity().finish();
        }
    }

    /**
     * True if this user appears among the assigners with isReadOnly set; it stops at the first
     * match, and a null list gives false.
     */
    private boolean checkIfReadOnly(ArrayList<IncidentAssigner> assigners) {
        boolean isReadOnly = false;
        if (assigners != null) {
            for (IncidentAssigner assigner : assigners) {
                if (assigner.userId == profile.userId && assigner.isReadOnly) {
                    isReadOnly = true;
                    break;
                }
            }
        }

        return isReadOnly;
    }

    /**
     * Uploads as uploadContentToAws does; a failed upload closes the progress dialog, shows a
     * message and returns false.
     */
    private boolean uploadedContentToAws(Inspection inspection) {
        try {
            uploadContentToAws(inspection);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            mainHandler.post(this::closeProgress);
            shortToast(R.string.unknown_error_retry);
            return false;
        }
    }

    /**
     * Uploads every local file the incident holds and writes each returned path back into the
     * model. Question media go up only when the question allows media, and documents only when it
     * allows files. Signature and table questions are then handled by type. Incident-level images,
     * audios and videos follow, each skipped while offline or without a local path;
     * inspectionAttachments and its lists must be non-null.
     */
    private void uploadContentToAws(Inspection inspection) {
        for (QuestionCategory category : inspection.accountQuestionCategories) {
            for (Question question : category.accountQuestions) {

                if (question.uploadMedia) {
                    uploadImages(question.attachments.images);
                    uploadVideos(question.attachments.videos);
                    uploadAudios(question.attachments.audios);
                }

                if (question.uploadFile) {
                    uploadFiles(question.attachments.documents);
                }


                if (question.questionTypeId == QuestionTypes.SIGNATURE.getQuestionTypeId()) {
                    // Only the first possible answer carries the signature.
                    if (question.accountPossibleAnswers.size() > 0) {
                        PossibleAnswer answer = question.accountPossibleAnswers.get(0);
                        if (answer != null) {
                            uploadSignatureInQuestion(answer);
                        }
                    }
                } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId() || question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
                    boolean hasRows = doesTableHaveRows(question);

                    if (hasRows) {
                        uploadTableMedia(question);
                    }
                }
            }
        }

        // Here a missing local file sets awsPath to null, because uploadImage returns null,
        // whereas the question-level helpers leave the field unchanged.
        for (Image image : inspection.inspectionAttachments.images) {
            if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                if (!TextUtils.isEmpty(image.localPath)) {
                    YLog.i(TAG, "" + image.localPath);
                    image.awsPath = uploadImage(image.localPath);
                    YLog.i(TAG, "" + image.awsPath);
                }
            }
        }

        for (Audio audio : inspection.inspectionAttachments.audios) {
            if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                if (!TextUtils.isEmpty(audio.localPath)) {
                    audio.awsPath = uploadVoices(audio.localPath);
                    YLog.i(TAG, "" + audio.awsPath);
                }
            }
        }

        for (Video video : inspection.inspectionAttachments.videos) {
            if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                if (!TextUtils.isEmpty(video.localPath)) {
                    video.awsPath = uploadVideo(video.localPath);
                    YLog.i(TAG, "" + video.awsPath);
                }
            }
        }
    }

    /**
     * Each image whose local file exists is decoded to a bitmap and uploaded under a fresh name, a
     * random UUID followed by the current time in milliseconds, and the result replaces awsPath.
     * Offline or missing files are skipped and keep their awsPath.
     */
    private void uploadImages(List<Image> images) {
        if (images != null) {
            for (Image image : images) {
                if (!TextUtils.isEmpty(image.localPath)) {
                    String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                    if (!TextUtils.isEmpty(image.localPath)) {
                        YLog.d("Local path", image.localPath);
                        File file = new File(image.localPath);
                        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {

                            if (file.exists()) {
                                YLog.d(TAG, " ImagePath " + image.localPath);
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                image.awsPath = uploadService.uploadImageFile(bitmap, fileName);
                                YLog.d(TAG, "AWS ImagePath " + image.awsPath);
                            }

                        }
                    }

                }

            }

        }
    }


    /**
     * Documents are uploaded under a fresh UUID-plus-time name, with their extension passed
     * separately; offline or missing files keep their awsPath.
     */
    private void uploadFiles(List<Document> documents) {
        if (documents != null) {
            for (Document document : documents) {
                if (!TextUtils.isEmpty(document.localPath)) {
                    String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                    File file = new File(document.localPath);
                    if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                        if (file.exists()) {
                            // The extension is everything after the last dot, so
                            // "/docs/report.pdf" gives "pdf". A path with no dot gives lastIndexOf
                            // -1, so the whole path is passed as the extension.
                            String ext = document.localPath.substring(document.localPath.lastIndexOf(".") + 1);
                            document.awsPath = uploadService.uploadFile(document.localPath, fileName, ext);
                        }
                    }
                }

            }

        }
    }

    /**
     * Returns null when the file does not exist, so callers overwrite their stored path with null.
     */
    private String uploadImage(String path) {
        String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
        String AwsPath;
        File file = new File(path);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            AwsPath = uploadService.uploadImageFile(bitmap, fileName);
            YLog.d(TAG, "AWS ImagePath " + AwsPath);
            return AwsPath;
        } else {
            return null;
        }
    }

    /**
     * Same pattern as uploadImage, but the audio file is uploaded by path with no bitmap decoding;
     * a missing file returns null.
     */
    private String uploadVoices(String path) {
        String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
        File file = new File(path);
        String awsPath;
        if (file.exists()) {
            awsPath = uploadService.uploadAudioFile(path, fileName);
            YLog.d(TAG, "AWS AudioPath " + awsPath);
            return awsPath;
        } else {
            return null;
        }
    }

    /**
     * Same pattern for video: the file is uploaded by path under a fresh name, and a missing file
     * returns null.
     */
    private String uploadVideo(String path) {
        String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
        File file = new File(path);
        String awsPath;
        if (file.exists()) {
            awsPath = uploadService.uploadVideoFile(path, fileName);
            YLog.d(TAG, "AWS VideoPath " + awsPath);
            return awsPath;
        } else {
            return null;
        }
    }

    /**
     * Table rows carry images, audio and video only; documents are not uploaded for rows.
     */
    private void uploadTableAttachments(Attachments attachments) {
        uploadImages(attachments.images);
        uploadAudios(attachments.audios);
        uploadVideos(attachments.videos);
    }

    private void uploadAudios(List<Audio> audios) {
        if (audios != null) {
            for (Audio audio : audios) {

                if (!TextUtils.isEmpty(audio.localPath)) {
                    String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                    File file = new File(audio.localPath);
                    if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                        if (file.exists()) {
                            YLog.d(TAG, " AudioPath " + audio.localPath);
                            audio.awsPath = uploadService.uploadAudioFile(audio.localPath, fileName);
                            YLog.d(TAG, "AWS AudioPath " + audio.awsPath);
                        }

                    }
                }

            }
        }
    }

    private void uploadVideos(List<Video> videos) {
        if (videos != null) {
            for (Video video : videos) {
                if (!TextUtils.isEmpty(video.localPath)) {
                    String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                    File file = new File(video.localPath);
                    if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                        if (file.exists()) {
                            YLog.d(TAG, " VideoPath " + video.localPath);

                            video.awsPath = uploadService.uploadVideoFile(video.localPath, fileName);
                            YLog.d(TAG, "AWS VideoPath " + video.awsPath);

                        }

                    }
                }

            }
        }
    }

    private boolean doesTableHaveRows(Question question) {
        return question.tableViewRows != null && question.tableViewRows.size() > 0;
    }

    /**
     * Uploads the signature image, stores the returned value as the answer, then deletes the local
     * file. signatureLocalUrl is cleared only if the delete succeeds, so a file that survives is
     * uploaded again on the next attempt.
     */
    private void uploadSignatureInQuestion(PossibleAnswer possibleAnswer) {
        if (!TextUtils.isEmpty(possibleAnswer.signatureLocalUrl)) {
            File file = new File(possibleAnswer.signatureLocalUrl);
            if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                if (file.exists()) {
                    String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    possibleAnswer.answer = uploadService.uploadSignature(bitmap, fileName);
                    boolean status = file.delete();
                    if (status) {
                        possibleAnswer.signatureLocalUrl = null;
                    }
                    YLog.d(TAG, possibleAnswer.answer);
                }
            }
        }
    }

    /**
     * Finds the signature column once. For every row it then uploads the row's attachments and,
     * when that column exists, uploads the row's signature cell the same way
     * uploadSignatureInQuestion does.
     */
    private void uploadTableMedia(Question question) {

        TableViewColoumns coloumn = inspectionUtils.getColumnForQuestiontype(question.tableViewColumns, QuestionTypes.SIGNATURE.getQuestionTypeId());

        for (TableViewRows row : question.tableViewRows) {
            uploadTableAttachments(row.attachments);
            if (coloumn != null) {
                TableViewAnswers answer = inspectionUtils.getAnswerForColumnInRow(row.tableViewAnswers, coloumn.accountInspectionModelTableViewColumnId);
                if (answer != null) {
                    if (!TextUtils.isEmpty(answer.signatureLocalUrl)) {
                        File file = new File(answer.signatureLocalUrl);
                        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                            if (file.exists()) {
                                String fileName = UUID.randomUUID().toString() + System.currentTimeMillis();
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                answer.answer = uploadService.uploadSignature(bitmap, fileName);
                                boolean status = file.delete();
                                if (status) {
                                    answer.signatureLocalUrl = null;
                                }
                                YLog.d(TAG, answer.answer);
                            }
                        }
                    }
                }
            }


        }
    }


    /**
     * Runs on the background thread for message 3. It uploads first, then posts the incident
     * without a token. A response with reference data saves the reference under the incident's
     * account and shows it; success without data clears local data directly. Any exception from
     * the uploads or the enqueue closes the dialog through mainHandler and shows a retry message.
     */
    private void submitIncident(Inspection inspection) {


        try {
            uploadContentToAws(inspection);
            if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                APIUtils.getAPIService().submitAnonymousIncident("application/json", inspection)
                        .enqueue(new Callback<AnonymousResult>() {
                            @Override
                            public void onResponse(@NonNull Call<AnonymousResult> call, @NonNull Response<AnonymousResult> response) {
                                // pd is the upload dialog shown in submitAnonymousIncident.
                                pd.cancel();
                                if (response.isSuccessful() && response.body() != null) {

                                    AnonymousResult result = response.body();
                                    if (result.data != null) {
                                        AnonymousReference reference = result.data;
                                        reference.accountId = inspection.accountId;
                                        InspectionController inspectionController = new InspectionController(requireActivity());
                                        inspectionController.saveReference(reference);
                                        showReferenceDialog(reference);
                                    } else {
                                        deleteSubmittedIncident();
                                    }
                                } else {
                                    shortToast(R.string.unknown_error);
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<AnonymousResult> call, @NonNull Throwable t) {
                                pd.cancel();
                                shortToast(R.string.unknown_error);
                            }

                        });
            } else {
                mainHandler.post(this::closeProgress);
                longToast(R.string.no_connection);
            }

        } catch (Exception e) {
            e.printStackTrace();
            mainHandler.post(this::closeProgress);
            longToast(getString(R.string.unknown_error_retry));
        }
    }


    /**
     * Shared end of every successful action. It shows a deleting dialog and queues message 2,
     * which removes local data in the background and then runs deleteInspection on the main
     * thread.
     */
    private void deleteSubmittedIncident() {
        pd = getProgressDialog(requireActivity(), getString(R.string.delete_data));
        pd.show();
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 2;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Background handler for message 4, used for both approval and closing. It uploads first. If
     * an upload fails, uploadedContentToAws has already closed the dialog and reported the error,
     * so this returns without calling the server. Success clears local data.
     */
    private void approveInspection(Inspection inspection) {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            pd = getProgressDialog(requireActivity(), getString(R.string.approving_report));
            pd.show();
            if (!uploadedContentToAws(inspection)) return;

            APIUtils.getAPIService().approveAnonymousIncident(Utils.getTokenString(requireActivity()), "application/json", inspection).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    closeProgress();
                    if (response.isSuccessful()) {
                        deleteSubmittedIncident();
                    } else {
                        shortToast(R.string.unknown_error_retry);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    closeProgress();
                    shortToast(R.string.unknown_error_retry);
                }
            });
        } else {
            shortToast(R.string.no_connection);
        }
    }

    /**
     * Background handler for message 5; the upload dialog was opened by proceedForSubmission.
     * After the uploads it sends the edited pending incident with the token, and success clears
     * local data.
     */
    private void approveUpdateIncident(Inspection inspection) {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            if (!uploadedContentToAws(inspection)) return;

            APIUtils.getAPIService().editPendingAnonymousIncident(Utils.getTokenString(requireActivity()), "application/json", inspection).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    closeProgress();
                    if (response.isSuccessful()) {
                        deleteSubmittedIncident();
                    } else {
                        shortToast(R.string.unknown_error_retry);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    closeProgress();
                    shortToast(R.string.unknown_error_retry);
                }
            });
        } else {
            mainHandler.post(this::closeProgress);
            shortToast(R.string.no_connection);
        }
    }


    /**
     * Yes submits through submitAnonymousIncident without any assignment.
     */
    private void showDirectSubmitDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(requireActivity());
        build.setTitle(R.string.submit);
        build.setMessage(R.string.submit_incident);
        build.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                submitAnonymousIncident();

            }
        })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        build.create().show();
    }

    /**
     * Group choice for a new incident: stores the groups and notes, then submits. assignType is
     * not consulted.
     */
    @Override
    public void onIncidentGroupsAssigned(List<IncidentGroup> incidentGroups, int assignType, String notes) {
        currentInspection.inspectionGroups = new ArrayList<>(incidentGroups);
        currentInspection.notes = notes;
        submitAnonymousIncident();
    }

    /**
     * Runs on the HandlerThread created in onAttach, so every case executes off the main thread,
     * one message at a time, in arrival order.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        // 1: load, 2: delete local data, 3: submit, 4: approve, 5: update pending incident
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    mainHandler.post(myRunnable);
                    break;
                case 2:
                    removeInspection();
                    mainHandler.post(deleteInspection);
                    break;
                case 3:
                    // This local holds the message's incident, not the field of the same name.
                    Inspection currentInspection = (Inspection) msg.obj;
                    if (currentInspection != null) {
                        submitIncident(currentInspection);
                    }
                    break;
                case 4:
                    Inspection inspection = (Inspection) msg.obj;
                    if (inspection != null)
                        approveInspection(inspection);
                    break;
                case 5:
                    Inspection updatedInspection = (Inspection) msg.obj;
                    if (updatedInspection != null) {
                        approveUpdateIncident(updatedInspection);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posted after removeInspection finishes. It closes the dialog, clears the shared incident,
     * sends UpdateList(false) on the default EventBus and finishes the host activity.
     */
    private Runnable deleteInspection = () -> {
        pd.cancel();
        getYottaApplication().setCurrentInspection(null);
        EventBus.getDefault().post(new UpdateList(false));
        requireActivity().finish();

    };
}
