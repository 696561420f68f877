/*
 * Shows a list of inspections for one drawer category, chosen by an integer index into
 * InspectionDrawerOptions. Most categories are fetched from the server with Retrofit, while
 * drafts, and in-progress items when offline, come from the local store on a background
 * HandlerThread. loadData dispatches on fragmentType, and network results pass through
 * callBackForInspections into processInspectionsResponse. That method either builds the adapter
 * through setDataToList or, for the in-progress category, hands the list to ServiceHandler, which
 * prunes local records and posts the result back to the main thread. fragmentType, ignoreResponse
 * and localInspections are shared between the main thread and the handler thread; row taps go
 * through a flag check before the editor activity starts for a result.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.anonymous.activities.AnonymousIncidentActivity;
import net.brilazo.yottaincident.anonymous.fragments.AccessCodeFragment;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.api.result.BaseResult;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.enums.InspectionDrawerOptions;
import net.brilazo.yottaincident.events.UpdateList;
import net.brilazo.yottaincident.fragments.BaseFragment;
import net.brilazo.yottaincident.inspection.activities.CommentsActivity;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.listeners.NavigationClickListener;
import net.brilazo.yottaincident.model.APIError;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.services.SubmitInspectionService;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the callback target for list item clicks, DataResult request callbacks, drawer
 * navigation, the filter dialog and the access-code dialog, so each of those paths ends in a
 * method of this class.
 */
public class InspectionListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        OnRequestListener, NavigationClickListener, InspectionsFilterFragment.InspectionFilterListener, AccessCodeFragment.AccessVerficationListener {
    private static final String TAG = InspectionListFragment.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult in openSelectedInspection; onActivityResult
     * ignores results carrying any other code.
     */
    private static final int NEW_INSPECTION_CODE = 1000;
    /**
     * Argument key for the drawer index read in onCreate; when there are no arguments at all, the
     * fragment falls back to the ALL category.
     */
    private static final String TYPE = "INSPECTION_TYPE";

    /**
     * Used as an index into InspectionDrawerOptions.values() by loadData and ServiceHandler, so it
     * must be a valid ordinal; a negative value makes pull-to-refresh do nothing.
     */
    private int fragmentType;
    /**
     * Set true when the current load is served from the local store, so network responses still in
     * flight for an earlier category are not applied; loadData resets it to false at the start of
     * each load.
     */
    private boolean ignoreResponse;
    /**
     * Kept in a field so the asynchronous verification callback can persist the code once the
     * server accepts it.
     */
    private String accessCode;

    private InspectionsListAdapter adapter;
    private RecyclerView inspectionList;

    private InspectionController controller;
    private ProgressBar progress;
    private TextView noDataView;
    private UserProfile profile;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Progress dialog shown while the access code is checked; both callbacks cancel it when it is
     * not null.
     */
    private AlertDialog pd;

    private HandlerThread thread;
    /**
     * Used by ServiceHandler to post finished results back to the UI thread, since setDataToList
     * touches views.
     */
    private Handler mainHandler;
    /**
     * Receives messages whose what is a drawer index and whose obj is an optional server list; see
     * ServiceHandler for how each category is handled.
     */
    private Handler mServiceHandler;

    /**
     * Written on the background thread and read by myRunnable on the main thread; loadData clears
     * it so a new load starts from nothing.
     */
    private List<Inspection> localInspections;

    @Override
    public void onAttach(Context context) {
        // Registering in onAttach lets UpdateList events reach onMessage for as long as the
        // fragment is attached; onDetach unregisters it.
        EventBus.getDefault().register(this);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Start up a separate background-priority thread for loading local
        // inspections so CPU-intensive work will not disrupt our UI.
        thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper serviceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(serviceLooper);
        // Bound to the main looper so runnables posted from the background handler run on the UI
        // thread.
        mainHandler = new Handler(requireActivity().getMainLooper());

        // With no arguments the ALL index is used; with arguments but no TYPE key, Bundle.getInt
        // returns 0.
        fragmentType = (args == null) ? InspectionDrawerOptions.ALL.getIndex()
                : args.getInt(TYPE);

        controller = new InspectionController(getActivity());
        // When the application has no cached profile, one is loaded through ProfileController and
        // stored back on the application, because the menu, toasts and adapter setup all read
        // fields of profile.
        profile = getYottaApplication().getProfile();
        if (profile == null) {
            ProfileController controller = new ProfileController(getActivity());
            profile = controller.getProfile();
            getYottaApplication().setProfile(profile);
        }
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_inspection_list_layout, container, false);

        inspectionList = (RecyclerView) view.findViewById(R.id.inspections_list);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.inspection_list_refresh);
        inspectionList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        inspectionList.setLayoutManager(layoutManager);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        noDataView = (TextView) view.findViewById(R.id.nodata_view);
        // The host must be an InspectionHomeActivity; registering here routes drawer selections to
        // onNavigationClick.
        InspectionHomeActivity activity = ((InspectionHomeActivity) requireActivity());
        activity.setNavigationClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true keeps the centred progress bar hidden so that only the swipe
                // indicator shows during a manual refresh.
                if (fragmentType >= 0)
                    loadData(true);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
        inflator.inflate(R.menu.inspection_main_menu, menu);
        super.onCreateOptionsMenu(menu, inflator);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The filter item is shown only for the ALL category, and the update-models item is hidden
        // when the user's submit right is 0; without a profile both are hidden. loadData calls
        // invalidateOptionsMenu so this runs again after each category change.
        if (getActivity() != null) {
            // updateInspectionModels
            if (profile != null) {
                menu.findItem(R.id.update_InspectionModels).setTitle(profile.literals.lbl_action_updateModels);
                if (fragmentType == InspectionDrawerOptions.ALL.getIndex()) {
                    menu.findItem(R.id.show_filters).setTitle(profile.literals.lbl_action_filter_inspection);
                    menu.findItem(R.id.show_filters).setVisible(true);
                } else {
                    menu.findItem(R.id.show_filters).setVisible(false);
                }
                if (profile.inspectionRights.submit == 0) {
                    menu.findItem(R.id.update_InspectionModels).setVisible(false);
                }

            } else {
                menu.findItem(R.id.show_filters).setVisible(false);
                menu.findItem(R.id.update_InspectionModels).setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Flags -1 and -2 are reopened only when SubmitInspectionService is not running. The flag is
     * reset to 0 when there is no server id, or to 5 when there is one, and the record is saved
     * before opening. For example, flag -2 with inspectionId 42 and an idle service becomes flag
     * 5, is saved, and then opens; a negative id keeps its flag. Flags 1 and 2 open unless the
     * stored copy is marked as being submitted, and every other flag opens directly.
     */
    private void validateToOpenInspection(Inspection selectedInspection) {
        switch (selectedInspection.flag) {
            case -1:
            case -2:
                if (!SubmitInspectionService.isServiceRunning(requireActivity())) {
                    if (selectedInspection.inspectionId == 0) {
                        selectedInspection.flag = 0;
                    } else if (selectedInspection.inspectionId > 0) {
                        selectedInspection.flag = 5;
                    }
                    selectedInspection.isSubmissionInProcess = false;
                    controller.saveInspection(selectedInspection);
                    openSelectedInspection(selectedInspection);
                } else {
                    shortToast(profile.literals.lbl_insp_submission);
                }
                break;
            case 1:
            case 2:
                Inspection inspection = getInspectionById(selectedInspection.inspectionId);
                if (inspection != null && !inspection.isSubmissionInProcess) {
                    openSelectedInspection(selectedInspection);
                } else if (inspection == null) {
                    openSelectedInspection(selectedInspection);
                } else {
                    shortToast(profile.literals.lbl_insp_submission);
                }
                break;
            default:
                openSelectedInspection(selectedInspection);
                break;
        }

    }

    /**
     * Scans every locally stored inspection; ids of 0 or less never match, so an argument of 0
     * returns null, and if several records share an id the last one wins.
     */
    private Inspection getInspectionById(int inspectionId) {
        Inspection result = null;
        List<Inspection> list = controller.getAllInspections();
        for (Inspection inspection : list) {
            if (inspection.inspectionId > 0 && inspection.inspectionId == inspectionId) {
                result = inspection;
            }
        }
        return result;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled case still falls through to the superclass result, so selection handling is
        // not consumed here.
        switch (item.getItemId()) {
            case R.id.update_InspectionModels:
                if (getActivity() != null) {
                    ((InspectionHomeActivity) requireActivity()).getInspectionEssentials();
                }
                break;
            case R.id.report_anonymous:
                startAnonymous();
                break;
            case R.id.show_filters:
                showFilters();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the access-code dialog with this fragment as its listener; a verified code arrives in
     * onVerificationSuccess.
     */
    private void startAnonymous() {
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        AccessCodeFragment dialog = AccessCodeFragment.newInstance();
        dialog.setVerficationListener(this);
        dialog.show(fm, "dialog");
    }

    /**
     * When infiniteProgress is false the centred progress bar is shown; pull-to-refresh passes
     * true because the swipe indicator already shows progress.
     */
    private void loadData(boolean infiniteProgress) {
        noDataView.setVisibility(View.GONE);
        ignoreResponse = false;
        localInspections = null;
        if (!infiniteProgress)
            progress.setVisibility(View.VISIBLE);
        // Throws if fragmentType is outside the range of values(), so callers must only set valid
        // ordinals.
        InspectionDrawerOptions selectedOption = InspectionDrawerOptions
                .values()[fragmentType];
        switch (selectedOption) {
            case ALL:
                getAllInspections();
                break;
            case DRAFTS:
                // Drafts never touch the network: the message goes to the background thread with a
                // null obj, and ignoreResponse drops late server replies meant for the category
                // shown before.
                ignoreResponse = true;
                Message msg = mServiceHandler.obtainMessage();
                msg.what = fragmentType;
                mServiceHandler.sendMessage(msg);
                break;
            case SUBMITTED:
                getSubmittedInspections();
                break;
            case PENDING_APPROVAL:
                getPendingApprovalInspections();
                break;
            case APPROVED:
                getApprovedInspections();
                break;
            case IN_PROGRESS:
                // Offline, the in-progress category is served from the local store: the message
                // carries no obj, which makes ServiceHandler fall back to
                // getLocalInprogressInspections.
                if (getActivity() != null && NetworkConnection.isConnectedToNetwork(getActivity())) {
                    getInProgressInspections();

                } else {
                    ignoreResponse = true;
                    Message inMsg = mServiceHandler.obtainMessage();
                    inMsg.what = fragmentType;
                    mServiceHandler.sendMessage(inMsg);
                }
                break;
            case ANONYMOUS_PENDING:
                getAnonymousPendingIncidents();
                break;
            case ANONYMOUS_APPROVED:
                getAnonymousApprovedIncidents();
                break;
            case ASSIGNMENT:
                getAssigmentIncidents();
                break;
            case ANONYMOUS_DISPATCHER:
                getAnonynousAssignmentList();
                break;
            default:
                break;
        }
        // Rebuilds the options menu so the filter item's visibility matches the new category.
        if (getActivity() != null && isAdded())
            getActivity().invalidateOptionsMenu();

    }

    /**
     * Unlike validateToOpenInspection, flags -1 and -2 are only reported here and never reopened,
     * and flags 1 and 2 look up the stored copy with controller.getInspection instead of a full
     * scan.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Inspection selectedInspection = adapter.getItem(position);

        shortToast("Inspection details" + selectedInspection.flag);

        switch (selectedInspection.flag) {
            case -1:
            case -2:
                shortToast(profile.literals.lbl_insp_submission);
                break;
            case 1:
            case 2:
                Inspection inspection = controller.getInspection(selectedInspection.inspectionId);
                if (inspection != null && !inspection.isSubmissionInProcess) {
                    openSelectedInspection(selectedInspection);
                } else if (inspection == null) {
                    openSelectedInspection(selectedInspection);
                } else {
                    shortToast(profile.literals.lbl_insp_submission);
                }
                break;
            default:
                openSelectedInspection(selectedInspection);
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the editor started in openSelectedInspection are handled.
        // UPDATE_INSPECTION_DATA clears the list and reloads with the progress bar, 0 matches
        // Activity.RESULT_CANCELED and is only logged, and any other code shows an error toast.
        if (requestCode == NEW_INSPECTION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // do nothing
            } else if (resultCode == YottaConstants.UPDATE_INSPECTION_DATA) {
                // clear data
                inspectionList.setAdapter(null);
                loadData(false);
            } else if (resultCode == 0) {
                YLog.d(TAG, "new Inspection canceled");
            } else {
                YLog.w(TAG, "Photo captured error (code "
                        + resultCode + ")");
                shortToast("Cannot send message, error accured (code="
                        + resultCode + "), please try again!");
            }
        }

    }

    /**
     * Every server-backed loader follows this shape: when connected, it enqueues the call with the
     * user's token and getServiceInUse(), and results go to the shared callback. Offline, it hides
     * the progress bar and shows a no-connection toast.
     */
    private void getAnonymousPendingIncidents() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService()
                    .getAnonymousPendingIncidents(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            shortToast(R.string.no_connection);
        }
    }

    private void getAnonymousApprovedIncidents() {

        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService()
                    .getAnonymousApprovedIncidents(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            shortToast(R.string.no_connection);
        }
    }

    private void getAllInspections() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService()
                    .getAllInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            shortToast(R.string.no_connection);
        }
    }

    private void getPendingApprovalInspections() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService()
                    .getPendingApprovalInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            shortToast(R.string.no_connection);
        }

    }

    private void getSubmittedInspections() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService().getSubmittedInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            shortToast(R.string.no_connection);
        }
    }

    private void getInProgressInspections() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            // loadData has already checked connectivity before calling this; the check here
            // repeats it in the same way as the other loaders.
            APIUtils.getAPIService().getInprogressInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            shortToast(R.string.no_connection);
        }
    }

    private void getApprovedInspections() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            APIUtils.getAPIService().getApprovedInspections(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            shortToast(R.string.no_connection);
        }

    }

    private void getAssigmentIncidents() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            // The ASSIGNMENT category is served by the dispatcher list endpoint.
            APIUtils.getAPIService().getDispatcherList(Utils.getTokenString(requireActivity()), getServiceInUse()).enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            shortToast(R.string.no_connection);
        }

    }

    /**
     * Returns a new callback for each request, all feeding processInspectionsResponse. Retrofit on
     * Android delivers these callbacks on the main thread, so views can be updated directly.
     */
    private retrofit2.Callback<List<Inspection>> callBackForInspections() {
        return new retrofit2.Callback<List<Inspection>>() {
            @Override
            public void onResponse(Call<List<Inspection>> call, Response<List<Inspection>> response) {
                progress.setVisibility(View.GONE);
                processInspectionsResponse(response);
            }

            @Override
            public void onFailure(Call<List<Inspection>> call, Throwable t) {
                progress.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                // The no-data view appears only when nothing is listed and the current load is not
                // being served locally.
                if (!ignoreResponse && inspectionList.getAdapter() == null)
                    noDataView.setVisibility(View.VISIBLE);
                shortToast(R.string.error_connecting_server);

            }
        };


    }

    /**
     * A successful response is applied only while ignoreResponse is false. Otherwise an error body
     * is parsed for a message, and a 401 without a body triggers re-login if the token has
     * expired. For the in-progress category, any remaining case, including a successful response
     * that arrives while ignoreResponse is set, shows a parsing toast and lists the local
     * in-progress records.
     */
    private void processInspectionsResponse(Response<List<Inspection>> response) {
        if (response.isSuccessful() && !ignoreResponse) {
            // An empty or missing body leaves the current list as it is and stops the refresh
            // indicator; with no list shown, the no-data view appears.
            if (response.body() == null || response.body().size() <= 0) {
                swipeRefreshLayout.setRefreshing(false);
                if (inspectionList.getAdapter() == null)
                    noDataView.setVisibility(View.VISIBLE);
                return;
            }

            // For the in-progress category, the server list first reconciles local records on the
            // background thread, and that thread posts the list back for display.
            if (fragmentType == InspectionDrawerOptions.IN_PROGRESS
                    .getIndex()) {
                inspectionList.setAdapter(null);
                // The isAdded check avoids posting work once the fragment has left its activity;
                // onDetach quits the handler thread.
                if (isAdded()) {
                    Message msg = mServiceHandler.obtainMessage();
                    msg.what = fragmentType;
                    msg.obj = response.body();
                    mServiceHandler.sendMessage(msg);
                }
            } else {
                setDataToList(response.body());
            }
        } else if (response.errorBody() != null) {
            showErrorMessage(response);
        } else if (response.code() == 401) {
            if (getActivity() != null && ((BaseActivity) getActivity()).hasTokenExpired()) {
                ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
            }
        } else if (isAdded() && fragmentType == InspectionDrawerOptions.IN_PROGRESS
                .getIndex()) {
            longToast(getString(R.string.error_data_parsing));
            List<Inspection> localList = getLocalInprogressInspections();
            setDataToList(localList);
        }
    }

    /**
     * Parses the error body as JSON into APIError and shows its message; a null result or any
     * parse exception falls back to the generic unknown-error toast.
     */
    private void showErrorMessage(Response<List<Inspection>> response) {
        Gson gson = new Gson();
        Type type = new TypeToken<APIError>() {
        }.getType();
        APIError apiError = null;
        try {
            if (response.errorBody() != null)
                apiError = gson.fromJson(response.errorBody().charStream(), type);

            if (apiError != null) {
                longToast(apiError.message);

            } else {
                shortToast(R.string.unknown_error);

            }
        } catch (Exception e) {
            shortToast(R.string.unknown_error);
        }
    }

    @Override
    public <T> void onRequestStart() {
    }

    /**
     * Mirrors processInspectionsResponse for results delivered through OnRequestListener. A
     * successful result with entities is displayed, or reconciled first when in progress. Any
     * other result shows a parsing toast and, for the in-progress category, the local list.
     */
    @Override
    public <T> void onRequestResult(DataResult<T> result) {
        if (!ignoreResponse && result != null) {
            if (result.successful && result.entities != null) {

                if (fragmentType == InspectionDrawerOptions.IN_PROGRESS
                        .getIndex()) {
                    inspectionList.setAdapter(null);
                    if (isAdded()) {
                        Message msg = mServiceHandler.obtainMessage();
                        msg.what = fragmentType;
                        msg.obj = result.entities;
                        mServiceHandler.sendMessage(msg);
                    }
                } else {
                    // The entities are cast to a list of Inspection without a check, so this path
                    // assumes the request returned inspections.
                    setDataToList((List<Inspection>) result.entities);
                }

            } else {
                longToast(getString(R.string.error_data_parsing));
                progress.setVisibility(View.GONE);
                if (fragmentType == InspectionDrawerOptions.IN_PROGRESS
                        .getIndex()) {
                    List<Inspection> localList = getLocalInprogressInspections();
                    setDataToList(localList);
                }
            }
        }
    }

    @Override
    public <T> void onRequestFail(String error) {
        // Only the in-progress category recovers from a failure by showing local records; other
        // categories just hide the progress bar.
        progress.setVisibility(View.GONE);
        if (isAdded() && fragmentType == InspectionDrawerOptions.IN_PROGRESS
                .getIndex()) {
            longToast(getString(R.string.error_data_parsing));
            List<Inspection> localList = getLocalInprogressInspections();
            setDataToList(localList);
        }

    }

    @Override
    public <T> void onRequestFail(DataResult<T> result) {
        // Shows the message carried by the failed result.
        progress.setVisibility(View.GONE);
        shortToast(result.message);
    }

    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> result) {

        // An expired token opens the re-login dialog; otherwise the result's string form is shown
        // as a toast.
        if (((BaseActivity) requireActivity()).hasTokenExpired()) {
            ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));

        } else {
            shortToast(result.toString());
        }
    }

    private void getAnonynousAssignmentList() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            // The ANONYMOUS_DISPATCHER category uses the dispatcher's anonymous-incidents
            // endpoint.
            APIUtils.getAPIService().getAnonymousIncidentsForDispatcher(Utils.getTokenString(requireActivity()), getServiceInUse())
                    .enqueue(callBackForInspections());
        } else {
            progress.setVisibility(View.GONE);
            shortToast(R.string.no_connection);
        }

    }

    /**
     * A new adapter is built on every call; a null or empty list clears the adapter and shows the
     * no-data view instead. The row listeners read the adapter field at click time, so they always
     * see the adapter that is currently attached.
     */
    private void setDataToList(List<Inspection> arps) {
        if (isAdded() || isVisible()) {
            if (arps != null && arps.size() > 0) {
                progress.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                adapter = new InspectionsListAdapter(getActivity(), arps, new InspectionsListAdapter.MyAdapterListener() {
                    @Override
                    public void iconTextViewOnClick(View v, int position) {
                        Inspection inspection = adapter.getItem(position);
                        validateToOpenInspection(inspection);
                    }

                    @Override
                    public void iconImageViewOnClick(View v, int position) {
                        if (v.getId() == R.id.inspection_comments) {
                            Inspection inspection = adapter.getItem(position);
                            viewIncidentComments(inspection);
                        } else if (v.getId() == R.id.inspection_info) {
                            // The numeric id is turned into a string by concatenation because the
                            // info dialog takes the id as text.
                            String incidentId = adapter.getItem(position).inspectionId + "";
                            viewIncidentInfo(incidentId);
                        } else if (v.getId() == R.id.inspection_returned) {
                            String returnedMessage = adapter.getItem(position).notes;
                            showReturnedComments(returnedMessage);
                        }
                    }
                }, profile.showTime);
                adapter.setUserId(profile.userId);
                inspectionList.setAdapter(adapter);
                noDataView.setVisibility(View.GONE);

            } else {
                inspectionList.setAdapter(null);
                progress.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
            }
        }

    }

    private void showReturnedComments(String returnedMessage) {
        // Uses the platform AlertDialog builder; the neutral button only dismisses the dialog.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(requireActivity());
        alertDialog.setTitle(R.string.returned);
        alertDialog.setMessage(returnedMessage);
        alertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }

    /**
     * The drawer position is stored directly as fragmentType, so loadData treats it as an ordinal
     * into values() while other code compares it with getIndex(); both must agree for the chosen
     * category to load.
     */
    @Override
    public void onNavigationClick(int position) {
        inspectionList.setAdapter(null);
        fragmentType = position;
        loadData(false);
    }

    /**
     * Runs on the background thread and deletes each local state-5 inspection that has no match in
     * the server list. A match needs a positive local id, a server entry created by the current
     * user, and the same id. For example, with local ids 7 and 9 and a server list holding only 7
     * created by this user, 9 is deleted; a local id of 0 never matches, so that record is always
     * deleted.
     */
    private void updateInprogressInspections(List<Inspection> serverData) {
        if (serverData != null) {
            List<Inspection> localList = controller.getInspectionsForState(5);
            for (Inspection local : localList) {
                boolean isexist = false;
                int counter = 0;
                while (counter < serverData.size() && !isexist) {
                    Inspection server = serverData.get(counter);
                    // The loop stops at the first match because isexist ends the while condition.
                    if (local.inspectionId > 0 && server.createdBy == profile.userId && local.inspectionId == server.inspectionId) {
                        isexist = true;
                    }
                    counter++;
                }
                if (!isexist) {
                    controller.deleteInspection(local);
                }
            }
        }
    }

    @Override
    public void onFilterSelected(int filterBy) {
        // The filter applies only to an adapter already shown; with no list loaded, the selection
        // is ignored.
        if (adapter != null)
            adapter.setFilterToList(filterBy);

    }

    private void showFilters() {
        InspectionsFilterFragment dialog = InspectionsFilterFragment.newInstance();
        dialog.setAssigneedListener(this);
        // This dialog is shown with the platform fragment manager, not the support one used for
        // the access-code dialog.
        dialog.show(requireActivity().getFragmentManager(), "InspectionFilterFragment");
    }

    /**
     * The list holds state-5 records first, followed by state -2 records, and is what the
     * in-progress category shows when server data is unavailable.
     */
    private List<Inspection> getLocalInprogressInspections() {
        List<Inspection> result = new ArrayList<>();
        List<Inspection> completedList = controller.getInspectionsForState(5);
        result.addAll(completedList);
        List<Inspection> brokenList = controller.getInspectionsForState(-2);
        result.addAll(brokenList);

        return result;

    }

    /**
     * The list holds state-0 records first, followed by state -1 records, and is what the drafts
     * category shows.
     */
    private List<Inspection> getDraftsForInspection() {
        List<Inspection> result = new ArrayList<>();
        List<Inspection> newList = controller.getInspectionsForState(0);
        result.addAll(newList);
        List<Inspection> saveList = controller.getInspectionsForState(-1);
        result.addAll(saveList);

        return result;

    }

    /**
     * Handles loads that read the local store off the UI thread, keyed by the drawer index in
     * msg.what. Finished results are posted back through mainHandler, because setDataToList must
     * run on the main thread.
     */
    private final class ServiceHandler extends Handler {


        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            InspectionDrawerOptions selectedOption = InspectionDrawerOptions
                    .values()[msg.what];
            switch (selectedOption) {
                case DRAFTS:
                    final List<Inspection> drafts = getDraftsForInspection();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The user may have switched category while the drafts were loading,
                            // so the list is applied only if drafts are still selected.
                            if (fragmentType == InspectionDrawerOptions.DRAFTS.getIndex())
                                setDataToList(drafts);
                        }
                    });
                    break;
                case IN_PROGRESS:
                    List<Inspection> incidentList = (List<Inspection>) msg.obj;
                    // A non-null obj is a server list: local records are pruned against it and it
                    // becomes the list shown. A null obj means an offline load, which shows local
                    // in-progress records instead.
                    if (incidentList != null) {
                        updateInprogressInspections(incidentList);
                        localInspections = incidentList;
                    } else {
                        localInspections = getLocalInprogressInspections();
                    }
                    // myRunnable reads localInspections when it runs rather than when it is
                    // posted, so it shows whatever the field holds at that moment.
                    mainHandler.post(myRunnable);
                    break;
            }
        }
    }

    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            setDataToList(localInspections);
        }
    };

    /**
     * The chosen inspection is stored as the application's current inspection for the next
     * activity to read. The anonymous editor is used only when both anonymous flags are true, and
     * the activity is started for a result so onActivityResult can trigger a reload.
     */
    private void openSelectedInspection(Inspection selectedInspection) {
        getYottaApplication().setCurrentInspection(selectedInspection);

        Intent intent;
        if (selectedInspection.isAnonymousIncident && selectedInspection.isAnonymousModel) {
            intent = new Intent(requireActivity(), AnonymousIncidentActivity.class);
        } else {
            intent = new Intent(requireActivity(), NewInspectionActivity.class);
        }
        this.startActivityForResult(intent, NEW_INSPECTION_CODE);
    }

    @Override
    public void onVerificationSuccess(String code) {
        accessCode = code;
        // The application context is captured so the accepted code can still be saved to
        // preferences if the fragment detaches before the response arrives.
        final Context appContext = requireActivity().getApplicationContext();
        pd = getProgressDialog(requireActivity(), getString(R.string.verify_access_code));
        APIUtils.getAPIService().verifyAccessCode(accessCode).enqueue(new retrofit2.Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                if (pd != null)
                    pd.cancel();
                // On success the code is saved under "access_code" before the isAdded check, so it
                // persists even if the fragment is gone. When still attached, the current
                // inspection is cleared so the anonymous activity starts without one.
                if (response.isSuccessful()) {
                    PrefManager.saveString(appContext, "access_code", accessCode);
                    if (!isAdded())
                        return;
                    getYottaApplication().setCurrentInspection(null);
                    Intent intent = new Intent(requireActivity(), AnonymousIncidentActivity.class);
                    startActivity(intent);
                } else if (response.errorBody() != null) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<APIError>() {
                    }.getType();
                    APIError apiError = null;
                    try {
                        apiError = gson.fromJson(response.errorBody().charStream(), type);

                        // When the error body parses to null, no toast is shown; only a parse
                        // exception shows the generic error.
                        if (apiError != null) {
                            longToast(apiError.message);
                        }

                    } catch (Exception e) {
                        shortToast(R.string.unknown_error);
                    }
                }

            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                if (pd != null)
                    pd.cancel();
                shortToast(R.string.error_connecting_server);
            }
        });

    }

    /**
     * A failed verification needs no action here.
     */
    @Override
    public void onVerificationFailure() {

    }

    private void viewIncidentInfo(String inspectionId) {
        InfoQuestionsFragment dialog = new InfoQuestionsFragment();
        // Passes the id as text together with the profile's label for the info-questions dialog.
        dialog.setInfoEssentials(inspectionId, profile.literals.lbl_inspection_info_questions);
        dialog.show(requireActivity().getFragmentManager(), "InfoQuestions");
    }

    private void viewIncidentComments(Inspection inspection) {
        // Stores the inspection on the application so CommentsActivity can read it once it starts.
        getYottaApplication().setCurrentInspection(inspection);
        Intent intent = new Intent(requireActivity(), CommentsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDetach() {
        // Quitting the looper discards messages still queued on the background thread, so no
        // reload work runs after detach.
        thread.quit();
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessage(UpdateList update) {
        inspectionList.setAdapter(null);
        if (update.localUpdate && fragmentType == InspectionDrawerOptions.IN_PROGRESS.getIndex()) {
            List<Inspection> localList = getLocalInprogressInspections();
            setDataToList(localList);
        } else if (update.localUpdate && fragmentType == InspectionDrawerOptions.DRAFTS.getIndex()) {
            List<Inspection> localList = getDraftsForInspection();
            setDataToList(localList);
        } else {
            loadData(false);
        }
    }

}
