/*
 * Shows a dialog where the user picks incident groups for the application's current inspection,
 * then either passes the choice to a listener or submits the inspection, depending on the assign
 * type. newInstance stores the assign type and the anonymous flag in the arguments. onCreateView
 * reads them back, copies the inspection's existing groups as the preselection and requests
 * candidates from the server. For submit-assign and non-anonymous use, a successful group response
 * builds IncidentGroupsAdapter, whose selection onItemClick changes and onClick reads back through
 * getSelectedUsers. After validating, onClick dismisses and calls IncidentGroupSelectedListener
 * (re-assign, submit-assign) or submitInspection (assign).
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.anonymous.model.AssigneesEssentials;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.inspection.adapters.IncidentGroupsAdapter;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.IncidentGroup;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.model.User;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.services.SubmitInspectionService;
import net.brilazo.yottaincident.ui.views.FEditText;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YottaConstants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance handles both row taps and button clicks: onCreateView registers it on the confirm
 * and cancel buttons, and updateUserList registers it on the list once an adapter exists.
 */
public class SubmitWithGroupsFragment extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Bundle key for the anonymous flag; loadAssigneeList checks the flag only when the assign
     * type is not SUBMIT_ASSING_INCIDENT.
     */
    private static final String ISANONYNOUS = "ANONYMOUS";
    /**
     * Arguments to the Fragment
     */
    private static final String ASSIGN_TYPE = "ASSIGN_TYPE";

    /**
     * Values for ASSIGN_TYPE
     */
    public static final int ASSIGN_INCIDENT = 1;
    /**
     * The only value that changes the button and title text to re-assign; the other two values
     * show submit.
     */
    public static final int REASSIGN_INCIDENT = 2;
    /**
     * Like REASSIGN_INCIDENT, this reports the confirmed groups to the listener instead of
     * submitting here.
     */
    public static final int SUBMIT_ASSING_INCIDENT = 3;

    /**
     * Fragment specific controller for interacting with local database.
     */
    private InspectionController controller;
    /**
     * Progress bar shown while the group list is loading.
     */
    private ProgressBar pb;

    /**
     * Free-text comments, required on confirm only when the inspection's showSubmitterComments is
     * set; also the anchor view for every Snackbar.
     */
    private FEditText notes;
    private TextView title;

    /**
     * Fragment instance for assigning the incident.
     *
     * @param assignType       Indicates if the incident is for Assignment or Re-assignment.
     * @param isAnonymousUser  Indicates if the anonymous assignee list is to be used.
     * @return Fragment instance.
     */
    public static SubmitWithGroupsFragment newInstance(int assignType, boolean isAnonymousUser) {
        // Arguments travel in a Bundle so they are still present when the framework recreates the
        // fragment through the empty constructor.
        SubmitWithGroupsFragment fragment = new SubmitWithGroupsFragment();
        Bundle args = new Bundle();
        args.putInt(ASSIGN_TYPE, assignType);
        args.putBoolean(ISANONYNOUS, isAnonymousUser);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inspection object to be used in this fragment,
     * taken from the application's current inspection.
     */
    private Inspection localInspection;

    /**
     * The list of groups.
     */
    private ListView assigneeList;

    /**
     * Button that confirms the assignment or submission.
     */
    private Button assign;
    /**
     * Stays false when the fragment has no arguments.
     */
    private boolean isAnonymous;
    /**
     * Groups already stored on the inspection, given to IncidentGroupsAdapter as the initial
     * selection; this fragment fills it only in onCreateView, and the confirmed choice is read
     * from the adapter's list instead.
     */
    private ArrayList<IncidentGroup> selectedAssignees;
    /**
     * Adapter for the group list
     */
    private IncidentGroupsAdapter adapter;
    /**
     * Holds the current inspection and the user profile; saveInspection also updates its current
     * inspection after each local save.
     */
    private YottaApplication app;

    /**
     * Required by the framework for recreation; create instances with newInstance so the arguments
     * are set.
     */
    public SubmitWithGroupsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, which is why it
        // happens here; the soft keyboard also starts hidden.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // Uses the group layout, but with the same view ids as the assignee dialog, which the
        // lookups below rely on.
        View view = inflater.inflate(R.layout.fragment_assign_groups, null);
        app = ((YottaApplication) requireActivity().getApplication());
        controller = new InspectionController(getActivity());
        if (getArguments() != null) {
            isAnonymous = getArguments().getBoolean(ISANONYNOUS);
        }
        // The application must already hold a current inspection, since its fields are read
        // directly below and in every request.
        localInspection = app.getCurrentInspection();
        title = view.findViewById(R.id.title);
        assigneeList = view.findViewById(R.id.user_assignes);
        pb = view.findViewById(R.id.progress);
        notes = view.findViewById(R.id.assignee_comments);
        selectedAssignees = new ArrayList<>();
        assign = view.findViewById(R.id.assign);
        view.findViewById(R.id.cancel_assign).setOnClickListener(this);
        assign.setOnClickListener(this);
        // Read before updateAssignIndicator and loadAssigneeList because both branch on it.
        assignState = getArguments().getInt(ASSIGN_TYPE);
        if (localInspection.inspectionGroups != null && localInspection.inspectionGroups.size() > 0) {
            selectedAssignees.addAll(localInspection.inspectionGroups);
        }
        // Labels are set before the request starts; the list stays hidden behind the progress bar
        // until a response arrives.
        updateAssignIndicator();
        loadAssigneeList();
        return view;
    }

    /**
     * ASSIGN_INCIDENT and SUBMIT_ASSING_INCIDENT share the submit label on both the button and the
     * title.
     */
    private void updateAssignIndicator() {
        if (assignState == REASSIGN_INCIDENT) {
            assign.setText(getString(R.string.re_assign));
            title.setText(R.string.re_assign);
        } else {
            assign.setText(getString(R.string.submit));
            title.setText(R.string.submit);
        }
    }

    /**
     * Loads the group list from the server.
     */
    private void loadAssigneeList() {
        // Only a successful updateUserList shows the list again. After a failed group call,
        // adapter stays null, so confirming shows the valid_assignee message.
        pb.setVisibility(View.VISIBLE);
        assigneeList.setVisibility(View.GONE);
        // The group list is requested with the token and the inspection's model id only; no site
        // id is sent, unlike the assignee dialog.
        if (assignState == SUBMIT_ASSING_INCIDENT) {
            APIUtils.getAPIService().getGroupsForAssignment(Utils.getTokenString(requireActivity()), localInspection.accountInspectionModelId).enqueue(new Callback<ArrayList<IncidentGroup>>() {
                @Override
                public void onResponse(Call<ArrayList<IncidentGroup>> call, Response<ArrayList<IncidentGroup>> response) {
                    updateUserList(response);
                }

                @Override
                public void onFailure(Call<ArrayList<IncidentGroup>> call, Throwable t) {
                    // Retrofit on Android delivers callbacks on the main thread, so the view can
                    // be changed here; the list stays hidden.
                    pb.setVisibility(View.GONE);
                }
            });
        } else if (isAnonymous) {
            APIUtils.getAPIService().getAnonymousAssigneeList(Utils.getTokenString(requireActivity()), localInspection.accountInspectionModelId).enqueue(new Callback<ArrayList<User>>() {
                @Override
                public void onResponse(Call<ArrayList<User>> call, Response<ArrayList<User>> response) {

                }

                @Override
                public void onFailure(Call<ArrayList<User>> call, Throwable t) {
                    pb.setVisibility(View.GONE);
                }
            });
        } else {
            // Same request as the submit-assign branch. It comes after the anonymous check because
            // of the else-if order.
            APIUtils.getAPIService().getGroupsForAssignment(Utils.getTokenString(requireActivity()), localInspection.accountInspectionModelId).enqueue(new Callback<ArrayList<IncidentGroup>>() {
                @Override
                public void onResponse(Call<ArrayList<IncidentGroup>> call, Response<ArrayList<IncidentGroup>> response) {
                    updateUserList(response);
                }

                @Override
                public void onFailure(Call<ArrayList<IncidentGroup>> call, Throwable t) {
                    pb.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * A non-2xx response or a null body only hides the spinner and leaves adapter unchanged (null
     * on the first load). The adapter needs a context, so it is built only while the fragment is
     * still attached.
     */
    private void updateUserList(Response<ArrayList<IncidentGroup>> response) {
        pb.setVisibility(View.GONE);
        if (response.isSuccessful() && response.body() != null) {
            ArrayList<IncidentGroup> result = response.body();
            if (getActivity() != null) {
                adapter = new IncidentGroupsAdapter(getActivity(), result, selectedAssignees);
                assigneeList.setAdapter(adapter);
                assigneeList.setOnItemClickListener(this);
            }
            assigneeList.setVisibility(View.VISIBLE);
        }
    }

    private void getExternalAssigneesReqeust() {
        AssigneesEssentials request = new AssigneesEssentials();
        request.accountId = localInspection.accountId;
        request.modelId = localInspection.accountInspectionModelId;
        request.siteId = localInspection.siteId;
        APIUtils.getAPIService().getExternalAssigneersForIncident("application/json", request).enqueue(new Callback<ArrayList<User>>() {
            @Override
            public void onResponse(Call<ArrayList<User>> call, Response<ArrayList<User>> response) {

            }

            @Override
            public void onFailure(Call<ArrayList<User>> call, Throwable t) {
                pb.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reached only from onClick for ASSIGN_INCIDENT, after the dialog is already dismissed.
     * Online, notes are required only when showSubmitterComments is set, matching onClick.
     * Offline, typed notes and the selected groups are kept and the inspection is saved locally
     * without being marked as in process or sent.
     */
    private void submitInspection() {
        // Connectivity is checked only now, after the dialog is dismissed, so going offline
        // between loading and confirming takes the local-save branch.
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            if (!TextUtils.isEmpty(notes.getText().toString()) || !localInspection.showSubmitterComments) {
                localInspection.notes = notes.getText().toString();
                // adapter is non-null here because onClick reaches this only after reading a
                // non-empty selection from it.
                localInspection.inspectionGroups = getSelectedUsers(adapter.list);
                UserProfile profile = app.getProfile();
                // Without a profile, the creator and submitter fields keep whatever the inspection
                // already held.
                if (profile != null) {
                    localInspection.createdBy = profile.userId;
                    localInspection.lastSubmittedBy = profile.userId;
                }
                // The flags are set before saving, so the stored copy and the application's
                // current inspection both carry them when the service starts.
                localInspection.closeIncident = false;
                localInspection.isSubmissionInProcess = true;
                saveInspection(localInspection);
                app.setCurrentInspection(localInspection);
                Intent submitIntent = new Intent(getActivity(), SubmitInspectionService.class);
                // The intent carries only this action extra, not the inspection itself.
                submitIntent.putExtra("INSPECTION_SUBMISSION", YottaConstants.INSPECTION_SUBMIT);
                requireActivity().startService(submitIntent);
                //Finishing the activity.
                dismiss();
                requireActivity().finish();
            } else {
                if (TextUtils.isEmpty(notes.getText().toString())) {
                    Toast.makeText(requireActivity(), R.string.invalid_comments, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(requireActivity(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            // Notes are overwritten only when something was typed, so saving offline with an empty
            // field keeps earlier notes.
            localInspection.inspectionGroups = getSelectedUsers(adapter.list);
            if (!TextUtils.isEmpty(notes.getText().toString())) {
                localInspection.notes = notes.getText().toString();
            }
            saveInspection(localInspection);
        }
    }

    private void saveInspection(Inspection inspection) {
        controller.saveInspection(inspection);
        app.setCurrentInspection(inspection);
    }

    /**
     * Checks run in order on confirm: at least one selected group, then notes where
     * showSubmitterComments requires them, then checkForPrimay. Each failure shows a Snackbar and
     * leaves the dialog open.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.assign) {
            // adapter is null until a list has loaded, so confirming before that counts as an
            // empty selection.
            ArrayList<IncidentGroup> results = adapter != null ? getSelectedUsers(adapter.list) : new ArrayList<IncidentGroup>();
            if (results.size() > 0) {
                if (!TextUtils.isEmpty(notes.getText().toString()) || !localInspection.showSubmitterComments) {
                    // results is already non-empty at this point, so this check passes here.
                    if (checkForPrimay(results)) {
                        // Dismissed before either path runs. The listener receives a list rebuilt
                        // from the adapter, with the same contents as results.
                        dismiss();
                        if (assignState == REASSIGN_INCIDENT || assignState == SUBMIT_ASSING_INCIDENT) {
                            // With no listener set, re-assign and submit-assign confirmations only
                            // close the dialog.
                            if (changeListener != null) {
                                changeListener.onIncidentGroupsAssigned(getSelectedUsers(adapter.list), assignState, notes.getText().toString());
                            }
                        } else if (assignState == ASSIGN_INCIDENT) {
                            submitInspection();
                        }
                    } else {
                        Snackbar.make(notes, getString(R.string.invalid_primary), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    if (assignState == REASSIGN_INCIDENT) {
                        Snackbar.make(notes, getString(R.string.invalid_comments), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(notes, getString(R.string.invalid_comments), Snackbar.LENGTH_LONG).show();
                    }
                }
            } else {
                // Also reached when the list never loaded, because adapter was null.
                String message = getString(R.string.valid_assignee);
                Snackbar.make(notes, message, Snackbar.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.cancel_assign) {
            dismiss();
        }
    }



    /**
     * Taps are ignored until a list has loaded; otherwise the adapter's updateSelection runs and
     * the rows are redrawn.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            adapter.updateSelection(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates a new IncidentGroup, in list order, for each group whose isGroupSelected flag is
     * set, copying only its name and id. An empty list, or one with nothing selected, gives an
     * empty list, never null.
     */
    private ArrayList<IncidentGroup> getSelectedUsers(List<IncidentGroup> list) {
        ArrayList<IncidentGroup> selections = new ArrayList<IncidentGroup>();
        for (IncidentGroup group : list) {
            if (group.isGroupSelected) {
                IncidentGroup assigner = new IncidentGroup();
                assigner.groupName = group.groupName;
                assigner.groupId = group.groupId;
                selections.add(assigner);
            }
        }
        return selections;
    }

    /**
     * Call back interface for any changes happening in the Assign fragment.
     */
    public interface IncidentGroupSelectedListener {

        /**
         * Fired when the groups are confirmed.
         *
         * @param count The selected groups.
         */
        void onIncidentGroupsAssigned(List<IncidentGroup> count, int assignState, String comments);
    }

    /**
     * The listener notified when the groups are confirmed.
     */
    private IncidentGroupSelectedListener changeListener;

    /**
     * Listener assignment method.
     *
     * @param listener Assignment listener for fetching the group results.
     */
    public void setIncidentAssignListener(IncidentGroupSelectedListener listener) {
        // Kept only in a field, so a fragment recreated by the framework starts with no listener
        // until this is called again.
        changeListener = listener;
    }

    /**
     * Used to check that at least one group is selected.
     *
     * @param results The selected groups.
     */
    private boolean checkForPrimay(ArrayList<IncidentGroup> results) {
        // Returns false only for null or empty input. Unlike the assignee dialog, groups have no
        // read-only flag, so there is no primary check beyond this.
        return results != null && results.size() > 0;
    }

    /**
     * The assign type passed in the arguments.
     */
    private int assignState;


}
