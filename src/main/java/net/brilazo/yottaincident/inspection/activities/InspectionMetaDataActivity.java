/*
 * Edits the current inspection's metadata in a single fragment screen and hands control to
 * NewInspectionActivity once the edit is saved. onCreate titles the toolbar from the profile
 * literals, loads InspectionMetaDataFragment and colors the app bar by the current inspection's
 * state flag. The fragment reports back through onMetaDataEdited. That method saves the
 * inspection, publishes it app-wide, notifies list screens and, for project inspections, a local
 * broadcast receiver, and then replaces this activity.
 */
package net.brilazo.yottaincident.inspection.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.events.UpdateList;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.fragments.InspectionMetaDataFragment;
import net.brilazo.yottaincident.inspection.listeners.InspectionDataChanedListener;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.views.InspectionView;

import org.greenrobot.eventbus.EventBus;

public class InspectionMetaDataActivity extends BaseActivity implements InspectionDataChanedListener,InspectionView.EditInspectionListener{
    private Inspection currentInspection;
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_inspection_meta_data;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // Requires getApp().getProfile() to be non-null at this point, because its literals are
        // read directly.
        if(getSupportActionBar()!=null){
            getSupportActionBar().setTitle(getApp().getProfile().literals.lbl_new_inspection);
        }
        AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.app_bar);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        currentInspection = getApp().getCurrentInspection();
        // This second call replaces the mode set above and adds the always-hidden state, so the
        // soft keyboard does not open when the screen starts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        loadDefaultFragment();
        // With no current inspection, the app bar keeps its layout color.
        if(currentInspection!=null){
            setupStateColor(currentInspection.flag,appBarLayout);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    private void loadDefaultFragment(){
        InspectionMetaDataFragment inspectionMetaDataFragment = new InspectionMetaDataFragment();
        navigateFragment(R.id.inspection_metadata_container, inspectionMetaDataFragment,inspectionMetaDataFragment.getClass().getSimpleName(),null,false);
    }
    @Override
    public void onMetaDataEdited(Inspection inspection) {
        // Order matters: the inspection is saved and set as the app's current one before
        // NewInspectionActivity starts. That activity reads getApp().getCurrentInspection() in
        // onCreate to choose its first fragment.
        this.currentInspection = inspection;
        new InspectionController(this).saveInspection(currentInspection);
        getApp().setCurrentInspection(currentInspection);
        refreshInspectionsList();
        // Only inspections linked to a project send the PROJECT_INSPECTION_UPDATE_RECEIVER
        // broadcast.
        if(currentInspection.projectInspectionId!=null)
            updateProjectInspection();
        startActivity(new Intent(InspectionMetaDataActivity.this,NewInspectionActivity.class));
        finish();

    }

    @Override
    public void onEditInspection() {
        // Clears the app's project inspection, then shows a fresh metadata fragment in
        // new_inspection_container.
        getApp().setProjectInspection(null);
        InspectionMetaDataFragment inspectionMetaDataFragment = new InspectionMetaDataFragment();
        navigateFragment(R.id.new_inspection_container, inspectionMetaDataFragment,inspectionMetaDataFragment.getClass().getSimpleName(),null,false);
    }
    // Inspection state flag: 1 open, 2 pending, 3 rejected, 4 approved, 5 in progress, otherwise local
    private void setupStateColor(int flag,AppBarLayout appBarLayout){
        // Any flag outside 1 to 5, including 0, falls to the local color.
        int color;
        switch(flag) {
            case 1:
                color = ContextCompat.getColor(InspectionMetaDataActivity.this,R.color.open);
                break;
            case 2:
                color = ContextCompat.getColor(InspectionMetaDataActivity.this,R.color.pending);
                break;
            case 3:
                color = ContextCompat.getColor(InspectionMetaDataActivity.this,R.color.rejected);
                break;
            case 4:
                color = ContextCompat.getColor(InspectionMetaDataActivity.this,R.color.approved);
                break;
            case 5:
                color = ContextCompat.getColor(InspectionMetaDataActivity.this,R.color.inprogress);
                break;
            default:
                color = ContextCompat.getColor(InspectionMetaDataActivity.this,R.color.local);
                break;
        }
            appBarLayout.setBackgroundColor(color);
    }
    private void refreshInspectionsList(){
        // Posts UpdateList(true) on the default EventBus so that subscribed inspection lists
        // reload.
        EventBus.getDefault().post(new UpdateList(true));
    }
    private void updateProjectInspection(){
        LocalBroadcastManager.getInstance(InspectionMetaDataActivity.this).sendBroadcast(new Intent("PROJECT_INSPECTION_UPDATE_RECEIVER"));
    }
}
