/*
 * Shows the activity history of the app's current inspection. onCreate first uses the activity
 * entries already held on the inspection, and turns pull-to-refresh off in that case. Only when
 * there are none and the inspection has a positive id does getData fetch them with the auth token.
 * Results go into a RecyclerView through InspectionActivityAdapter. The adapter field records
 * whether anything has been shown, so a failed fetch does not replace an existing list with the
 * empty message.
 */
package net.brilazo.yottaincident.inspection.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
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
import net.brilazo.yottaincident.inspection.adapters.InspectionActivityAdapter;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionStatusActivity;
import net.brilazo.yottaincident.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InspectionDetailsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView activityList;
    private TextView nodataTextView;
    private ProgressBar progress;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Inspection inspection;
    /**
     * Null until a list is shown; onFailure checks it to decide whether to show the empty message.
     */
    private InspectionActivityAdapter adapter;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_work_order_details;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inspection = getApp().getCurrentInspection();
        init();

        // Entries already on the inspection are shown without a network call, and refresh is
        // disabled so they are not replaced.
        if (inspection.inspectionActivityModel != null && inspection.inspectionActivityModel.size() > 0) {
            swipeRefreshLayout.setEnabled(false);
            adapter = new InspectionActivityAdapter(this, inspection.inspectionActivityModel);
            activityList.setAdapter(adapter);
            nodataTextView.setVisibility(View.GONE);
        } else if (inspection.inspectionId > 0) {
            getData(false);
        } else {
            setEmptyDataMessage();
        }
    }

    /**
     * Inits current screen
     */
    private void init() {
        // The title comes from getWoDisplayTitle, which uses the inspection's name, or the
        // activity's own title when there is no inspection.
        toolbar.setTitle(getWoDisplayTitle());
        nodataTextView = findViewById(R.id.nodata_view);
        activityList = findViewById(R.id.workorder_activity_list);
        swipeRefreshLayout = findViewById(R.id.wo_activity_refresh);

        activityList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        activityList.setLayoutManager(layoutManager);
        progress = findViewById(R.id.progress);
        swipeRefreshLayout.setOnRefreshListener(this);

    }


    /**
     * Gets title of the inspection to show in toolbar title
     *
     * @return title string
     */
    private String getWoDisplayTitle() {
        if (inspection == null) {
            return getTitle().toString();
        } else {
            return inspection.inspectionName;
        }
    }

    /**
     * Sets an empty list message if list is empty
     */
    private void setEmptyDataMessage() {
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
        Snackbar.make(nodataTextView, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Method to get inspection activity data from server. This method is called from on create if
     * no data is available and on pull to refresh
     */
    private void getData(boolean isUserRefresh) {
        // Rechecked because onRefresh reaches this method directly; a zero or negative id ends the
        // refresh and shows the empty message.
        if (inspection.inspectionId > 0) {
            if (NetworkConnection.isConnectedToNetwork(this)) {
                // The progress bar is only for the first load: onRefresh passes true, so the swipe
                // spinner is then the only indicator. Unlike the comments screen, the list stays
                // visible while loading.
                progress.setVisibility(isUserRefresh ? View.GONE : View.VISIBLE);
                nodataTextView.setVisibility(View.GONE);
                APIUtils.getAPIService().getIncidentActivity(Utils.getTokenString(this), inspection.inspectionId)
                        .enqueue(new Callback<List<InspectionStatusActivity>>() {
                            @Override
                            public void onResponse(Call<List<InspectionStatusActivity>> call, Response<List<InspectionStatusActivity>> response) {
                                hideRefreshViews();
                                // A success with a null body falls into the error branch; there,
                                // with no error body and a code other than 401, nothing is shown.
                                if (response.isSuccessful() && response.body() != null) {
                                    List<InspectionStatusActivity> workOrdersList = response.body();
                                    if (workOrdersList.size() > 0) {
                                        adapter = new InspectionActivityAdapter(InspectionDetailsActivity.this, workOrdersList);
                                        activityList.setAdapter(adapter);
                                        nodataTextView.setVisibility(View.GONE);
                                    } else {
                                        setEmptyDataMessage();
                                    }
                                } else {
                                    if (response.errorBody() != null) {
                                        showErrorMessage(response.errorBody().charStream());
                                        hideRefreshViews();
                                    } else {
                                        // The re-login dialog appears only for a 401 without an
                                        // error body, and only when hasTokenExpired returns true.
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
                                // Keeps a previously shown list after a failed fetch; the empty
                                // message appears only when no adapter has been set.
                                if (adapter == null) {
                                    setEmptyDataMessage();
                                }
                            }
                        });
            } else {
                // Without a connection the spinners are stopped, so a pull-to-refresh does not
                // keep spinning.
                hideRefreshViews();
                showSnackBar(getString(R.string.no_connection));
            }
        } else {
            hideRefreshViews();
            setEmptyDataMessage();
        }
    }

    /**
     * Hides the refresh progress views
     */
    private void hideRefreshViews() {
        progress.setVisibility(View.GONE);
        // Only stops the indicators; this screen never changes the list's visibility.
        swipeRefreshLayout.setRefreshing(false);

    }

    /**
     * Toolbar back arrow click method
     *
     * @param item selected menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
