/*
 * Hosts the anonymous incident form. On creation it titles the toolbar, keeps the soft keyboard
 * hidden and sorts out location permission; every path through that step, whether granted, denied
 * or already held, ends in loadDefaultFragment placing AnonymousIncidentFragment in the incident
 * container. The Back key and the toolbar home button are both passed to that fragment's keyEvent
 * instead of closing the activity directly. When metadata is edited, the inspection is saved,
 * stored on the application object, and IncidentFragment is placed in the second container.
 */
package net.brilazo.yottaincident.anonymous.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.github.lzyzsd.circleprogress.DonutProgress;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.anonymous.fragments.AnonymousIncidentFragment;
import net.brilazo.yottaincident.events.UpdateList;
import net.brilazo.yottaincident.inspection.activities.InspectionMetaDataActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.fragments.IncidentFragment;
import net.brilazo.yottaincident.inspection.listeners.InspectionDataChanedListener;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.views.InspectionView;
import net.brilazo.yottaincident.utils.YLog;

import org.greenrobot.eventbus.EventBus;

public class AnonymousIncidentActivity extends BaseActivity
        implements InspectionDataChanedListener, InspectionView.EditInspectionListener {
    /**
     * Request code sent with the location prompt and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_GEO_LOCATION = 2001;
    private DonutProgress inspectionProgress;
    /**
     * Holds the inspection last passed to onMetaDataEdited, which is also the one set as the
     * app-wide current inspection.
     */
    private Inspection currentInspection;

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_anonymous_ui;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        getSupportActionBar().setTitle(R.string.new_anonymous_incident);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The fragment is not added here directly; gatherPermissions or the later permission
        // callback adds it, so the form appears only after the permission question is settled.
        gatherPermissions();
    }

    private void gatherPermissions() {
        // The prompt is shown only when neither fine nor coarse location is granted; holding
        // coarse alone skips the prompt and loads the form at once.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // Runtime requests exist only from API 23 (M); below that, permissions are granted at
            // install time, so the form loads directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GEO_LOCATION);
            } else {
                loadDefaultFragment();
            }
        } else {
            loadDefaultFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_GEO_LOCATION: {
                // Success needs exactly one result that is granted; an empty array, as returned
                // when the prompt is dismissed, falls to the denial toast.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    YLog.i("Anonymous Incident", "REQUEST_GEO_LOCATION GRANTED");
                } else {
                    longToast(R.string.fine_geo_location_denied);
                }
            }
        }
        // Runs after grant or denial and for any request code, so the form is always shown, just
        // without location access when it was refused.
        loadDefaultFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Requires the first fragment in the manager to be an AnonymousIncidentFragment; any other
        // type throws ClassCastException, and an empty list throws IndexOutOfBoundsException.
        if (item.getItemId() == android.R.id.home) {
            ((AnonymousIncidentFragment) getSupportFragmentManager().getFragments().get(0)).keyEvent();
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadDefaultFragment() {
        AnonymousIncidentFragment incidentFragment = new AnonymousIncidentFragment();
        navigateFragment(R.id.incident_container, incidentFragment, incidentFragment.getClass().getSimpleName(), null, false);
    }

    @Override
    public void onMetaDataEdited(Inspection inspection) {
        this.currentInspection = inspection;
        // Saved through InspectionController first, then published on the application object
        // before IncidentFragment is created and shown.
        new InspectionController(this).saveInspection(currentInspection);
        getApp().setCurrentInspection(currentInspection);
        IncidentFragment fragment = new IncidentFragment();
        navigateFragment(R.id.new_inspection_container, fragment, fragment.getClass().getSimpleName(), null, false);
    }

    @Override
    public void onEditInspection() {
        // Clears the project inspection before opening the metadata screen; finish() removes this
        // activity so Back does not return to it.
        getApp().setProjectInspection(null);
        startActivity(new Intent(this, InspectionMetaDataActivity.class));
        finish();
    }

    private void refreshInspectionsList() {
        // Posts UpdateList(true) on the default EventBus for any subscriber that refreshes its
        // inspection list.
        EventBus.getDefault().post(new UpdateList(true));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (true) and handed to the fragment; other keys return false without
        // calling super, so they are reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((AnonymousIncidentFragment) getSupportFragmentManager().getFragments().get(0)).keyEvent();
            return true;
        } else {
            return false;
        }
    }
}
