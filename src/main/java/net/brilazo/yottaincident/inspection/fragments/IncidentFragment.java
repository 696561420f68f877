/*
 * Drives the screen for one incident held as the application's current inspection: it loads or
 * reconciles the record, renders it in an InspectionView and offers workflow actions through the
 * options menu. Loading starts on a background HandlerThread with message 1, which reconciles the
 * locally stored copy and then posts back to the main thread to render; messages 2 and 3 delete
 * the local copy and close the activity. Menu actions validate answers, show confirmation or notes
 * dialogs, then either call the REST API through Retrofit or start SubmitInspectionService with a
 * submission type, usually finishing the activity afterwards. currentInspection, pd,
 * inspectionSubmissionType and inspectionLoadComplete are shared by these flows, and most actions
 * refuse to run until viewUpdate has set inspectionLoadComplete.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.activities.SendEmailActivity;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.enums.InspectionState;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.enums.YottaServicesAvailable;
import net.brilazo.yottaincident.events.UpdateInspectionUI;
import net.brilazo.yottaincident.events.UpdateList;
import net.brilazo.yottaincident.fragments.BaseFragment;
import net.brilazo.yottaincident.inspection.activities.CommentsActivity;
import net.brilazo.yottaincident.inspection.activities.InspectionDetailsActivity;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.inspection.adapters.QuestionTagsAdapter;
import net.brilazo.yottaincident.inspection.api.result.InspectionUpdateResult;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.IncidentAssigner;
import net.brilazo.yottaincident.inspection.model.IncidentGroup;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionActivity;
import net.brilazo.yottaincident.inspection.model.InspectionMultiTextBox;
import net.brilazo.yottaincident.inspection.model.InspectionRights;
import net.brilazo.yottaincident.inspection.model.InspectionTags;
import net.brilazo.yottaincident.inspection.model.ModelNextStep;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.inspection.model.QuestionPermissionsModel;
import net.brilazo.yottaincident.inspection.views.InspectionView;
import net.brilazo.yottaincident.model.APIError;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.QuestionCategory;
import net.brilazo.yottaincident.model.Site;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.model.Video;
import net.brilazo.yottaincident.model.Zone;
import net.brilazo.yottaincident.projectInspections.model.ProjectInspectionRights;
import net.brilazo.yottaincident.services.SubmitInspectionService;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IncidentFragment extends BaseFragment implements InspectionView.EditInspectionListener,
        InspectionNotesFragment.InspectionActivityChangeListener, UpdateSiteFragment.SiteUpdateListener,
        SubmitWithAssignFragment.IncidentAssignListener, SubmitWithGroupsFragment.IncidentGroupSelectedListener {
    /**
     * Log tag passed to YLog by the multi-text validation and by removeInspection.
     */
    private static final String TAG = IncidentFragment.class.getSimpleName();
    /**
     * Signed-in user's profile, loaded in onCreateView and reloaded for flag 5 in
     * onPrepareOptionsMenu; it supplies the user id, the rights objects and the literal labels
     * used by menus, toasts and dialogs.
     */
    private UserProfile profile;
    /**
     * Local store for inspections, created in init; saveInspection, deleteInspection and
     * getAllInspections are the only operations used here.
     */
    private InspectionController controller;
    /**
     * Working copy of the incident that the menu, validation and API calls read.
     * loadCurrentInspectionData can replace it with the server copy and handler case 1 with the
     * stored copy, and edits are pushed back with setCurrentInspection.
     */
    private Inspection currentInspection;
    private Context context;
    /**
     * Single progress dialog shared by every network and delete flow; each flow assigns a new one
     * before it shows it, and callbacks dismiss whichever dialog is current at that moment.
     */
    private AlertDialog pd = null;
    /**
     * Main-thread end of handler cases 2 and 3, run after the local copy has been removed: it
     * clears the application's current inspection, tells list screens to refresh through
     * UpdateList(false) and closes the activity.
     */
    private Runnable deleteInspection = new Runnable() {
        @Override
        public void run() {
            // pd is set here because every path that sends message 2 or 3 first assigns and shows
            // a progress dialog.
            pd.dismiss();
            getYottaApplication().setCurrentInspection(null);
            EventBus.getDefault().post(new UpdateList(false));
            requireActivity().finish();
        }
    };
    /**
     * YottaConstants submission code chosen by the triggering action, and 0 until one is chosen;
     * proceedForSubmission and showDirectSubmitDialog branch on it, and the service receives it
     * under the "INSPECTION_SUBMISSION" extra.
     */
    private int inspectionSubmissionType = 0;
    /**
     * mServiceHandler runs work on the background thread, and mainHandler posts the results back
     * to the UI thread; both are built in onAttach.
     */
    private ServiceHandler mServiceHandler;
    private Handler mainHandler;
    /**
     * Host activity's edit listener, set only when the attached context implements it;
     * onEditInspection forwards to it.
     */
    private InspectionView.EditInspectionListener editInspectionListener;
    /**
     * Background thread whose looper backs mServiceHandler; it is started in onAttach and quit in
     * onDetach, so messages sent after detach are not handled.
     */
    private HandlerThread thread;
    private ProgressBar progress;
    /**
     * Stays false until viewUpdate runs after the content is bound; most menu actions check it and
     * show the loading literal instead of acting.
     */
    private boolean inspectionLoadComplete = false;
    /**
     * Service index from Utils.getServiceInUse that picks which rights object the permission
     * checks read: inspectionRights for YOTTA_INSPECTION, pInsRights for YOTTA_PROJECTINSPECTIONS;
     * any other value makes those checks return false.
     */
    private int serviceInUse;

    /**
     * EventBus subscriber delivered on the main thread: each UpdateInspectionUI event refreshes
     * the question currently held in Session, and does nothing when no question is held.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUI(UpdateInspectionUI updateInspectionUI) {
        if (Session.getCurrentQuestion() != null) {
            Session.getCurrentQuestion().refresh();
        }
    }

    /**
     * Final step of rendering, queued on inspectionView after setInspectionContent so it runs once
     * that call has returned: it hides the spinner, shows the form and marks loading complete.
     */
    private Runnable viewUpdate = new Runnable() {
        @Override
        public void run() {
            // Skipped when the activity is gone or finishing, or the fragment is neither added nor
            // visible; inspectionLoadComplete then stays false and the gated actions keep
            // refusing.
            if (getActivity() != null && !requireActivity().isFinishing() && (isAdded() || isVisible())) {
                progress.setVisibility(View.GONE);
                // Invalidating the menu makes onPrepareOptionsMenu run again against
                // currentInspection, which may have been replaced during loading.
                requireActivity().invalidateOptionsMenu();
                inspectionView.setVisibility(View.VISIBLE);
                inspectionLoadComplete = true;
            }
            // Logged on both paths, including when the guard skipped the update.
            YLog.d("UI Update", " View draw complete");
        }
    };
    private InspectionView inspectionView;
    /**
     * Main-thread continuation of handler case 1: renders currentInspection, which case 1 may have
     * swapped for the stored copy, sets the title and stores that object back into the
     * application.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            // The background reconciliation can finish after the activity has gone away, so the
            // stale post is dropped here.
            if (getActivity() == null || requireActivity().isFinishing()) {
                return;
            }
            if (isAdded() || isVisible()) {
                updateUIwithInspection();
                ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(currentInspection.inspectionName);
                ((YottaApplication) requireActivity().getApplication()).setCurrentInspection(currentInspection);
            }
        }
    };

    /**
     * Attach-time setup: registers for EventBus events, keeps the context for dialogs, and starts
     * the background thread and its handlers. These must exist before onCreateView calls init,
     * which sends the first message; onDetach undoes the registration and stops the thread.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
        this.context = context;
        if (context instanceof InspectionView.EditInspectionListener) {
            editInspectionListener = (InspectionView.EditInspectionListener) context;
        }

        // Runs at background priority so reading the local store does not compete with UI work.
        thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // HandlerThread.getLooper waits until the started thread has prepared its looper, so the
        // handler is bound to a live queue.
        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // Bound to the main looper so background results can touch views.
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Reads the inspection chosen before this screen opened from the application. When there is
     * none it shows an error toast and finishes, and the inflated view is still returned;
     * otherwise it sets the title, loads the profile and service index, and starts loading through
     * init.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inspection, container, false);
        setHasOptionsMenu(true);
        currentInspection = getYottaApplication().getCurrentInspection();
        if (currentInspection == null) {
            shortToast(R.string.unknown_error);
            // init is skipped on this path, so no load message is sent and controller and
            // inspectionView stay unset.
            requireActivity().finish();
        } else {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(currentInspection.inspectionName);
            profile = new ProfileController(requireActivity()).getProfile();
            serviceInUse = Utils.getServiceInUse(requireActivity());
            init(view);
        }
        return view;
    }

    /**
     * Forwards the lifecycle call to InspectionView before the fragment's own resume; the null
     * check covers the path where init never ran.
     */
    @Override
    public void onResume() {
        if (inspectionView != null) {
            inspectionView.onResume();
        }
        super.onResume();
    }

    /**
     * Lets the view release memory before the fragment handles the call.
     */
    @Override
    public void onLowMemory() {
        inspectionView.onLowMemory();
        super.onLowMemory();
    }

    /**
     * Forwards destruction to the view when it exists.
     */
    @Override
    public void onDestroy() {
        if (inspectionView != null) {
            inspectionView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Binds the view and spinner, creates the controller and registers this fragment for edit
     * callbacks from the form. The form stays hidden until viewUpdate shows it.
     */
    private void init(View view) {
        inspectionView = view.findViewById(R.id.inspection);
        inspectionView.setNestedScrollingEnabled(true);
        progress = view.findViewById(R.id.progress);
        controller = new InspectionController(requireActivity());
        inspectionView.setEditInspctionListener(this);
        inspectionView.setVisibility(View.GONE);
        // Message 1 makes the background handler reconcile the stored copy and then post
        // myRunnable, which renders the form.
        Message msg = mServiceHandler.obtainMessage();
        msg.what = 1;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Replaces the inflated titles of eight items with the profile's literal labels; the other
     * items keep their inflated titles. profile must already be loaded, which onCreateView does
     * before the menu is requested.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.inspection_menu, menu);
        menu.findItem(R.id.action_submit_inspection).setTitle(profile.literals.lbl_submit_inspection);
        menu.findItem(R.id.action_update_inspection).setTitle(profile.literals.lbl_update_inspection);
        menu.findItem(R.id.delete_inspection).setTitle(profile.literals.lbl_delete_inspection);
        menu.findItem(R.id.reload_inspection).setTitle(profile.literals.lbl_reload_inspection);
        menu.findItem(R.id.action_approve_inspection).setTitle(profile.literals.lbl_approve_inspection);
        menu.findItem(R.id.action_inspection_comments).setTitle(profile.literals.lbl_inspection_comments);
        menu.findItem(R.id.action_return_inspection).setTitle(profile.literals.lbl_return_inspection);
        menu.findItem(R.id.action_inspection_details).setTitle(profile.literals.lbl_inspection_details);
    }

    /**
     * Sets item visibility from currentInspection.flag, viewOnly and the user's rights each time
     * the menu is prepared, including after viewUpdate invalidates it. Only the items named in
     * each branch change, so every other item keeps its previous visibility.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // A view-only inspection skips every flag branch and only hides email, comments and
        // details.
        if (!currentInspection.viewOnly) {
            // Flag 0 shows edit, submit, update and delete; close is added only when
            // isCloseEnabled finds a type-1 workflow step that needs approval rights.
            if (currentInspection.flag == 0) {
                menu.findItem(R.id.action_edit_inspection).setVisible(true);
                menu.findItem(R.id.action_submit_inspection).setVisible(true);
                menu.findItem(R.id.action_update_inspection).setVisible(true);
                menu.findItem(R.id.delete_inspection).setVisible(true);
                if (isCloseEnabled()) {
                    menu.findItem(R.id.action_close_incident).setVisible(true);
                }
            } else if (currentInspection.flag == 2) {
                if (currentInspection.showEditReport) {
                    menu.findItem(R.id.action_edit_submitted).setVisible(true);
                }
                // Approver block: the incident is not cc, the user has pending rights, a next step
                // exists, and either no assignment process is required or the user is among the
                // assigners. Example: assignment required and the user's id absent from
                // inspectionAssigners, so the else branch hides approve, update, return and close.
                if (!currentInspection.ccIncident && isUserApprover()
                        && currentInspection.nextStep != null
                        && (!currentInspection.assignmentProcessRequired ||
                        (currentInspection.assignmentProcessRequired && isIncidentAssignedToMe()))) {
                    menu.findItem(R.id.action_approve_inspection).setVisible(true);
                    menu.findItem(R.id.action_update_inspection).setVisible(true);
                    // Return stays hidden for anonymous incidents even when the approver may act.
                    if (currentInspection.isAnonymousIncident) {
                        // anonymous incidents cannot be returned
                        menu.findItem(R.id.action_return_inspection).setVisible(false);
                    } else {
                        menu.findItem(R.id.action_return_inspection).setVisible(true);
                    }
                    // Site change needs the updateSite right on a top-level inspection
                    // (parentInspectionId 0) and a non-generic form.
                    if (canUserChangeSite() && !currentInspection.isGenericForm) {
                        menu.findItem(R.id.action_update_site).setVisible(true);
                    } else {
                        menu.findItem(R.id.action_update_site).setVisible(false);
                    }
                    // Close is offered only when the next step needs approval rights and is not
                    // the final step.
                    if (currentInspection.nextStep.approvalRightRequired && !currentInspection.nextStep.isFinalStep) {
                        menu.findItem(R.id.action_close_incident).setVisible(true);
                    } else {
                        menu.findItem(R.id.action_close_incident).setVisible(false);
                    }
                } else {
                    menu.findItem(R.id.action_approve_inspection).setVisible(false);
                    menu.findItem(R.id.action_update_inspection).setVisible(false);
                    menu.findItem(R.id.action_return_inspection).setVisible(false);
                    menu.findItem(R.id.action_close_incident).setVisible(false);
                }
                // Email is shown whenever the profile allows user or group emails, independent of
                // approval rights.
                if (canUserSendEmails()) {
                    menu.findItem(R.id.action_inspection_email).setVisible(true);
                }
                // Reassign is possible only at first level with an assignment process. Admins
                // always get it; otherwise, in order: a dispatcher when the incident is not cc and
                // has no next step, then a role-based dispatcher holding that role, then anyone
                // with the reAssign right.
                if (currentInspection.assignmentProcessRequired && currentInspection.isAtFirstLevelApprover) {
                    if (isUserAdmin()) {
                        menu.findItem(R.id.action_reassign_incident).setVisible(true);
                    } else {
                        if (!currentInspection.ccIncident && isUserAssigner() && currentInspection.nextStep == null) {
                            menu.findItem(R.id.action_reassign_incident).setVisible(true);
                        } else {
                            if (currentInspection.isReportHavingRoleBasedDispatcher && currentInspection.isUserHavingDispatcherRole) {
                                menu.findItem(R.id.action_reassign_incident).setVisible(true);
                            } else {
                                if (canUserReAssign()) {
                                    menu.findItem(R.id.action_reassign_incident).setVisible(true);
                                } else {
                                    menu.findItem(R.id.action_reassign_incident).setVisible(false);
                                }
                            }
                        }
                    }
                } else {
                    menu.findItem(R.id.action_reassign_incident).setVisible(false);
                }
                // Second block: any non-cc incident past the first level with a next step re-shows
                // approve, update, return, site and close even without pending rights, and it is
                // the only place in flag 2 that can show send-back.
                if (!currentInspection.ccIncident && !currentInspection.isAtFirstLevelApprover && currentInspection.nextStep != null) {
                    menu.findItem(R.id.action_approve_inspection).setVisible(true);
                    menu.findItem(R.id.action_update_inspection).setVisible(true);
                    if (currentInspection.isAnonymousIncident) {
                        // anonymous incidents cannot be returned
                        menu.findItem(R.id.action_return_inspection).setVisible(false);
                    } else {
                        menu.findItem(R.id.action_return_inspection).setVisible(true);
                    }
                    if (canUserChangeSite() && !currentInspection.isGenericForm) {
                        menu.findItem(R.id.action_update_site).setVisible(true);
                    } else {
                        menu.findItem(R.id.action_update_site).setVisible(false);
                    }
                    menu.findItem(R.id.action_sendback_incident).setVisible(true);
                    if (currentInspection.nextStep.approvalRightRequired && !currentInspection.nextStep.isFinalStep) {
                        menu.findItem(R.id.action_close_incident).setVisible(true);
                    } else {
                        menu.findItem(R.id.action_close_incident).setVisible(false);
                    }
                } else {
                    menu.findItem(R.id.action_sendback_incident).setVisible(false);
                }
                menu.findItem(R.id.action_inspection_comments).setVisible(true);
                menu.findItem(R.id.action_inspection_details).setVisible(true);
            } else if (currentInspection.flag == 5) {
                profile = new ProfileController(requireActivity()).getProfile();
                // The creator, when a submitter, gets edit (except on generic forms), submit,
                // update, delete and reload.
                if (profile != null && isUserSubmitter() && currentInspection.createdBy == profile.userId) {
                    if (!currentInspection.isGenericForm) {
                        menu.findItem(R.id.action_edit_inspection).setVisible(true);
                    }
                    menu.findItem(R.id.action_submit_inspection).setVisible(true);
                    menu.findItem(R.id.action_update_inspection).setVisible(true);
                    menu.findItem(R.id.delete_inspection).setVisible(true);
                    menu.findItem(R.id.reload_inspection).setVisible(true);
                }
                // A submitter who did not create the incident gets the move-to-my-in-progress
                // action only when editOtherINP is set on the incident.
                if (profile != null && isUserSubmitter() && currentInspection.createdBy != profile.userId && currentInspection.editOtherINP) {
                    menu.findItem(R.id.update_my_inprogress).setVisible(true);
                }
                if (canUserSendEmails()) {
                    menu.findItem(R.id.action_inspection_email).setVisible(true);
                }
                // Close is limited to the creator, and still needs a type-1 step requiring
                // approval rights.
                if (profile != null && currentInspection.createdBy == profile.userId && isCloseEnabled()) {
                    menu.findItem(R.id.action_close_incident).setVisible(true);
                }
                menu.findItem(R.id.action_inspection_comments).setVisible(true);
                menu.findItem(R.id.action_inspection_details).setVisible(true);
            } else if (currentInspection.flag == 4) {
                if (canUserSendEmails()) {
                    menu.findItem(R.id.action_inspection_email).setVisible(true);
                }
                if (profile != null && profile.inspectionRights.reopenApproved == 1 && currentInspection.inspectionStatusId == 4) {
                    menu.findItem(R.id.action_sendback_incident).setVisible(true);
                } else {
                    menu.findItem(R.id.action_sendback_incident).setVisible(false);
                }
                menu.findItem(R.id.action_inspection_comments).setVisible(true);
                menu.findItem(R.id.action_inspection_details).setVisible(true);
            } else if (currentInspection.flag == 1) {
                // Flag 1 allows reassign only when assignment is required at first level with
                // assignmentLevelId 1, and then for the creator or a holder of the reAssign right.
                if ((currentInspection.createdBy == profile.userId) &&
                        currentInspection.assignmentProcessRequired &&
                        currentInspection.isAtFirstLevelApprover &&
                        currentInspection.assignmentLevelId == 1) {
                    menu.findItem(R.id.action_reassign_incident).setVisible(true);
                } else {
                    if (canUserReAssign() && currentInspection.assignmentProcessRequired &&
                            currentInspection.isAtFirstLevelApprover &&
                            currentInspection.assignmentLevelId == 1) {
                        menu.findItem(R.id.action_reassign_incident).setVisible(true);
                    } else {
                        menu.findItem(R.id.action_reassign_incident).setVisible(false);
                    }
                }

                if (currentInspection.showEditReport) {
                    menu.findItem(R.id.action_edit_submitted).setVisible(true);
                }
                if (canUserSendEmails()) {
                    menu.findItem(R.id.action_inspection_email).setVisible(true);
                }
                menu.findItem(R.id.action_inspection_comments).setVisible(true);
                menu.findItem(R.id.action_inspection_details).setVisible(true);
            } else {
                menu.findItem(R.id.action_inspection_details).setVisible(true);
            }
            // Tagging needs a non-empty modelTags list and taggingLevelId 1 or 3; null or empty
            // tags hide it.
            if (currentInspection.modelTags != null && currentInspection.modelTags.size() > 0) {
                if (currentInspection.taggingLevelId == 1 ||
                        currentInspection.taggingLevelId == 3) {
                    menu.findItem(R.id.action_tag_incident).setVisible(true);
                } else {
                    menu.findItem(R.id.action_tag_incident).setVisible(false);
                }
            } else {
                menu.findItem(R.id.action_tag_incident).setVisible(false);
            }
        } else {
            menu.findItem(R.id.action_inspection_email).setVisible(false);
            menu.findItem(R.id.action_inspection_comments).setVisible(false);
            menu.findItem(R.id.action_inspection_details).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes each menu item to its handler, and super is always called afterwards so the host can
     * also see the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_close_incident:
                closeIncident();
                break;
            case R.id.action_approve_inspection:
                approveInspection();
                break;
            case R.id.action_edit_inspection:
                onEditInspection();
                break;
            case R.id.action_edit_submitted:
                showEditSubmitedDialog();
                break;
            case R.id.action_inspection_comments:
                showInspectionComments();
                break;
            case R.id.action_inspection_details:
                showInspectionDetails();
                break;
            case R.id.action_inspection_email:
                sendInspectionViaEmail();
                break;
            case R.id.update_my_inprogress:
                showMakeMyInpDialog();
                break;
            case R.id.action_return_inspection:
                returnInspection();
                break;
            case R.id.action_sendback_incident:
                showSendBackDialog();
                break;
            case R.id.action_tag_incident:
                showTags();
                break;
            case R.id.action_update_site:
                showUpdateSiteDialog();
                break;
            case R.id.action_submit_inspection:
                submitInspection(YottaConstants.INSPECTION_SUBMIT);
                break;
            case R.id.action_update_inspection:
                // Update is refused until the form has loaded; clearing focus first takes focus
                // off whichever input holds it before the dialog appears.
                if (inspectionLoadComplete) {
                    inspectionView.clearFocus();
                    showUpdateInspectionDialog();
                } else {
                    shortToast(R.string.inspection_loading);
                }
                break;
            case R.id.delete_inspection:
                // An in-progress record (flag 5) that has a positive id is deleted on the server
                // first; every other case deletes only the local copy.
                if (currentInspection.inspectionId > 0 && currentInspection.flag == 5) {
                    showDeleteInprogressDialog();
                } else {
                    inspectionView.clearFocus();
                    showDeleteDraftDialog();
                }
                break;
            case R.id.reload_inspection:
                showReloadDialog();
                break;
            case R.id.action_reassign_incident:
                reassignIncident();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation before editSubmittedIncident; refused with the loading literal until
     * the form has loaded.
     */
    private void showEditSubmitedDialog() {
        if (inspectionLoadComplete) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
            alertDialog.setTitle(getString(R.string.edit));
            alertDialog.setMessage(getString(R.string.edit_submitted));
            alertDialog.setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            editSubmittedIncident();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Asks for confirmation before moveToMyInprogress, the action the menu offers to non-creator
     * submitters on flag 5.
     */
    private void showMakeMyInpDialog() {
        if (inspectionLoadComplete) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
            alertDialog.setTitle(getString(R.string.edit));
            alertDialog.setMessage(getString(R.string.edit_incident));
            alertDialog.setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            moveToMyInprogress();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Posts the whole currentInspection to moveIncidentToMyInprogress. A success with data swaps
     * the local copy for the returned record and reopens it in NewInspectionActivity; an error
     * body is parsed as APIError and shown, after which the list is refreshed and this screen
     * closes.
     */
    private void moveToMyInprogress() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            pd = getProgressDialog(requireActivity(), getString(R.string.edit));
            pd.show();
            APIUtils.getAPIService().moveIncidentToMyInprogress(Utils.getTokenString(requireActivity()),
                    "application/json", currentInspection).enqueue(new Callback<InspectionUpdateResult>() {
                @Override
                public void onResponse(@NonNull Call<InspectionUpdateResult> call, @NonNull Response<InspectionUpdateResult> response) {
                    cancelProgress();
                    if (response.isSuccessful() && response.body() != null) {
                        Inspection insp = response.body().data;
                        if (insp != null) {
                            // For flag 2 the stored copy and its files are removed before the
                            // returned record is saved in its place.
                            if (currentInspection.flag == 2) {
                                removeInspection();
                            }
                            controller.saveInspection(insp);
                            getYottaApplication().setCurrentInspection(insp);
                            EventBus.getDefault().post(new UpdateList(false));
                            Intent inspectionIntent = new Intent(requireActivity(), NewInspectionActivity.class);
                            // finish only schedules this activity to end, so starting
                            // NewInspectionActivity right after it still works.
                            requireActivity().finish();
                            startActivity(inspectionIntent);
                        }
                    } else {
                        // A successful response with an empty body lands here with no error body,
                        // as do 401 and other codes, and only toasts without closing.
                        if (response.errorBody() != null) {
                            try {
                                Gson gson = new Gson();
                                // The TypeToken captures the APIError type for Gson; any parsing
                                // exception falls back to the unknown-error toast.
                                Type type = new TypeToken<APIError>() {
                                }.getType();
                                APIError error = gson.fromJson(response.errorBody().charStream(), type);
                                if (error != null) {
                                    longToast(error.message);
                                }
                            } catch (Exception e) {
                                shortToast(R.string.unknown_error);
                            }
                            EventBus.getDefault().post(new UpdateList(false));
                            requireActivity().finish();
                        } else if (response.code() == 401) {
                            shortToast(R.string.edit_report_error);
                        } else {
                            shortToast(R.string.edit_report_error);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<InspectionUpdateResult> call, @NonNull Throwable t) {
                    cancelProgress();
                    shortToast(R.string.edit_report_error);
                }
            });
        } else {
            Toast.makeText(requireActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same success path as moveToMyInprogress but calls editMyIncident; every failure only toasts
     * edit_report_error and the screen stays open.
     */
    private void editSubmittedIncident() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            pd = getProgressDialog(requireActivity(), getString(R.string.edit));
            pd.show();
            APIUtils.getAPIService().editMyIncident(Utils.getTokenString(requireActivity()),
                    "application/json", currentInspection).enqueue(new Callback<InspectionUpdateResult>() {
                @Override
                public void onResponse(@NonNull Call<InspectionUpdateResult> call, @NonNull Response<InspectionUpdateResult> response) {
                    cancelProgress();
                    if (response.isSuccessful() && response.body() != null) {
                        Inspection insp = response.body().data;
                        if (insp != null) {
                            if (currentInspection.flag == 2) {
                                removeInspection();
                            }
                            controller.saveInspection(insp);
                            getYottaApplication().setCurrentInspection(insp);
                            EventBus.getDefault().post(new UpdateList(false));
                            Intent inspectionIntent = new Intent(requireActivity(), NewInspectionActivity.class);
                            requireActivity().finish();
                            startActivity(inspectionIntent);
                        }
                    } else {
                        if (response.errorBody() != null) {
                            shortToast(R.string.edit_report_error);
                        } else if (response.code() == 401) {
                            shortToast(R.string.edit_report_error);
                        } else {
                            shortToast(R.string.edit_report_error);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<InspectionUpdateResult> call, @NonNull Throwable t) {
                    cancelProgress();
                    shortToast(R.string.edit_report_error);
                }
            });
        } else {
            Toast.makeText(requireActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dismisses the shared dialog when one was created; a null pd is skipped.
     */
    private void cancelProgress() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * Flags 0 and 5 with close enabled go straight to submission as SUBMIT_CLOSE, so the same
     * answer validation applies. Other cases open the notes dialog with 5, which onActivityChanged
     * routes to closeIncident(String), but only once any resource question holds a
     * resourceInformationId.
     */
    private void closeIncident() {
        if ((currentInspection.flag == 0 || currentInspection.flag == 5) && isCloseEnabled()) {
            submitInspection(YottaConstants.INSPECTION_SUBMIT_CLOSE);
        } else {
            if (inspectionLoadComplete) {
                Question resourceQuestion = getResourceQuestion();
                if (checkIncidentComplete(resourceQuestion)) {
                    inspectionView.clearFocus();
                    InspectionNotesFragment notesFragment = InspectionNotesFragment.newInstance(5, currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
                    notesFragment.setInspectionChangeListener(this);
                    notesFragment.setNotesVisibility(currentInspection.showApproverComments);

                    notesFragment.show(requireActivity().getSupportFragmentManager(), "ApproveDialogFragment");
                } else if (resourceQuestion != null) {
                    // Shown only when a resource question exists without complete details; the
                    // text is English and names the question description.
                    shortToast(String.format("No details found for %s Question. Please fill the details to approve.",
                            resourceQuestion.description));
                }
            } else {
                shortToast(profile.literals.lbl_inspection_loading);
            }
        }
    }

    /**
     * Opens the notes dialog with 4, which onActivityChanged routes to startSendBackProcess;
     * unlike approve and close, no resource check is made.
     */
    private void showSendBackDialog() {
        if (inspectionLoadComplete) {
            InspectionNotesFragment notesFragment = InspectionNotesFragment.newInstance(4, currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
            notesFragment.setInspectionChangeListener(this);
            notesFragment.show(requireActivity().getSupportFragmentManager(), "ApproveDialogFragment");
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Stores the notes on currentInspection and posts the whole record to sendBackIncident. On
     * success it shows a new progress dialog and sends message 3, which removes the local copy and
     * closes the screen.
     */
    private void startSendBackProcess(String msg) {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            pd = getProgressDialog(requireActivity(), getString(R.string.loading));
            pd.show();
            currentInspection.notes = msg;
            APIUtils.getAPIService().sendBackIncident(Utils.getTokenString(requireActivity()),
                    "application/json", currentInspection).enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> respnose) {
                    pd.dismiss();
                    if (respnose.isSuccessful()) {
                        shortToast(profile.literals.lbl_sendback_inspection_success);
                        pd = getProgressDialog(requireActivity(), getString(R.string.delete_data));
                        pd.show();

                        Message msg = mServiceHandler.obtainMessage();
                        msg.what = 3;
                        mServiceHandler.sendMessage(msg);
                    } else if (respnose.code() == 401) {
                        // On 401 the re-login dialog appears only when BaseActivity reports an
                        // expired token; otherwise nothing is shown.
                        if (((BaseActivity) requireActivity()).hasTokenExpired()) {
                            ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                        }
                    } else {
                        Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    pd.cancel();
                    Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(requireActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Changing the site clears the resource question's ids (see onSiteChanged), so a warning is
     * shown first, but only when that question already has a resourceInformationId.
     */
    private void showUpdateSiteDialog() {
        if (inspectionLoadComplete) {
            Question resourceQuestion = getResourceQuestion();
            if (resourceQuestion == null) {
                updateSiteForInspection();
            } else {
                if (resourceQuestion.resourceDetails != null
                        && resourceQuestion.resourceDetails.resourceInformationId != null) {
                    showResourceChangeDialog(resourceQuestion.description);
                } else {
                    updateSiteForInspection();
                }
            }
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Confirmation that names the affected question; the message uses Locale.ENGLISH and "yes"
     * continues to the site picker.
     */
    private void showResourceChangeDialog(String qName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.update_site);
        builder.setMessage(String.format(Locale.ENGLISH, "%s question has resource information based on current site." +
                " Updating the site would remove this selection. Do you wish to continue?", qName));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                updateSiteForInspection();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Registers this fragment as the picker's listener, so onSiteChanged receives the chosen site
     * and zone.
     */
    private void updateSiteForInspection() {
        inspectionView.clearFocus();
        UpdateSiteFragment siteFragment = UpdateSiteFragment.newInstance();
        siteFragment.setSiteChangedListener(this);
        siteFragment.show(requireActivity().getSupportFragmentManager(), "ApproveDialogFragment");
    }

    /**
     * Needs both a loaded form and a network; the missing network is reported first, then loading.
     * SendEmailActivity receives SEND_EMAIL set to 1.
     */
    private void sendInspectionViaEmail() {
        if (inspectionLoadComplete && NetworkConnection.isConnectedToNetwork(requireActivity())) {
            Intent intent = new Intent(requireActivity(), SendEmailActivity.class);
            intent.putExtra("SEND_EMAIL", 1);
            startActivity(intent);
        } else {
            if (!NetworkConnection.isConnectedToNetwork(requireActivity())) {
                shortToast(R.string.no_connection);
            } else {
                shortToast(profile.literals.lbl_inspection_loading);
            }
        }
    }

    /**
     * Opens the details screen once loaded; no data is passed through the intent.
     */
    private void showInspectionDetails() {
        if (inspectionLoadComplete) {
            final Intent intent = new Intent(requireActivity(), InspectionDetailsActivity.class);
            startActivity(intent);
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Opens the comments screen once loaded; no data is passed through the intent.
     */
    private void showInspectionComments() {
        if (inspectionLoadComplete) {
            final Intent intent = new Intent(requireActivity(), CommentsActivity.class);
            startActivity(intent);
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Same resource gate as closeIncident; the notes dialog is created with 1, which
     * onActivityChanged routes to approveInspectionToServer, and approver comments show per
     * showApproverComments.
     */
    private void approveInspection() {
        if (inspectionLoadComplete) {
            Question resourceQuestion = getResourceQuestion();

            if (checkIncidentComplete(resourceQuestion)) {
                inspectionView.clearFocus();
                InspectionNotesFragment notesFragment = InspectionNotesFragment.newInstance(1, currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
                notesFragment.setInspectionChangeListener(this);
                notesFragment.setNotesVisibility(currentInspection.showApproverComments);
                notesFragment.show(requireActivity().getSupportFragmentManager(), "ApproveDialogFragment");
            } else if (resourceQuestion != null) {
                shortToast(String.format("No details found for %s Question. Please fill the details to approve.",
                        resourceQuestion.description));
            }
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Equivalent to: no question gives true, otherwise resourceDetails is non-null and
     * resourceInformationId is non-empty. Example: details present with an empty id give false,
     * and null details give false.
     */
    private boolean checkIncidentComplete(Question question) {
        if (question == null) {
            return true;
        } else {
            return !(question.resourceDetails != null && TextUtils.isEmpty(question.resourceDetails.resourceInformationId)) && question.resourceDetails != null;
        }
    }

    /**
     * Returns the first RESOURCE-type question, scanning categories and then their questions in
     * order, and null when there is none; the break and the outer check stop at the first match.
     */
    private Question getResourceQuestion() {
        Question question = null;
        for (QuestionCategory qCategory : currentInspection.accountQuestionCategories) {
            for (Question q : qCategory.accountQuestions) {
                if (q.questionTypeId == QuestionTypes.RESOURCE.getQuestionTypeId()) {
                    question = q;
                    break;
                }
            }
            if (question != null) break;
        }
        return question;
    }

    /**
     * Notes dialog created with 3, which onActivityChanged routes to
     * submitReturnInspectionToServer.
     */
    private void returnInspection() {
        if (inspectionLoadComplete) {
            InspectionNotesFragment notesFragment = InspectionNotesFragment.newInstance(3, currentInspection.inspectionId, currentInspection.modelWorkFlowStepId);
            notesFragment.setInspectionChangeListener(this);
            notesFragment.show(requireActivity().getSupportFragmentManager(), "ApproveDialogFragment");
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Validation and video sizing use the application's current inspection, while
     * proceedForSubmission and the submit dialog use the field; myRunnable and
     * loadCurrentInspectionData store the field into the application, so after loading both refer
     * to the same object.
     */
    private void submitInspection(int submitType) {
        Inspection currentInspection = getYottaApplication().getCurrentInspection();
        inspectionSubmissionType = submitType;
        if (inspectionLoadComplete) {
            inspectionView.clearFocus();
            boolean mandatoryAnswered = checkIfAllRequiredQuestionsAnswered(currentInspection.accountQuestionCategories);
            boolean ansValidation = checkIfAllAnsweresAreValid(currentInspection.accountQuestionCategories);
            YLog.d("Checking Conditions", String.format(Locale.ENGLISH, "Mandatory:%s Valid:%s", mandatoryAnswered, ansValidation));
            // Both checks run before the service check, and the else-if chain reports in this
            // order: missing mandatory answers, then invalid answers, then a submission already
            // running. Example: everything answered and valid while the service runs shows
            // lbl_error_multiple_inspection_submit.
            if (mandatoryAnswered && ansValidation && (!isSubmissionInProgress())) {
                // Any total video size above zero megabytes asks for confirmation first.
                double fMb = getVideoFilesSize(currentInspection);
                if (fMb > 0) {
                    showVideoFilesAlert(fMb);
                } else {
                    proceedForSubmission();
                }
            } else if (!mandatoryAnswered) {
                longToast(R.string.mandatory_string);
            } else if (!ansValidation) {
                longToast(R.string.valid_answers_string);
            } else {
                longToast(profile.literals.lbl_error_multiple_inspection_submit);
            }
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Update path used by the update dialog: it skips answer validation and sets
     * INSPECTION_UPDATE, so proceedForSubmission saves flags 0 and 5 and turns flag 2 into an
     * approve-update.
     */
    public void updateInspection() {
        Inspection currentInspection = getYottaApplication().getCurrentInspection();
        inspectionSubmissionType = YottaConstants.INSPECTION_UPDATE;
        getYottaApplication().setCurrentInspection(currentInspection);
        double fMb = getVideoFilesSize(currentInspection);
        if (fMb > 0) {
            showVideoFilesAlert(fMb);
        } else {
            proceedForSubmission();
        }
    }

    /**
     * Non-cancelable upload warning; "%.0f" rounds the size to whole megabytes, so 12.0 prints as
     * "12". "Yes" continues with proceedForSubmission.
     */
    private void showVideoFilesAlert(double fSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.upload_alert));
        builder.setMessage(String.format(Locale.ENGLISH, "%s %.0f %s", getString(R.string.submission_part1), fSize, getString(R.string.submission_part2)));
        builder.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                proceedForSubmission();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Blocks a second submission while SubmitInspectionService reports that it is running.
     */
    private boolean isSubmissionInProgress() {
        return SubmitInspectionService.isServiceRunning(requireActivity());
    }

    /**
     * Adds up the local video files attached to each question, skipping videos without a
     * localPath.
     */
    private double getVideoFilesSize(Inspection currentInspection) {
        double totalMb = 0;
        for (QuestionCategory category : currentInspection.accountQuestionCategories) {
            for (Question question : category.accountQuestions) {
                List<Video> videos = question.attachments.videos;
                if (videos != null && videos.size() > 0) {
                    for (Video vid : videos) {
                        if (vid.localPath != null) {
                            totalMb += getFileSizeinMB(new File(vid.localPath));
                        }
                    }
                }
            }
        }
        return totalMb;
    }

    /**
     * Converts bytes to megabytes by dividing by 1024*1024; a missing file counts as 0 because
     * File.length returns 0 for it.
     */
    private double getFileSizeinMB(File file) {
        return file.length() / (1024 * 1024);
    }

    /**
     * Checks the service again, because a confirmation dialog may have stayed open while another
     * submission started. It routes by inspectionSubmissionType and then by flag.
     */
    private void proceedForSubmission() {
        if (!isSubmissionInProgress()) {
            if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT) {
                // A plain submit at assignment level 1 first asks for assignees: the group picker
                // when group assignment is enabled, otherwise the user picker, both created with
                // type 1 and non-cancelable.
                if (currentInspection.assignmentProcessRequired &&
                        currentInspection.assignmentLevelId == 1) {
                    if(currentInspection.enableGroupAssignment){
                        SubmitWithGroupsFragment groupsFragment =
                                SubmitWithGroupsFragment.newInstance(1, false);
                        groupsFragment.setCancelable(false);
                        groupsFragment.show(requireActivity().getSupportFragmentManager(), "NoticeDialogFragment");
                    }else {
                        SubmitWithAssignFragment assignFragment = SubmitWithAssignFragment.newInstance(1, false);
                        assignFragment.setCancelable(false);
                        assignFragment.show(requireActivity().getSupportFragmentManager(), "NoticeDialogFragment");
                    }
                } else {
                    showDirectSubmitDialog();
                }
            } else if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT_CLOSE) {
                showDirectSubmitDialog();
            } else {
                if (currentInspection.flag == 5 || currentInspection.flag == 0) {
                    saveInspectionToServer();
                } else if (currentInspection.flag == 2) {
                    if (inspectionSubmissionType != YottaConstants.INSPECTION_APPROVE) {
                        inspectionSubmissionType = YottaConstants.INSPECTION_APPORVE_UPDATE;
                    }
                    updateInspectionInServer();
                }
            }
        } else {
            longToast(profile.literals.lbl_error_multiple_inspection_submit);
        }
    }
    /**
     * Reassignment uses type 2 and registers this fragment as the listener, so the choice comes
     * back through onIncidentAssigned or onIncidentGroupsAssigned.
     */
    private void reassignIncident(){
           if(currentInspection.enableGroupAssignment){
               SubmitWithGroupsFragment groupsFragment =
                       SubmitWithGroupsFragment.newInstance(2,false);
               groupsFragment.setIncidentAssignListener(this);
               groupsFragment.setCancelable(false);
               groupsFragment.show(requireActivity().getSupportFragmentManager(), "AssignGroupsFragment ");
           }else {
               SubmitWithAssignFragment assignFragment = SubmitWithAssignFragment.newInstance(2, false);
               assignFragment.setIncidentAssignListener(this);
               assignFragment.setCancelable(false);
               assignFragment.show(requireActivity().getSupportFragmentManager(), "NoticeDialogFragment");
           }
    }

    /**
     * Hands the work to SubmitInspectionService with the submission type and closes the screen at
     * once. From Android O the service must be started with startForegroundService.
     */
    private void saveInspectionToServer() {
        Intent svcIntent = new Intent(requireActivity(), SubmitInspectionService.class);
        svcIntent.putExtra("INSPECTION_SUBMISSION", inspectionSubmissionType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().startForegroundService(svcIntent);
        } else {
            requireActivity().startService(svcIntent);
        }
        requireActivity().finish();
    }

    /**
     * Same launch as saveInspectionToServer; it is used for flag-2 updates and for reassignment.
     */
    private void updateInspectionInServer() {
        Intent svcIntent = new Intent(requireActivity(), SubmitInspectionService.class);
        svcIntent.putExtra("INSPECTION_SUBMISSION", inspectionSubmissionType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireActivity().startForegroundService(svcIntent);
        } else {
            requireActivity().startService(svcIntent);
        }
        requireActivity().finish();
    }

    /**
     * Metadata editing is forwarded to the host only for top-level inspections (parentInspectionId
     * 0); child inspections show the restricted literal.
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
     * Fetches the full incident by id when the held copy is view-only or lacks its model or
     * categories, then replaces currentInspection and renders it. The form starts disabled and is
     * enabled only when an editable local copy is created.
     */
    private void loadCurrentInspectionData(int inspectionId) {
        APIUtils.getAPIService().getIncidentUsingId(Utils.getTokenString(requireActivity()),
                inspectionId).enqueue(new Callback<Inspection>() {
            @Override
            public void onResponse(@NonNull Call<Inspection> call, @NonNull Response<Inspection> response) {
                progress.setVisibility(View.GONE);
                // The fragment must still be added or visible, otherwise a successful response is
                // treated like an error and falls through to the toast branch.
                if (response.isSuccessful() && response.body() != null && (isAdded() || isVisible())) {
                    Inspection insp = response.body();
                    // Category scores are shown only for models with a positive weightageTypeId.
                    if (insp.weightageTypeId > 0) {
                        inspectionView.setShowCategoryScores(true);
                    }
                    fillAnswerEssentials(insp);
                    inspectionView.setInspectionEnabled(false);
                    // flag, viewOnly and lastActivityId are copied from the object this screen
                    // opened with, so the menu and later reconciliation keep using those values.
                    insp.flag = currentInspection.flag;
                    insp.viewOnly = currentInspection.viewOnly;
                    insp.lastActivityId = currentInspection.lastActivityId;
                    currentInspection = insp;
                    // For flag 2 a read-only assigner entry for this user at first level turns the
                    // incident into cc, which hides the approval actions.
                    if (currentInspection.flag == 2) {
                        if (checkIfReadOnly(currentInspection.inspectionAssigners)) {
                            currentInspection.ccIncident = true;
                        }
                    }
                    Inspection savedInsp = getInspectionById(currentInspection.inspectionId);

                    // The user's own record in the IN_PROGRESS state, with no stored copy, is
                    // marked local, saved and made editable; every other fetched record stays
                    // read-only.
                    if (!currentInspection.viewOnly && savedInsp == null &&
                            currentInspection.flag == InspectionState.IN_PROGRESS.ordinal() &&
                            currentInspection.createdBy == profile.userId) {
                        currentInspection.isLocal = true;
                        controller.saveInspection(currentInspection);
                        inspectionView.setInspectionEnabled(true);
                    }
                    ((YottaApplication) requireActivity().getApplication()).setCurrentInspection(currentInspection);
                    inspectionView.setInspectionContent(currentInspection, null);
                    // Queues viewUpdate to finish loading and refresh the menu for the replaced
                    // record.
                    inspectionView.post(viewUpdate);
                    if (currentInspection != null) {
                        ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(currentInspection.inspectionName);
                    }
                    if (inspectionView != null) {
                        // Resume is forwarded again because this callback can arrive after the
                        // fragment's own onResume has already passed.
                        inspectionView.onResume();
                    }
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
    }

    /**
     * Returns true only at first level when this user's assigner entry is read-only; a null list
     * or a user not in the list gives false.
     */
    private boolean checkIfReadOnly(ArrayList<IncidentAssigner> inspectionAssigners) {
        if (currentInspection.isAtFirstLevelApprover && inspectionAssigners != null) {
            for (IncidentAssigner assigner : inspectionAssigners) {
                if (assigner.userId == profile.userId) {
                    if (assigner.isReadOnly) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans every stored inspection and keeps the last one with a matching positive id; records
     * with ids of 0 or below never match.
     */
    private Inspection getInspectionById(int inspectionId) {
        Inspection inspection = null;
        List<Inspection> allInspections = controller.getAllInspections();
        for (Inspection insp : allInspections) {
            if (insp.inspectionId > 0) {
                if (insp.inspectionId == inspectionId) {
                    inspection = insp;
                }
            }
        }
        return inspection;
    }

    /**
     * Routes the notes dialog result by the flag it was created with: 1 approve, 3 return, 4 send
     * back, 5 close; other values are ignored.
     */
    @Override
    public void onActivityChanged(int flag, String message) {
        if (flag == 1) {
            approveInspectionToServer(flag, message);
        } else if (flag == 3) {
            submitReturnInspectionToServer(flag, message);
        } else if (flag == 4) {
            startSendBackProcess(message);
        } else if (flag == 5) {
            closeIncident(message);
        }
    }

    /**
     * Closing from the approval workflow is submitted as INSPECTION_APPROVE with closeIncident
     * set, so it goes through the same validation and the flag-2 service start.
     */
    private void closeIncident(String message) {
        currentInspection.notes = message;
        currentInspection.closeIncident = true;
        getYottaApplication().setCurrentInspection(currentInspection);
        submitInspection(YottaConstants.INSPECTION_APPROVE);
    }

    /**
     * Plain approval: closeIncident is cleared so an earlier close attempt on the same object does
     * not carry over.
     */
    private void approveInspectionToServer(int flag, String msg) {
        currentInspection.notes = msg;
        currentInspection.closeIncident = false;
        getYottaApplication().setCurrentInspection(currentInspection);
        submitInspection(YottaConstants.INSPECTION_APPROVE);
    }

    /**
     * Posts a small InspectionActivity (flag, id, workflow step, notes) to returnIncident instead
     * of the whole record; on success message 3 removes the local copy and closes the screen.
     */
    private void submitReturnInspectionToServer(int flag, String msg) {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            pd = getProgressDialog(requireActivity(), getString(R.string.loading));
            pd.show();
            InspectionActivity activity = new InspectionActivity();
            activity.flag = flag;
            activity.inspectionId = currentInspection.inspectionId;
            activity.modelWorkFlowStepId = currentInspection.modelWorkFlowStepId;
            activity.notes = msg;
            APIUtils.getAPIService().returnIncident(Utils.getTokenString(requireActivity()),
                    "application/json", activity).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    pd.cancel();
                    if (response.isSuccessful()) {
                        shortToast(profile.literals.lbl_return_inspection_success);
                        pd = getProgressDialog(requireActivity(), getString(R.string.delete_data));
                        pd.show();

                        Message msg = mServiceHandler.obtainMessage();
                        msg.what = 3;
                        mServiceHandler.sendMessage(msg);
                    } else if (response.code() == 401) {
                        if (((BaseActivity) requireActivity()).hasTokenExpired()) {
                            ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                        }
                    } else {
                        Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    pd.cancel();
                    Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(requireActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false as soon as a visible required answer is missing. The inner loop condition
     * stops on false, and every later category's loop exits at once, so a false result is never
     * reset. Example: the second question of the first category unanswered gives false without
     * checking the remaining categories.
     */
    private boolean checkIfAllRequiredQuestionsAnswered(List<QuestionCategory> categories) {
        boolean mandatoryChecked = true;
        for (QuestionCategory category : categories) {
            List<Question> questions = category.accountQuestions;
            for (int i = 0; i < questions.size() && mandatoryChecked; i++) {
                Question question = questions.get(i);
                final boolean mandatory = isQuestionMandatory(question);
                // Visible, editable multi-text questions require each box flagged isRequired,
                // whatever the question's own isRequired says.
                if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId() && question.isQuestionVisible&&isQuestionEditable(question)) {
                    mandatoryChecked = checkAllEntriesAnswered(question);
                } else if (question.questionTypeId == QuestionTypes.RESOURCE.getQuestionTypeId() && question.isQuestionVisible) {
                    if (mandatory) {
                        mandatoryChecked = checkIfResourceAttached(question, (currentInspection.flag == 2));
                    }
                } else if (mandatory && question.isQuestionVisible && !question.isAnswered) {
                    mandatoryChecked = false;
                }
            }

        }
        return mandatoryChecked;
    }

    /**
     * Picks the permission model by stage: the submitter step for flags 0, 5 and 1, the next step
     * for flag 2 when there is one, otherwise 0. Visible means creator with edit permission and
     * submit right, or view permission with the pending right.
     */
    private boolean isQuestionVisible(Question question) {
        QuestionPermissionsModel qPermissions = null;
        if (currentInspection.flag == 0 ||
                currentInspection.flag == 5 || currentInspection.flag == 1) {
            int stepId = currentInspection.getModelStepIdForSubmitter();
            qPermissions = question.getPermissionModel(stepId);
        } else if (currentInspection.flag == 2 && currentInspection.nextStep != null) {
            qPermissions = question.getPermissionModel(currentInspection.nextStep.modelWorkFlowStepId);
        } else {
            qPermissions = question.getPermissionModel(0);
        }

        boolean submitterPermission = currentInspection.createdBy == profile.userId && qPermissions != null && qPermissions.questionEdit && profile.inspectionRights.submit == 1;
        boolean approverPermission = qPermissions != null && qPermissions.questionView && profile.inspectionRights.pending == 1;
        return (submitterPermission || approverPermission);
    }

    /**
     * Required only counts when the current user may edit the question at this stage.
     */
    private boolean isQuestionMandatory(Question question) {
        return question.isRequired && isQuestionEditable(question);
    }

    /**
     * Same stage choice as isQuestionVisible, but the approver path needs edit permission rather
     * than view permission.
     */
    private boolean isQuestionEditable(Question question) {
        QuestionPermissionsModel qPermissions = null;
        if (currentInspection.flag == 0 ||
                currentInspection.flag == 5 || currentInspection.flag == 1) {
            int stepId = currentInspection.getModelStepIdForSubmitter();
            qPermissions = question.getPermissionModel(stepId);
        } else if (currentInspection.flag == 2 && currentInspection.nextStep != null) {
            qPermissions = question.getPermissionModel(currentInspection.nextStep.modelWorkFlowStepId);
        } else {
            qPermissions = question.getPermissionModel(0);
        }
        boolean submitterPermission = currentInspection.createdBy == profile.userId && qPermissions != null && qPermissions.questionEdit && profile.inspectionRights.submit == 1;
        boolean approverPermission = qPermissions != null && qPermissions.questionEdit && profile.inspectionRights.pending == 1;
        return (submitterPermission || approverPermission);
    }

    /**
     * Walks all questions and stops at the first invalid one, with the same loop-condition latch
     * as the mandatory check.
     */
    private boolean checkIfAllAnsweresAreValid(ArrayList<QuestionCategory> categories) {
        boolean valid = true;
        for (QuestionCategory category : categories) {
            List<Question> questions = category.accountQuestions;
            for (int i = 0; i < questions.size() && valid; i++) {
                Question question = questions.get(i);
                if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId() && isQuestionVisible(question)) {
                    valid = checkAllEntriesRight(question);
                } else if (question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId()) {
                    if (question.enableTimeRange && question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
                        PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
                        if (possibleAnswer.answer == null || possibleAnswer.temperatureAnswer == null) {
                            valid = false;
                        }
                    }
                } else if (question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
                    // Date checks run only on flags 0 and 5, for visible questions with validation
                    // id 1 and a non-empty answer.
                    if ((currentInspection.flag == 0 || currentInspection.flag == 5)
                            && question.isDataValidationRequired && question.dateValidationId == 1 && isQuestionVisible(question)) {
                        if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
                            PossibleAnswer possibleAnswer = question.accountPossibleAnswers.get(0);
                            if (possibleAnswer != null && !TextUtils.isEmpty(possibleAnswer.answer)) {
                                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                                Date answerDate = new Date();
                                Calendar calendar = Calendar.getInstance();
                                // Time fields are zeroed on both dates so the difference counts
                                // whole days from midnight to midnight.
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                Date today = calendar.getTime();
                                try {
                                    answerDate = sdf.parse(possibleAnswer.answer);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    today = new Date();
                                }
                                // The parsed date is normalised the same way as today before
                                // subtracting.
                                calendar.setTime(answerDate);
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                Date today2 = calendar.getTime();
                                long diff = today2.getTime() - today.getTime();
                                // TimeUnit.convert truncates toward zero. Example: an answer three
                                // days after today gives 3, which fails when minLength is 5; past
                                // dates give negative values.
                                long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                if (days < question.minLength) {
                                    Toast.makeText(requireActivity(), String.format("%s question has invalid answer", question.description), Toast.LENGTH_SHORT).show();
                                    valid = false;
                                }
                            }
                        }
                    }
                } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.questionTypeId || question.questionTypeId == QuestionTypes.STATIC.questionTypeId) {
                    if (question.isTableAnswersInValid || (!question.isAnswerValid && isQuestionVisible(question))) {
                        valid = false;
                    }
                } else {
                    // Any other type fails when visible and its isAnswerValid flag is false.
                    if (!question.isAnswerValid && isQuestionVisible(question)) {
                        valid = false;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Only boxes with a validation id and a non-empty value are judged; empty boxes never fail
     * here.
     */
    private boolean checkAllEntriesRight(Question question) {
        boolean valid = true;
        for (InspectionMultiTextBox textBox : question.multiTextBoxes) {
            if (textBox.dataValidationId > 0) {
                if (!TextUtils.isEmpty(textBox.value)) {
                    if (!textBox.isAnswerValid) {
                        valid = false;
                        YLog.d(TAG, "Multi Answer wrong");
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Stops at the first required box without an answer; boxes not flagged isRequired are ignored.
     */
    private boolean checkAllEntriesAnswered(Question question) {
        boolean mandatoryChecked = true;
        for (InspectionMultiTextBox textBox : question.multiTextBoxes) {
            if (textBox.isRequired) {
                if (!textBox.isAnswered) {
                    mandatoryChecked = false;
                    break;
                }
            }
        }
        return mandatoryChecked;
    }

    /**
     * For flag 2 a resourceId is required. Before that, the details must exist and at least one of
     * resourceId, firstName or lastName must be non-empty.
     */
    private boolean checkIfResourceAttached(Question question, boolean phaseTwo) {
        boolean valid = true;
        if (phaseTwo) {
            if (question.resourceDetails == null || TextUtils.isEmpty(question.resourceDetails.resourceId)) {
                valid = false;
            }
        } else {
            if (question.resourceDetails == null) {
                valid = false;
            } else {
                if (TextUtils.isEmpty(question.resourceDetails.resourceId)
                        && TextUtils.isEmpty(question.resourceDetails.firstName)
                        && TextUtils.isEmpty(question.resourceDetails.lastName)) {
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Deletes the record's files before its store entry; called on the background thread for
     * messages 2 and 3 and on the main thread in the edit flows.
     */
    private void removeInspection() {
        currentInspection.deleteFilesForInspections();
        controller.deleteInspection(currentInspection);
        YLog.d(TAG, "Inspection Deleted");
    }

    /**
     * Final submit confirmation; the title uses the close literal for SUBMIT_CLOSE and the submit
     * literal otherwise.
     */
    private void showDirectSubmitDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
        if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT_CLOSE) {
            alertDialog.setTitle(profile.literals.lbl_close_inspection);
        } else {
            alertDialog.setTitle(profile.literals.lbl_submit_inspection);
        }
        alertDialog.setMessage(profile.literals.lbl_inspection_submit_text);
        alertDialog.setCancelable(false)
                .setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Uses the application's profile; when it is present, both createdBy and
                        // lastSubmittedBy are stamped with the current user.
                        UserProfile profile = getYottaApplication().getProfile();
                        if (profile != null) {
                            currentInspection.createdBy = profile.userId;
                            currentInspection.lastSubmittedBy = profile.userId;
                            if (inspectionSubmissionType == YottaConstants.INSPECTION_SUBMIT_CLOSE) {
                                currentInspection.closeIncident = true;
                            } else {
                                currentInspection.closeIncident = false;
                            }
                        }
                        // The record is marked as in process and saved locally before the service
                        // starts and the screen closes.
                        currentInspection.isSubmissionInProcess = true;
                        getYottaApplication().setCurrentInspection(currentInspection);
                        controller.saveInspection(currentInspection);
                        saveInspectionToServer();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Local-only delete: message 2 removes the local copy and its files, then closes the screen.
     */
    private void showDeleteDraftDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
        alertDialog.setTitle(getString(R.string.delete));
        alertDialog.setMessage(getString(R.string.delete_local_data));
        alertDialog.setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        pd = getProgressDialog(requireActivity(), getString(R.string.delete_data));
                        pd.show();

                        Message msg = mServiceHandler.obtainMessage();
                        msg.what = 2;
                        mServiceHandler.sendMessage(msg);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Confirmation for deleting an in-progress record on the server before it is removed locally.
     */
    private void showDeleteInprogressDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
        alertDialog.setTitle(getString(R.string.delete));
        alertDialog.setMessage(profile.literals.lbl_delete_inprogress_data);
        alertDialog.setCancelable(false)
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        deleteInspectionFromServer();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Reload needs a network; message 2 then removes the local copy and closes the screen.
     */
    private void showReloadDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
        alertDialog.setTitle(getString(R.string.reload));
        alertDialog.setMessage(profile.literals.lbl_reload_data);
        alertDialog.setCancelable(false)
                .setPositiveButton(getString(R.string.reload), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (getActivity() != null && NetworkConnection.isConnectedToNetwork(getActivity())) {
                            pd = getProgressDialog(requireActivity(), getString(R.string.delete_data));
                            pd.show();
                            Message msg = mServiceHandler.obtainMessage();
                            msg.what = 2;
                            mServiceHandler.sendMessage(msg);
                        } else {
                            shortToast(R.string.no_connection);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Refused while a submission is running; otherwise "yes" goes through updateInspection.
     */
    private void showUpdateInspectionDialog() {
        if (!isSubmissionInProgress()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
            alertDialog.setTitle(getString(R.string.update));
            alertDialog.setMessage(getString(R.string.update_local_data));
            alertDialog.setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            updateInspection();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = alertDialog.create();
            alert.show();
        } else {
            shortToast(profile.literals.lbl_error_multiple_inspection_submit);
        }
    }

    /**
     * Applies the picked site to currentInspection: zoneId comes from the site while the zone
     * description comes from the zone.
     */
    @Override
    public void onSiteChanged(Site site, Zone zone) {
        currentInspection.siteId = site.siteId;
        currentInspection.site = site.description;
        currentInspection.zoneId = site.zoneId;
        currentInspection.zone = zone.description;
        Question resourceQuestion = getResourceQuestion();
        // Clears both resource ids so a resource chosen for the old site is not kept; the record
        // is saved only on this branch.
        if (resourceQuestion != null && resourceQuestion.resourceDetails != null) {
            resourceQuestion.resourceDetails.resourceInformationId = null;
            resourceQuestion.resourceDetails.resourceId = null;
            controller.saveInspection(currentInspection);
        }
    }

    /**
     * Non-cancelable server delete; success moves to local removal with message 2, a 401 with an
     * expired token prompts re-login, and other error codes show nothing.
     */
    private void deleteInspectionFromServer() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            pd = getProgressDialog(requireActivity(), getString(R.string.delete_data));
            pd.show();
            pd.setCancelable(false);
            APIUtils.getAPIService().deleteIncident(Utils.getTokenString(requireActivity()),
                    currentInspection.inspectionId).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    pd.cancel();
                    if (response.isSuccessful()) {
                        pd = getProgressDialog(requireActivity(), getString(R.string.delete_data));
                        pd.show();
                        pd.setCancelable(false);
                        Message msg = mServiceHandler.obtainMessage();
                        msg.what = 2;
                        mServiceHandler.sendMessage(msg);
                    } else {
                        if (response.code() == 401) {
                            if (((BaseActivity) requireActivity()).hasTokenExpired()) {
                                ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    pd.cancel();
                    Toast.makeText(requireActivity(), R.string.activity_failure, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            longToast(R.string.no_connection);
        }
    }

    /**
     * Derives the isAnswered flags from the loaded answers so the mandatory check works on records
     * that were not filled on this device. It also makes every non-follow-up question visible.
     */
    private void fillAnswerEssentials(Inspection inspection) {
        for (QuestionCategory category : inspection.accountQuestionCategories) {
            for (Question question : category.accountQuestions) {
                if (!question.isFollowUpQuestion) {
                    if (!question.isQuestionVisible) {
                        question.isQuestionVisible = true;
                    }
                }
                // Text-like types count as answered when their answer string is non-empty.
                if (question.questionTypeId == QuestionTypes.TEXT.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.MULTI_LINE_TEXT.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.SEVERITY.getQuestionTypeId()) {
                    if (!TextUtils.isEmpty(question.answer)) {
                        question.isAnswered = true;
                    }
                } else if (question.questionTypeId == QuestionTypes.MULTIPLE_CHOICE.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.CHECK_BOXES.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.SPINNER.getQuestionTypeId()) {
                    // The first selected choice marks the question answered and expands that
                    // choice's follow-up questions; the loop stops after it.
                    List<PossibleAnswer> pAnwsers = question.accountPossibleAnswers;
                    boolean ansFlag = false;
                    if (pAnwsers != null && pAnwsers.size() > 0) {
                        for (int i = 0; i < pAnwsers.size() && ansFlag == false; i++) {
                            PossibleAnswer pAnswer = pAnwsers.get(i);
                            if (pAnswer.value) {
                                question.isAnswered = true;
                                if (pAnswer.followUpQuestions != null) {
                                    inspection.checkAndUpdateFollowups(pAnswer);
                                }
                                ansFlag = true;
                            }
                        }
                    }
                } else if (question.questionTypeId == QuestionTypes.SCALE.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.DATE.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.TIME.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId() ||
                        question.questionTypeId == QuestionTypes.TEMPERATURE_GRID.getQuestionTypeId()) {
                    // These types count as answered once any possible answer is stored.
                    if (question.accountPossibleAnswers != null && question.accountPossibleAnswers.size() > 0) {
                        question.isAnswered = true;
                    }
                } else if (question.questionTypeId == QuestionTypes.MULTI_TEXT.getQuestionTypeId()) {
                    // A box with a value is marked answered; ansFlag holds the result of the last
                    // box when the loop ends.
                    boolean ansFlag = false;
                    for (InspectionMultiTextBox textBox : question.multiTextBoxes) {
                        if (!TextUtils.isEmpty(textBox.value)) {
                            ansFlag = true;
                        } else {
                            ansFlag = false;
                        }
                        if (ansFlag) {
                            textBox.isAnswered = true;
                        }
                    }
                    if (ansFlag) {
                        question.isAnswered = true;
                    }
                } else if (question.questionTypeId == QuestionTypes.TABLE_VIEW.getQuestionTypeId()
                        || question.questionTypeId == QuestionTypes.STATIC.getQuestionTypeId()) {
                    // Table and static questions count as answered once they have rows.
                    if (question.tableViewRows != null && question.tableViewRows.size() > 0) {
                        question.isAnswered = true;
                    }
                } else if (question.questionTypeId == QuestionTypes.RESOURCE.getQuestionTypeId()) {
                    // A resource question counts as answered once any resourceDetails exist,
                    // whatever its ids.
                    if (question.resourceDetails != null) {
                        question.isAnswered = true;
                    }
                }
            }
        }
    }

    /**
     * True when the rights object for the active service has pending set to 1; a null rights
     * object gives false.
     */
    private boolean isUserApprover() {
        boolean flag = false;
        if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
            InspectionRights inspRights = profile.inspectionRights;
            if (inspRights != null) {
                if (inspRights.pending == 1) {
                    flag = true;
                }
            }
        } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
            ProjectInspectionRights pRights = profile.pInsRights;
            if (pRights != null) {
                if (pRights.pending == 1) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * True when any assigner entry carries this user's id.
     */
    private boolean isIncidentAssignedToMe() {
        boolean isAssigned = false;
        if (currentInspection != null && currentInspection.inspectionAssigners != null) {
            for (IncidentAssigner assigner : currentInspection.inspectionAssigners) {
                if (assigner.userId == profile.userId) {
                    isAssigned = true;
                }
            }
        }
        return isAssigned;
    }

    /**
     * Reads inspectionRights whatever the active service is; admin must equal 1.
     */
    private boolean isUserAdmin() {
        boolean flag = false;
        if (profile.inspectionRights != null) {
            if (profile.inspectionRights.admin == 1) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Dispatcher right from inspectionRights equal to 1 makes the user an assigner.
     */
    private boolean isUserAssigner() {
        boolean isAssigner = false;
        if (profile.inspectionRights != null) {
            if (profile.inspectionRights.dispatcher == 1) {
                isAssigner = true;
            }
        }
        return isAssigner;
    }

    /**
     * ReAssign right from inspectionRights equal to 1.
     */
    private boolean canUserReAssign(){
        boolean canReAssign = false;
        if (profile.inspectionRights != null) {
            if (profile.inspectionRights.reAssign == 1) {
                canReAssign= true;
            }
        }
        return canReAssign;
    }

    /**
     * Submit right from the rights object for the active service, equal to 1.
     */
    private boolean isUserSubmitter() {
        boolean isSubmitter = false;
        if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
            InspectionRights inspRights = profile.inspectionRights;
            if (inspRights != null) {
                if (inspRights.submit == 1) {
                    isSubmitter = true;
                }
            }
        } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
            ProjectInspectionRights pRights = profile.pInsRights;
            if (pRights != null) {
                if (pRights.submit == 1) {
                    isSubmitter = true;
                }
            }
        }
        return isSubmitter;
    }

    /**
     * Needs the updateSite right for the active service on a top-level inspection.
     */
    private boolean canUserChangeSite() {
        boolean isSubmitter = false;
        if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
            InspectionRights inspRights = profile.inspectionRights;
            if (inspRights != null) {
                if (inspRights.updateSite == 1 && currentInspection.parentInspectionId == 0) {
                    isSubmitter = true;
                }
            }
        } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
            ProjectInspectionRights pRights = profile.pInsRights;
            if (pRights != null) {
                if (pRights.updateSite == 1 && currentInspection.parentInspectionId == 0) {
                    isSubmitter = true;
                }
            }
        }
        return isSubmitter;
    }

    /**
     * Either the user-email or the group-email permission is enough.
     */
    private boolean canUserSendEmails() {
        return profile.allowUserEmails == 1 || profile.allowGroupEmails == 1;
    }

    /**
     * Stores the chosen assigners and notes, saves locally and starts the service as
     * INSPECTION_ASSIGN; the service start also finishes the screen.
     */
    @Override
    public void onIncidentAssigned(List<IncidentAssigner> assigners, int inspectionId, String message) {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            pd = getProgressDialog(requireActivity(), getString(R.string.loading));
            pd.show();
            currentInspection.inspectionAssigners = new ArrayList<>(assigners);
            currentInspection.notes = message;
            inspectionView.clearFocus();
            getYottaApplication().setCurrentInspection(currentInspection);
            controller.saveInspection(currentInspection);
            inspectionSubmissionType = YottaConstants.INSPECTION_ASSIGN;
            updateInspectionInServer();
        } else {
            Toast.makeText(requireActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entry point for rendering after reconciliation: a missing record or detached fragment closes
     * the screen with a toast.
     */
    private void updateUIwithInspection() {
        if (currentInspection == null || (!(isAdded() || isVisible()))) {
            shortToast(R.string.something_went_wrong);
            requireActivity().finish();
            return;
        }
        // View-only records and records without a model or categories are fetched from the server;
        // otherwise the held copy is rendered directly.
        if (currentInspection.viewOnly || currentInspection.accountInspectionModelId == null || currentInspection.accountQuestionCategories == null) {
            loadCurrentInspectionData(currentInspection.inspectionId);
        } else {
            if (currentInspection.weightageTypeId > 0) {
                inspectionView.setShowCategoryScores(true);
            }
            fillAnswerEssentials(currentInspection);
            // Flag -1 renders the form disabled.
            if (currentInspection.flag == -1) {
                inspectionView.setInspectionEnabled(false);
            }
            inspectionView.setInspectionContent(currentInspection, null);
            inspectionView.post(viewUpdate);
        }
    }

    /**
     * Stops the background thread and the event subscription that onAttach started.
     */
    @Override
    public void onDetach() {
        thread.quit();
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /**
     * Lists the model tags with the current selections; the adapter is attached only when tags
     * exist.
     */
    private void showTags() {
        if (inspectionLoadComplete) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(requireActivity());
            final View view = View.inflate(requireActivity(), R.layout.inspection_question_codes, null);
            builder.setView(view);
            ListView codesLv = view.findViewById(R.id.codes_listView);
            ArrayList<InspectionTags> qTags = currentInspection.modelTags;
            QuestionTagsAdapter tagsAdapter = new QuestionTagsAdapter(requireActivity(),
                    qTags, currentInspection.inspectionTags, areTagsEditable());
            if (qTags != null && qTags.size() > 0) {
                codesLv.setAdapter(tagsAdapter);
            }
            builder.setCancelable(false);
            builder.setTitle(R.string.tags_title);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Selections are written back only for editable records; view-only and cc
                    // incidents discard them.
                    if (!currentInspection.viewOnly && !currentInspection.ccIncident) {
                        currentInspection.inspectionTags = tagsAdapter.getSelectedTags(0);
                    }
                    dialog.cancel();
                }
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        } else {
            shortToast(profile.literals.lbl_inspection_loading);
        }
    }

    /**
     * Flag 5 lets only the creator edit tags; flags 1 and 4, view-only and cc records never allow
     * it; other flags always do.
     */
    private boolean areTagsEditable() {
        boolean isEditable = false;
        if (currentInspection.flag == 5) {
            if (currentInspection.createdBy == profile.userId) isEditable = true;
        } else if (currentInspection.flag != 1 &&
                currentInspection.flag != 4 &&
                !currentInspection.viewOnly && !currentInspection.ccIncident) {
            isEditable = true;
        }
        return isEditable;
    }

    /**
     * True when any workflow step has process type 1 and needs approval rights; a null step list
     * gives false.
     */
    private boolean isCloseEnabled() {

        boolean flag = false;
        if (currentInspection.modelWorkFlowSteps != null) {
            for (ModelNextStep step : currentInspection.modelWorkFlowSteps) {
                if (step.workFlowProcessTypeId == 1) {
                    if (step.approvalRightRequired) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Group reassignment: stores the groups and notes, passes the record to Utils.dumpInspection
     * under "Re_Assign.txt", saves locally and starts the service as INSPECTION_ASSIGN.
     */
    @Override
    public void onIncidentGroupsAssigned(List<IncidentGroup> groups, int inspectionId, String message) {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            pd = getProgressDialog(requireActivity(), getString(R.string.loading));
            pd.show();
            currentInspection.inspectionGroups = new ArrayList<>(groups);
            currentInspection.notes = message;
            Utils.dumpInspection(requireActivity(), currentInspection, "Re_Assign.txt");
            getYottaApplication().setCurrentInspection(currentInspection);
            controller.saveInspection(currentInspection);
            inspectionSubmissionType = YottaConstants.INSPECTION_ASSIGN;
            updateInspectionInServer();
        } else {
            Toast.makeText(requireActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the background thread; message 1 reconciles and then renders, messages 2 and 3
     * delete the local copy and close.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Drops the load when the fragment or activity has gone away.
                    if (currentInspection == null || (!isAdded()) || getActivity() == null || requireActivity().isFinishing()) {
                        return;
                    }
                    // Reconciles with a stored copy: flag 4 deletes it; flag 2 deletes it and its
                    // files when its flag or lastActivityId differs; in every other case the
                    // stored copy becomes the working record.
                    if (currentInspection.inspectionId > 0 && !currentInspection.viewOnly) {
                        Inspection insp = getInspectionById(currentInspection.inspectionId);
                        if (insp != null) {
                            if (currentInspection.flag == 4) {
                                // delete the locally saved copy
                                controller.deleteInspection(insp);
                            } else if (currentInspection.flag == 2 && insp.flag != 2) {
                                insp.deleteFilesForInspections();
                                controller.deleteInspection(insp);
                            } else if (currentInspection.flag == 2 && insp.lastActivityId != currentInspection.lastActivityId) {
                                insp.deleteFilesForInspections();
                                controller.deleteInspection(insp);
                            } else {
                                currentInspection = insp;
                            }
                        }
                    }
                    // Posted only after reconciliation, so myRunnable renders the record chosen
                    // above.
                    mainHandler.post(myRunnable);
                    break;
                case 2:
                case 3:
                    // Removal runs here on the background thread, and the posted runnable then
                    // finishes on the main thread.
                    removeInspection();
                    mainHandler.post(deleteInspection);
                    break;
            }
        }
    }

}
