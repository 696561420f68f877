/*
 * Shows a dialog listing the users returned for a site so the user can pick assignees for the
 * current work order and add comments. onCreateView reads the assign mode, contact id and site id
 * from the arguments and takes the work order from the application. It then starts an asynchronous
 * request whose result comes back through the OnRequestListener callbacks and fills the list
 * adapter. Taps update the selection in the adapter. The assign button turns the selected users
 * into Technician objects and passes them, the mode and the comments to the
 * IncidentAssignListener, which must be set first.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.inspection.adapters.IncidentAssigneeAdapter;
import net.brilazo.yottaincident.model.User;
import net.brilazo.yottaincident.templatewo.api.builder.WOActivityBuilder;
import net.brilazo.yottaincident.templatewo.api.request.GetWOTechniciansForSiteRequest;
import net.brilazo.yottaincident.templatewo.model.Technician;
import net.brilazo.yottaincident.templatewo.model.WorkOrder;
import net.brilazo.yottaincident.ui.views.FEditText;

public class IncidentAssignFragment extends DialogFragment implements OnRequestListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Assign modes, passed in through newInstance and handed back unchanged to the listener;
     * RE_ASSIGN also makes comments mandatory in onClick.
     */
    public static final int ASSIGN = 1;
    public static final int RE_ASSIGN = 2;
    private static final String ASSIGN_TYPE = "TYPE_ASSIGN";

    private static final String SITE_ID  = "SITE_ID";
    private static String ASSIGNED_USER = "assigned_user";
    private int assignedId;
    private String siteId;
    private WorkOrder workOrder;
    private int assignState;
    public interface IncidentAssignListener {
        /**
         * Receives the chosen technicians, the mode the dialog was opened with, and the comments,
         * which may be empty in ASSIGN mode.
         */
        void onIncidentAssigned(List<Technician> userName,int assignState,String comments);

    }
    private IncidentAssignListener changeListener;
    private ListView assigneeList;
    private Button assign;
    private ArrayList<User> userList;
    private FEditText comments;

    private ArrayList<Technician> selectedTechnicians;
    private int technicianInWork = 0;
    private ProgressBar pb;
    private IncidentAssigneeAdapter adapter;
    private boolean isAssigned = false;

    public void setAssigneedListener(IncidentAssignListener listener){
        changeListener = listener;
    }

    /**
     * The contact id, assign mode and site id are all kept in the arguments bundle, so
     * onCreateView can read them back after recreation.
     */
    public static IncidentAssignFragment newInstance(int contactId, int assignType,String siteId){
        IncidentAssignFragment resultEmailFragment = new IncidentAssignFragment();
        Bundle args = new Bundle();
        args.putInt(ASSIGN_TYPE, assignType);
        args.putInt(ASSIGNED_USER, contactId);
        args.putString(SITE_ID,siteId);
        resultEmailFragment.setArguments(args);
        return resultEmailFragment;
    }

    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_assign, container, false);
        assigneeList = (ListView) v.findViewById(R.id.user_assignes);
        comments = (FEditText) v.findViewById(R.id.assignee_comments);
        pb = (ProgressBar)  v.findViewById(R.id.progress);
        assignedId = getArguments().getInt(ASSIGNED_USER);
        siteId = getArguments().getString(SITE_ID);
        assignState = getArguments().getInt(ASSIGN_TYPE);
        assign = (Button) v.findViewById(R.id.assign);
        assign.setOnClickListener(this);
        selectedTechnicians = new ArrayList<>();
        YottaApplication application = (YottaApplication)getActivity().getApplication();
        workOrder = application.getCurrentWO();
        // Starts the selection from the work order's existing technicians; this needs getCurrentWO
        // to have been set before the dialog opens.
        selectedTechnicians.addAll(workOrder.technicians);
        v.findViewById(R.id.cancel_assign).setOnClickListener(this);
        updateAssignIndicator();
        getAssigneeList();
        getDialog().setTitle(getResources().getString(R.string.approve_wo));
        return v;
    }

    /**
     * Shows the re-assign label only when technicianInWork is positive and the mode is RE_ASSIGN;
     * every other combination shows the assign label.
     */
    private void updateAssignIndicator() {
        if(technicianInWork > 0) {
            if(assignState ==RE_ASSIGN)
            assign.setText(getString(R.string.re_assign));
            else {
                assign.setText(getString(R.string.assign));
            }
        }else{
            assign.setText(getString(R.string.assign));
        }
    }


    /**
     * Hides the list and shows the progress bar until a callback arrives. The TypeToken tells the
     * WOActivityBuilder delegate to parse the response as a list of User, which onRequestResult
     * then casts. This fragment is the listener for that delegate.
     */
    private void getAssigneeList(){
        pb.setVisibility(View.VISIBLE);
        assigneeList.setVisibility(View.GONE);
        GetWOTechniciansForSiteRequest siteRequest = new GetWOTechniciansForSiteRequest();
        Type type = new TypeToken<List<User>>(){}.getType();
        siteRequest.requestDelegate= new WOActivityBuilder<>(this,type);
        siteRequest.siteId = siteId;
        siteRequest.requestType = WOActivityBuilder.WOActivityType.GET_ASSIGNEE_FOR_SITE;
        siteRequest.context = getActivity();
        new DataApiAsyncTask(true,getActivity(),null).execute(new AbstractDataRequest[]{siteRequest});
    }

    @Override
    public <T> void onRequestStart() {

    }

    @Override
    public <T> void onRequestResult(DataResult<T> dataResult) {
        pb.setVisibility(View.GONE);
        // The cast depends on the delegate having been given the List<User> type in
        // getAssigneeList.
        userList = (ArrayList<User>) (dataResult.entities);
        // The adapter is built only when data came back and the fragment is still attached to an
        // activity. Otherwise the list is shown without an adapter.
        if(userList != null && getActivity() != null){
            adapter= new IncidentAssigneeAdapter(getActivity(),
                    userList);
            assigneeList.setAdapter(adapter);
            assigneeList.setOnItemClickListener(this);
            updateAssignIndicator();
        }
        assigneeList.setVisibility(View.VISIBLE);
    }

    /**
     * Failures only hide the progress bar, so the list stays hidden and the adapter stays null.
     */
    @Override
    public <T> void onRequestFail(String s) {
        pb.setVisibility(View.GONE);
    }

    @Override
    public <T> void onRequestFail(DataResult<T> dataResult) {
        pb.setVisibility(View.GONE);
    }

    @Override
    public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
        // Assumes the host activity is a BaseActivity. The re-login dialog appears only when the
        // token has expired.
        if(((BaseActivity) getActivity()).hasTokenExpired()) {
            ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(adapter!=null) {
            // The adapter keeps the selection state, so the list is redrawn after each change.
            adapter.updateSelection(i);
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.assign){
            // the assignee list may not be loaded yet
            ArrayList<Technician> selectedAssignees = adapter != null
                    ? getSelectedUsers(adapter.list) : new ArrayList<Technician>();
            // A selection is always required. Comments are required only in RE_ASSIGN mode, and in
            // ASSIGN mode empty comments are sent as "". For example, with two users selected and
            // no comment, ASSIGN calls the listener with two technicians and "", while RE_ASSIGN
            // shows the invalid-comments snackbar instead.
            if(selectedAssignees.size() > 0){
                if(!TextUtils.isEmpty(comments.getText().toString())){
                    changeListener.onIncidentAssigned(selectedAssignees, assignState, comments.getText().toString());
                }else{
                    if(assignState == RE_ASSIGN) {
                        Snackbar.make(comments, getString(R.string.invalid_comments), Snackbar.LENGTH_LONG).show();
                    }
                    else{
                        changeListener.onIncidentAssigned(selectedAssignees,assignState,"");
                    }
                }
            }else{
                Snackbar.make(comments, getString(R.string.valid_assignee),Snackbar.LENGTH_LONG).show();
            }
        }else if(view.getId()== R.id.cancel_assign){
            dismiss();
        }
    }

    /**
     * Makes one Technician per selected user, copying the user's name and id and tagging each with
     * the current work order's templateWorkOrderId. Unselected users are skipped, so no selection
     * gives an empty list.
     */
    private ArrayList<Technician> getSelectedUsers(List<User> app_list){
        ArrayList<Technician> selectedUserList = new ArrayList<>();
        for(User user : app_list){
            if(user.isUserSelected){
                Technician tasgnee = new Technician();
                tasgnee.assignedToName = user.userName;
                tasgnee.assignedTo = user.userId;
                tasgnee.templateWorkOrderId = workOrder.templateWorkOrderId;
                selectedUserList.add(tasgnee);
            }
        }
        return selectedUserList;
    }
}
