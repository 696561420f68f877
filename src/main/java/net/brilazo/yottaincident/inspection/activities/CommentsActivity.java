/*
 * Shows and posts comments for the app's current inspection. onCreate reads the inspection and
 * profile from the application object, wires the views in init, and loads comments only when the
 * inspection has a positive id. Loading goes through getData, which picks either the
 * reference-number endpoint or the token-authenticated id endpoint; both feed setCommentsToUI.
 * Posting runs from the send button through updateComments to addCommentsToIncident, which on
 * success calls getData again so the list is rebuilt from the server. init must run before any
 * load or post, because those paths use the views it looks up.
 */
package net.brilazo.yottaincident.inspection.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.inspection.adapters.CommentsListAdapter;
import net.brilazo.yottaincident.inspection.model.IncidentComments;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionStatusActivity;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView activityList;
    private TextView nodataTextView;
    private ProgressBar progress;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set once in onCreate from the application object; every load and post reads its inspectionId
     * and referenceNumber.
     */
    private Inspection inspection;
    private EditText commentsTxt;
    /**
     * May be null; the adapter then receives user id -1.
     */
    private UserProfile profile;


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_incident_comments;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);

        inspection = getApp().getCurrentInspection();
        profile = getApp().getProfile();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getWoDisplayTitle());
        }
        // Without an inspection init is skipped, so only the no-data view is looked up and nothing
        // else on the screen is wired.
        if (inspection != null) {
            init();
            // A zero or negative id means there is nothing on the server to load, so the empty
            // message is shown straight away.
            if (inspection.inspectionId > 0) {
                getData(false);
            } else {
                setEmptyDataMessage();
            }
        } else {
            nodataTextView = findViewById(R.id.nodata_view);
            setEmptyDataMessage();
        }
    }

    /**
     * Inits current screen
     */
    private void init() {
        nodataTextView = findViewById(R.id.nodata_view);
        activityList = findViewById(R.id.incident_comments_list);
        swipeRefreshLayout = findViewById(R.id.activity_refresh);
        commentsTxt = findViewById(R.id.comments_text);
        ImageView sendcommWO = findViewById(R.id.send_comments);
        // Asks the input method to hide the keyboard for the comment field's window; when the
        // service is unavailable this step is skipped.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(commentsTxt.getWindowToken(), 0);
        }

        // comments cannot be added for inspections with this flag
        if (inspection.flag == 4) {
            findViewById(R.id.comments_container).setVisibility(View.GONE);
        }
        activityList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        activityList.setLayoutManager(layoutManager);
        progress = findViewById(R.id.progress);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Tapping the send icon is the only path to updateComments in this class.
        sendcommWO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateComments();
            }
        });
    }

    /**
     * Method for adding comments using edittext field
     */
    private void updateComments() {
        // An empty entry shows a snackbar instead of posting. The field is cleared before the
        // request is sent, and the text is put back if the request cannot reach the server.
        String newComment = commentsTxt.getText().toString();
        if (!TextUtils.isEmpty(newComment)) {
            commentsTxt.setText("");
            addCommentsToIncident(newComment);
        } else {
            showSnackBar(getString(R.string.no_comments));
        }
    }


    /**
     * Gets title of the inspection to show in toolbar title
     *
     * @return title string
     */
    private String getWoDisplayTitle() {
        if (inspection == null) {
            return getString(R.string.comments);
        } else {
            // Prefers the inspection name and falls back to the description only when the name is
            // null; an empty name is still used as it is.
            return inspection.inspectionName != null ? inspection.inspectionName : inspection.description;
        }
    }

    /**
     * Sets an empty list message if list is empty
     */
    private void setEmptyDataMessage() {
        // Only makes the message visible; the list itself is not hidden here.
        nodataTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Pull to refresh method
     */
    @Override
    public void onRefresh() {
        getData(true);
    }

    /**
     * SnackBar show method
     *
     * @param message string value
     */
    private void showSnackBar(String message) {
        // Anchored on the no-data view because that view is looked up on both the init path and
        // the no-inspection path.
        Snackbar.make(nodataTextView, message, Snackbar.LENGTH_LONG).show();
    }


    /**
     * Method to get data from server. This method is called from on create and
     * on pull to refresh
     */
    private void getData(boolean isUserRefresh) {
        // Rechecked here because pull-to-refresh reaches this method directly, without onCreate's
        // check.
        if (inspection.inspectionId > 0) {
            if (NetworkConnection.isConnectedToNetwork(this)) {
                // On a pull-to-refresh the swipe spinner already shows progress, so the separate
                // bar stays hidden. For example, onRefresh passes true and the bar is GONE, while
                // onCreate passes false and the bar is VISIBLE. The list is hidden until
                // hideRefreshViews shows it again.
                progress.setVisibility(isUserRefresh ? View.GONE : View.VISIBLE);
                nodataTextView.setVisibility(View.GONE);
                activityList.setVisibility(View.GONE);
                // A reference number takes priority, and comments are then fetched by reference
                // without the auth token. Otherwise they are fetched by inspection id with the
                // token.
                if (inspection.referenceNumber != null) {
                    getCommentsUsingReference();
                } else {
                    getDataUsingInspectionId();
                }
            } else {
                swipeRefreshLayout.setRefreshing(false);
                showSnackBar(getString(R.string.no_connection));
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            setEmptyDataMessage();
        }
    }


    /**
     * Method for retrieving incident comments using inspection id
     */
    private void getDataUsingInspectionId() {
        APIUtils.getAPIService().getCommentsOnIncident(Utils.getTokenString(this), inspection.inspectionId)
                .enqueue(new Callback<List<InspectionStatusActivity>>() {
                    @Override
                    public void onResponse(Call<List<InspectionStatusActivity>> call, Response<List<InspectionStatusActivity>> response) {
                        // Runs first on every response, so the spinners stop and the list
                        // reappears whether or not the call succeeded.
                        hideRefreshViews();
                        if (response.isSuccessful()) {
                            setCommentsToUI(response);
                        } else {
                            if (response.errorBody() != null) {
                                showErrorMessage(response.errorBody().charStream());
                                hideRefreshViews();
                            } else {
                                // A 401 with no error body shows the re-login dialog only when
                                // hasTokenExpired returns true; any other code without a body
                                // shows nothing.
                                if (response.code() == 401) {
                                    if (hasTokenExpired()) { // check and show re-login dialog
                                        showReLoginDialog(getString(R.string.authorization_expired));

                                    }
                                }
                            }
                        }
                    }


                    @Override
                    public void onFailure(Call<List<InspectionStatusActivity>> call, Throwable t) {
                        hideRefreshViews();
                        // Keeps an already loaded list on screen after a failed refresh; the empty
                        // message appears only when no adapter was ever set.
                        if (activityList.getAdapter() == null) {
                            setEmptyDataMessage();
                        }
                    }
                });
    }

    /**
     * Method to parse and set comments to UI
     *
     * @param response server response
     */
    private void setCommentsToUI(Response<List<InspectionStatusActivity>> response) {
        // A null body and an empty list are both treated as having no comments.
        if (response.body() != null) {
            int userId = -1;
            if (profile != null) {
                userId = profile.userId;
            }
            List<InspectionStatusActivity> workOrdersList = response.body();
            if (workOrdersList.size() > 0) {
                // Each successful load builds a new adapter, which replaces the previous list
                // instead of merging into it.
                CommentsListAdapter myrowadapter = new CommentsListAdapter(this, workOrdersList, userId);
                activityList.setAdapter(myrowadapter);
                nodataTextView.setVisibility(View.GONE);
            } else {
                setEmptyDataMessage();
            }
        } else {
            setEmptyDataMessage();
        }
    }

    /**
     * Method for retrieving comments using reference number
     */
    private void getCommentsUsingReference() {
        // Unlike the id endpoint, this call sends only the reference number and no token; its
        // callback handles responses the same way.
        APIUtils.getAPIService().getCommentsForReference(inspection.referenceNumber)
                .enqueue(new Callback<List<InspectionStatusActivity>>() {
                    @Override
                    public void onResponse(Call<List<InspectionStatusActivity>> call, Response<List<InspectionStatusActivity>> response) {
                        hideRefreshViews();
                        if (response.isSuccessful()) {
                            setCommentsToUI(response);
                        } else {
                            if (response.errorBody() != null) {
                                showErrorMessage(response.errorBody().charStream());
                                hideRefreshViews();
                            } else {
                                if (response.code() == 401) {
                                    if (hasTokenExpired()) { // check and show re-login dialog
                                        showReLoginDialog(getString(R.string.authorization_expired));

                                    }
                                }
                            }
                        }
                    }


                    @Override
                    public void onFailure(Call<List<InspectionStatusActivity>> call, Throwable t) {
                        hideRefreshViews();
                        if (activityList.getAdapter() == null) {
                            setEmptyDataMessage();
                        }
                    }
                });
    }

    /**
     * Hides the refresh progress views
     */
    private void hideRefreshViews() {
        // Also makes the list visible again after getData hid it for the load.
        progress.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        activityList.setVisibility(View.VISIBLE);

    }

    /**
     * Toolbar back arrow click method
     *
     * @param item selected menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closes the screen on the toolbar back arrow; the superclass still receives the item
            // afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Method for adding comments
     */
    private void addCommentsToIncident(String comments) {
        // The inspection id is always set. The reference number is added only on the reference
        // path, which matches the endpoint choice in getData.
        IncidentComments incidentComments = new IncidentComments();
        incidentComments.inspectionId = inspection.inspectionId;
        incidentComments.notes = comments;
        if (inspection.referenceNumber != null) {// add comments using referenceNumber
            incidentComments.referenceNumber = inspection.referenceNumber;
            APIUtils.getAPIService().addCommentUsingReference("application/json", incidentComments)
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // Stops the spinners even though posting does not start them; a
                            // successful post then reloads the list with the progress bar visible.
                            hideRefreshViews();
                            if (response.isSuccessful()) {
                                getData(false);
                            } else {
                                if (response.errorBody() != null) {
                                    showErrorMessage(response.errorBody().charStream());
                                } else {
                                    if (response.code() == 401) {
                                        if (hasTokenExpired()) { // check and show re-login dialog
                                            showReLoginDialog(getString(R.string.authorization_expired));
                                        }
                                    }
                                }
                            }
                        }

                        // A network failure puts the typed text back and shows a message.
                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            commentsTxt.setText(comments);
                            showSnackBar(getString(R.string.no_connection));
                        }
                    });
        } else {
            // The id path sends the auth token and a JSON content type along with the comment.
            APIUtils.getAPIService().addCommentForIncident(Utils.getTokenString(this), "application/json", incidentComments)
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            hideRefreshViews();
                            if (response.isSuccessful()) {
                                getData(false);
                            } else {
                                if (response.errorBody() != null) {
                                    showErrorMessage(response.errorBody().charStream());
                                } else {
                                    if (response.code() == 401) {
                                        if (hasTokenExpired()) { // check and show re-login dialog
                                            showReLoginDialog(getString(R.string.authorization_expired));
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            commentsTxt.setText(comments);
                            showSnackBar(getString(R.string.no_connection));
                        }
                    });
        }
    }
}
