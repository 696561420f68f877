/*
 * Lists the anonymous incident references held through InspectionController and shows a no-data
 * view when there are none. Tapping an entry while online builds an Inspection that carries only
 * that reference number, sets it as the app's current inspection and opens
 * AnonymousIncidentActivity. The adapter's delete callback removes the reference and rebuilds the
 * list from a fresh query.
 */
package net.brilazo.yottaincident.anonymous.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.anonymous.adapters.ReferencesListAdapter;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.model.AnonymousReference;

public class ReferencesListActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, ReferencesListAdapter.ReferenceDeleteListener {
    public static ReferencesListActivity newInstance() {
        return new ReferencesListActivity();
    }

    ListView myList;
    private ReferencesListAdapter referencesListAdapter;
    private InspectionController controller;

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_references;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setTitle(R.string.track_reports);
        myList = (ListView) findViewById(R.id.reference_list);
        myList.setOnItemClickListener(this);
        controller = new InspectionController(this);
        updateUI();
    }

    private void updateUI() {
        // A null result and an empty list are treated alike and both show the no-data view.
        List<AnonymousReference> referenceList = controller.getAllReferences();
        if (referenceList != null && referenceList.size() > 0) {
            // A new adapter is built on every refresh, so the list always mirrors the latest
            // query.
            referencesListAdapter = new ReferencesListAdapter(this, referenceList);
            referencesListAdapter.setDeleteListener(this);
            myList.setAdapter(referencesListAdapter);
            findViewById(R.id.no_data).setVisibility(View.GONE);
        } else {
            // In the empty case the list itself is hidden as well as the no-data view being shown.
            findViewById(R.id.no_data).setVisibility(View.VISIBLE);
            myList.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes the adapter rebuilt by the last updateUI, so it matches the rows on
        // screen.
        AnonymousReference reference = referencesListAdapter.getItem(i);
        if (reference != null) {
            showIncident(reference);
        }
    }

    private void showIncident(AnonymousReference reference) {
        // Offline taps only show a toast; no inspection is set and no screen opens.
        if (NetworkConnection.isConnectedToNetwork(this)) {
            Inspection inspection = new Inspection();
            // Only the reference number is copied; every other field keeps the defaults of a new
            // Inspection.
            inspection.referenceNumber = reference.referenceNumber;
            getApp().setCurrentInspection(inspection);
            startActivity(new Intent(this, AnonymousIncidentActivity.class));
        } else {
            shortToast(R.string.no_connection);
        }
    }

    @Override
    public void onReferenceDelete(AnonymousReference reference) {
        // Deletes first, then updateUI queries again, so removing the last entry switches to the
        // no-data view.
        controller.deleteReference(reference);
        updateUI();
    }
}
