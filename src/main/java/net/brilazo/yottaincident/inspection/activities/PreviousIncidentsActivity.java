/*
 * Shows the past inspections for the id passed in the "selected_resource" extra, fetched
 * asynchronously with Retrofit and listed read-only through PreviousInspectionsAdapter. If the
 * extra is missing, init never runs, so no views are bound and no request is sent. Tapping a row's
 * text swaps the app-wide current inspection for the tapped one and opens NewInspectionActivity.
 * When that screen returns, onActivityResult puts the saved inspection back. Tapping a row's icon
 * opens InfoQuestionsFragment for that inspection's id.
 */
package net.brilazo.yottaincident.inspection.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaincident.inspection.adapters.PreviousInspectionsAdapter;
import net.brilazo.yottaincident.inspection.fragments.InfoQuestionsFragment;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreviousIncidentsActivity extends BaseActivity {

    /**
     * Request code that lets onActivityResult recognise the return from the NewInspectionActivity
     * started in openSelectedInspection.
     */
    private static final int NEW_INSPECTION_CODE = 991;
    private RecyclerView activityList;
    private TextView nodataTextView;
    private InspectionsListAdapter adapter;
    private UserProfile profile;
    /**
     * The app's current inspection as it was before a tapped row replaced it, kept so it can be
     * restored when the opened screen finishes.
     */
    private Inspection currentInspection;
    private String selectedStudentId;
    private ProgressBar progress;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_previous_incidents;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle("Previous Incidents");
        // Without this extra the screen keeps only its title: init is skipped, so the list,
        // progress and empty views are never looked up.
        this.selectedStudentId = getIntent().getStringExtra("selected_resource");
        if (this.selectedStudentId != null) {
            YLog.d("Previous Incidents", this.selectedStudentId);
            init();
        }
    }

    private void init() {
        nodataTextView = (TextView) findViewById(R.id.nodata_view);
        activityList = (RecyclerView) findViewById(R.id.inspections_list);
        activityList.setHasFixedSize(true);
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        activityList.setLayoutManager(mLayoutManager);

        progress = (ProgressBar) findViewById(R.id.progress);

        // Read before the request starts because the response callback uses profile.userId and
        // viewIncidentInfo uses profile.literals.
        profile = getApp().getProfile();
        getPreviousData(selectedStudentId);
    }

    private void getPreviousData(String selectedStudentId) {
        // getCurrentInspection() is dereferenced while the call is built, so the app must already
        // hold a current inspection when this screen opens. The token, the selected id and that
        // inspection's id are all passed to the service.
        Call<List<Inspection>> call = APIUtils.getAPIService().getApprovedIncidentsForStudent(Utils.getTokenString(this), selectedStudentId, getApp().getCurrentInspection().inspectionId);
        call.enqueue(new Callback<List<Inspection>>() {
            @Override
            public void onResponse(Call<List<Inspection>> call, Response<List<Inspection>> response) {
                // Hidden first, so the spinner goes away on every response path, whether it
                // succeeded or failed.
                hideRefreshViews();
                if (response.isSuccessful()) {
                    // A null body and an empty list are handled alike: both show the no-data
                    // message.
                    if (response.body() != null && response.body().size() > 0) {
                        ArrayList<Inspection> list = new ArrayList<>(response.body());
                        for (Inspection inspection : list) {
                            // Every returned inspection is flagged viewOnly before it reaches the
                            // adapter, so rows opened from here are marked as view-only.
                            inspection.viewOnly = true;
                        }
                        // Both click callbacks read rows through the adapter field, which is
                        // assigned here before any row can be tapped.
                        adapter = new PreviousInspectionsAdapter(PreviousIncidentsActivity.this, list, new InspectionsListAdapter.MyAdapterListener() {
                            @Override
                            public void iconTextViewOnClick(View v, int position) {
                                // open the selected incident
                                Inspection inspection = adapter.getItem(position);
                                openSelectedInspection(inspection);


                            }

                            @Override
                            public void iconImageViewOnClick(View v, int position) {
                                // Show Info questions.
                                viewIncidentInfo("" + adapter.getItem(position).inspectionId);
                            }
                        });
                        adapter.setUserId(profile.userId);
                        activityList.setAdapter(adapter);
                    } else {
                        setEmptyDataMessage();
                    }
                } else {
                    // An error body is parsed as the app's Error JSON and its message is shown in
                    // a snackbar. A parse that throws shows a short toast instead, and a null
                    // result shows nothing.
                    if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<net.brilazo.yottaincident.model.Error>() {
                        }.getType();
                        net.brilazo.yottaincident.model.Error errorResponse;
                        try {
                            errorResponse = gson.fromJson(response.errorBody().charStream(), type);
                            if (errorResponse != null) {
                                showSnackBar(errorResponse.message);
                            }
                        } catch (Exception e) {
                            shortToast(R.string.unknown_error);
                        }
                    } else {
                        // A 401 with no error body shows the re-login dialog only when
                        // hasTokenExpired() is true; other codes with no body show the empty
                        // message.
                        if (response.code() == 401) {
                            if (hasTokenExpired()) {
                                showReLoginDialog(getString(R.string.authorization_expired));
                            }
                        } else {
                            setEmptyDataMessage();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Inspection>> call, Throwable t) {
                // A transport failure only hides the spinner and leaves the list as it is.
                hideRefreshViews();
            }

        });
    }

    private void hideRefreshViews() {
        progress.setVisibility(View.GONE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button closes the screen, and the item is still passed on to the base class
            // afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void setEmptyDataMessage() {
        // Nothing in this class ever hides this view again once it is shown.
        nodataTextView.setVisibility(View.VISIBLE);
    }

    private void showSnackBar(String message) {
        // The no-data view only serves as the anchor the snackbar uses to find a parent layout.
        Snackbar.make(nodataTextView, message, Snackbar.LENGTH_LONG).show();
    }

    private void openSelectedInspection(Inspection inspection) {
        // Saved before it is overwritten, so that onActivityResult can restore it.
        currentInspection = getApp().getCurrentInspection();
        getApp().setCurrentInspection(inspection);
        Intent activityIntent = new Intent(this, NewInspectionActivity.class);
        startActivityForResult(activityIntent, NEW_INSPECTION_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NEW_INSPECTION_CODE) {
            // The saved inspection is restored whatever the result code is, including when the
            // opened screen was cancelled.
            getApp().setCurrentInspection(currentInspection);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void viewIncidentInfo(String inspectionId) {
        InfoQuestionsFragment questionsfragment = new InfoQuestionsFragment();
        questionsfragment.setInfoEssentials(inspectionId, profile.literals.lbl_inspection_info_questions);
        // Shown through the platform fragment manager under the tag "InfoQuestions".
        questionsfragment.show(getFragmentManager(), "InfoQuestions");
    }
}
