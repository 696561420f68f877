/*
 * Hosts the flow of creating or continuing an inspection. While no inspection exists it shows a
 * collapsed header with the metadata form; once one does, it shows an expanded header with the
 * incident fragment. onCreate resolves the toolbar title from the profile, loading and caching the
 * profile if the app has none, and picks the first fragment from getApp().getCurrentInspection().
 * Saving metadata through onMetaDataEdited stores the inspection and swaps in the incident
 * fragment. onEditInspection hands off to InspectionMetaDataActivity, which returns here after its
 * own save. setMetaData fills the header and progress donut and must run before
 * setInspectionProgress.
 */
package net.brilazo.yottaincident.inspection.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.events.UpdateList;
import net.brilazo.yottaincident.fragments.BaseFragment;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.fragments.IncidentFragment;
import net.brilazo.yottaincident.inspection.fragments.InspectionMetaDataFragment;
import net.brilazo.yottaincident.inspection.listeners.InspectionDataChanedListener;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.views.InspectionView;
import net.brilazo.yottaincident.model.UserProfile;

import org.greenrobot.eventbus.EventBus;

public class NewInspectionActivity extends BaseActivity implements InspectionDataChanedListener,InspectionView.EditInspectionListener{
    private AppBarLayout appBarLayout;
    private Inspection currentInspection;
    private DonutProgress inspectionProgress;
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_new_inspection_ui;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        if(getSupportActionBar()!=null){
            if(getApp().getProfile()!=null){
                getSupportActionBar().setTitle(getApp().getProfile().literals.lbl_new_inspection);
            }else{
                // With no cached profile, the profile is loaded through ProfileController and
                // stored on the app, so later getApp().getProfile() calls see it.
                ProfileController profileController = new ProfileController(NewInspectionActivity.this);
                UserProfile profile = profileController.getProfile();
                getApp().setProfile(profile);
                getSupportActionBar().setTitle(profile.literals.lbl_new_inspection);
            }

        }
        appBarLayout = (AppBarLayout)findViewById(R.id.app_bar);
        // The header starts collapsed without animation; loadDefaultFragment expands it again when
        // an inspection already exists.
        appBarLayout.setExpanded(false,false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        currentInspection = getApp().getCurrentInspection();
        // Replaces the mode set above and adds the always-hidden keyboard state.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        loadDefaultFragment();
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
        BaseFragment fragment;
        // With no inspection yet, the metadata form comes first under a collapsed header;
        // otherwise the incident fragment is shown under an expanded header.
        if(currentInspection==null) {
            lockAppBarClosed();
            InspectionMetaDataFragment inspectionMetaDataFragment = new InspectionMetaDataFragment();
            fragment = inspectionMetaDataFragment;
        }else {
            unLockAppBarClosed();
            IncidentFragment incidentFragment = new IncidentFragment();
            fragment=incidentFragment;
        }
        navigateFragment(R.id.new_inspection_container, fragment,fragment.getClass().getSimpleName(),null,false);
    }
    @Override
    public void onMetaDataEdited(Inspection inspection) {
         // Saves the inspection and makes it the app's current one before swapping fragments, so
         // IncidentFragment is created only after the app holds the saved inspection.
         this.currentInspection = inspection;
        new InspectionController(this).saveInspection(currentInspection);
        getApp().setCurrentInspection(currentInspection);
        refreshInspectionsList();
        IncidentFragment incidentFragment = new IncidentFragment();
        navigateFragment(R.id.new_inspection_container, incidentFragment,incidentFragment.getClass().getSimpleName(),null,false);
        unLockAppBarClosed();
    }

    @Override
    public void onEditInspection() {
        // Clears the project inspection, then opens InspectionMetaDataActivity and finishes this
        // one; after its save, that activity starts a new NewInspectionActivity.
        getApp().setProjectInspection(null);
        startActivity(new Intent(this,InspectionMetaDataActivity.class));
        finish();
    }

    public void lockAppBarClosed(){
        // Collapses the header immediately, without animation.
        appBarLayout.setExpanded(false,false);
    }
    public void unLockAppBarClosed(){
        appBarLayout.setExpanded(true,false);
    }
    public void setMetaData(Inspection inspection) {
        // Falls back to the description when the inspection has no name.
        if(inspection.inspectionName!=null){
            ((TextView) findViewById(R.id.inspection_name)).setText(inspection.inspectionName);
        }else {
            ((TextView) findViewById(R.id.inspection_name)).setText(inspection.description);
        }
        ((TextView) findViewById(R.id.inspection_type)).setText(inspection.accountInspectionModel);
        // Flag 5 marks an in-progress inspection
        if(inspection.flag==5&&inspection.isGenericForm){
            // For a generic form with flag 5, zone and site are hidden whatever their values;
            // otherwise each is shown only when it is non-empty.
            findViewById(R.id.inspection_zone).setVisibility(View.GONE);
            findViewById(R.id.inspection_site).setVisibility(View.GONE);
        }else {
            TextView zone = ((TextView) findViewById(R.id.inspection_zone));
            if (TextUtils.isEmpty(inspection.zone))
                zone.setVisibility(View.GONE);
            else {
                zone.setVisibility(View.VISIBLE);
                zone.setText(inspection.zone);
            }

            TextView site = ((TextView) findViewById(R.id.inspection_site));
            if(TextUtils.isEmpty(inspection.site))
                site.setVisibility(View.GONE);
            else {
                site.setVisibility(View.VISIBLE);
                site.setText(inspection.site);
            }
        }
        // The creator line is hidden when the name is null, and nothing here makes it visible
        // again.
        if(inspection.createdByName!=null)
            ((TextView) findViewById(R.id.inspection_creator)).setText(inspection.createdByName);
        else
            findViewById(R.id.inspection_creator).setVisibility(View.GONE);
        inspectionProgress= (DonutProgress) findViewById(R.id.inspection_progress);
        // The donut appears only for weighted inspections (weightageTypeId above 0). Its maximum
        // is the total weightage and the score is cast to int, so a score of 7.9 with a total of
        // 10 shows as 7 of 10.
        if(inspection.weightageTypeId>0) {
            inspectionProgress.setMax(inspection.getTotalWeightage());
            setInspectionProgress((int) inspection.inspectionScore);
        }else{
            inspectionProgress.setVisibility(View.GONE);
        }
        AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.app_bar);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.toolbar_layout);
        // Recolors the header to match the inspection's state each time metadata is set.
        setupStateColor(inspection.flag,appBarLayout,collapsingToolbarLayout);
    }
    // Inspection state flag: 1 open, 2 pending, 3 rejected, 4 approved, 5 in progress, otherwise local
    private void setupStateColor(int flag,AppBarLayout appBarLayout,CollapsingToolbarLayout collapsingToolbarLayout){
        // Unlike the metadata screen, the same color also goes to both scrims, so the collapsed
        // toolbar and the status bar keep the state color. Any flag outside 1 to 5 falls to the
        // local color.
        int color;
        switch(flag) {
            case 1:
                color = ContextCompat.getColor(NewInspectionActivity.this,R.color.open);
                break;
            case 2:
                color = ContextCompat.getColor(NewInspectionActivity.this,R.color.pending);
                break;
            case 3:
                color = ContextCompat.getColor(NewInspectionActivity.this,R.color.rejected);
                break;
            case 4:
                color = ContextCompat.getColor(NewInspectionActivity.this,R.color.approved);
                break;
            case 5:
                color = ContextCompat.getColor(NewInspectionActivity.this,R.color.inprogress);
                break;
            default:
                color = ContextCompat.getColor(NewInspectionActivity.this,R.color.local);
                break;
        }
        appBarLayout.setBackgroundColor(color);
        collapsingToolbarLayout.setContentScrimColor(color);
        collapsingToolbarLayout.setStatusBarScrimColor(color);
    }
    public void setInspectionProgress(int score){
        // Relies on setMetaData having assigned inspectionProgress; if this is called before that,
        // the field is still null.
        inspectionProgress.setProgress(score);
    }
    private void refreshInspectionsList(){
        // Posts UpdateList(true) so that subscribed inspection lists reload.
        EventBus.getDefault().post(new UpdateList(true));
    }

}
