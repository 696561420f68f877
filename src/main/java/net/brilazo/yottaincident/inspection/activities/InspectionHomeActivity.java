/*
 * Runs the inspection home screen: a navigation drawer whose items are shown, hidden and retitled
 * from the stored user profile's inspection and anonymous rights, plus a button that starts a new
 * inspection. Startup goes from onCreate to a location permission check and then to
 * setupProfileData. That method chooses between reloading the profile, loading inspection
 * essentials or syncing user data, and it also fetches severities and application essentials from
 * the API. Drawer choices and the default screen become InspectionDrawerOptions indexes, which
 * NavTask passes to a static Handler that hands them to the registered NavigationClickListener.
 * Results from the loading and profile screens come back through onActivityResult, which reloads
 * the profile and redraws the drawer.
 */
package net.brilazo.yottaincident.inspection.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.activities.LoadingActivity;
import net.brilazo.yottaincident.activities.ProfileActivity;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.enums.InspectionDrawerOptions;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.controller.SeverityController;
import net.brilazo.yottaincident.inspection.model.AnonymousRights;
import net.brilazo.yottaincident.inspection.model.InspectionModel;
import net.brilazo.yottaincident.inspection.model.InspectionRights;
import net.brilazo.yottaincident.inspection.model.Severity;
import net.brilazo.yottaincident.listeners.NavigationClickListener;
import net.brilazo.yottaincident.model.ApplicationEssentials;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.services.EssentialsSyncService;
import net.brilazo.yottaincident.services.UserDataSyncService;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handles clicks on both the add button and the drawer's profile header, as well as drawer item
 * selection; context, toolbar and getApp come from BaseActivity.
 */
public class InspectionHomeActivity extends BaseActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = InspectionHomeActivity.class.getSimpleName();

    /**
     * Read from ProfileController in setupProfileData and replaced from getApp() in
     * onActivityResult; it is null until one of those runs, which is why updateUserProfileSection
     * and onClick check it.
     */
    private UserProfile profile;
    private NavigationView navigationView;
    private LinearLayout profileContainer;
    private FloatingActionButton add_inspection;

    /**
     * Static so that the static handler can reach it without an activity reference; it holds the
     * listener last passed to setNavigationClickListener and is shared by every instance of this
     * activity.
     */
    private static NavigationClickListener navigationClickListener;

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * initializes this class; msg.what carries the drawer index posted by NavTask and is forwarded
     * unchanged.
     */
    static Handler navigateHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final int what = msg.what;
            navigationClickListener.onNavigationClick(what);
        }
    };

    /**
     * Request code that onRequestPermissionsResult matches to recognise this location request.
     */
    private static final int REQUEST_GEO_LOCATION = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view lookups below run after this call; the toolbar handed to the drawer toggle is
        // an inherited field.
        super.onCreate(savedInstanceState);


        navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);
        // updateNavigation later addresses this menu's items by position through
        // InspectionDrawerOptions indexes, so the item order in this menu must match those
        // indexes.
        navigationView.inflateMenu(R.menu.activity_inspection_home_drawer_anonymous);
        add_inspection = (FloatingActionButton) findViewById(R.id.inspection_add);
        // The profile section lives in the drawer's first header view; a click on it is routed to
        // onClick, which opens ProfileActivity.
        profileContainer = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.profile_section);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The drawer is null-checked here, but syncState runs either way so that the toolbar icon
        // matches the drawer state.
        if (drawer != null)
            drawer.addDrawerListener(toggle);
        toggle.syncState();
        if (profileContainer != null)
            profileContainer.setOnClickListener(this);

        add_inspection.setOnClickListener(this);

        // Runs last because every outcome of the permission check ends in setupProfileData, which
        // uses the views found above.
        gatherPermissions();

    }

    /**
     * Asks only when neither fine nor coarse location is granted. If either one is granted, or the
     * platform is below API 23, it goes straight to setupProfileData. Otherwise setupProfileData
     * waits for onRequestPermissionsResult.
     */
    private void gatherPermissions(){

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= 23) {
                // Only fine location is requested, so grantResults in the callback holds a single
                // entry.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_GEO_LOCATION);
            } else {
                setupProfileData();
            }
        }
        else {
            setupProfileData();
        }
    }

    /**
     * Both a grant and a denial end in setupProfileData, so the answer never blocks profile
     * loading; a denial only adds a long toast. An empty grantResults array, as when the request
     * is interrupted, takes the denial branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_GEO_LOCATION) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                YLog.i(TAG, "REQUEST_GEO_LOCATION GRANTED");
                setupProfileData();
            } else {
                longToast(R.string.fine_geo_location_denied);
                setupProfileData();
            }
        }
    }

    /**
     * Picks the startup loading path. When APP_UPDATED is set, a saved VERSION_CODE of 16 leads to
     * getInspectionEssentials and any other value leads to getUserProfile; both open
     * LoadingActivity, and the drawer is redrawn when it returns. Without the flag, the stored
     * profile is published to the application and drawn at once, and then a follow-up load is
     * chosen. Severities and application essentials are requested on both paths.
     */
    private void setupProfileData(){
        profile = new ProfileController(this).getProfile();

        final boolean IS_APP_UPDATED = PrefManager.getBool(this, "APP_UPDATED", false);

        try {
            getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (IS_APP_UPDATED){
            final int savedCode = PrefManager.getInt(this, "VERSION_CODE", 0);
            if (savedCode == 16)
                getInspectionEssentials();
            else
                getUserProfile();
        }
        else{
            getApp().setProfile(profile);
            updateUserProfileSection();
            List<InspectionModel> subs = new InspectionController(this).getModelsforInspections();
            final boolean isFirstTime = PrefManager.getBool(this, "IS_FIRST_TIME", true);
            // IS_FIRST_TIME defaults to true when it was never saved. Example: with submit 1 and
            // the flag true, essentials load even if models are stored. With submit 1, the flag
            // false and a null or empty model list, they also load. With submit 0, control always
            // reaches the needGeofence check.
            if ((isFirstTime && profile.inspectionRights.submit == 1) || ((subs == null || subs.size() <= 0) && profile.inspectionRights.submit == 1)) {
                getInspectionEssentials();
            }
            else{
                if (profile.needGeofence)
                    updateUserData();
            }

        }

        // Severities are fetched only when the local store is null or empty, so an existing list
        // is not refreshed here.
        List<Severity> severities = new SeverityController(this).getAllSeverities();
        if (severities == null || severities.size() == 0){
            getSeverity();
        }

        // getApplicationEssentials is where APP_UPDATED gets cleared. A failed call leaves the
        // flag set, so the next run of setupProfileData takes the updated branch again.
        getApplicationEssentials();

    }

    /**
     * Requests the account's severities with the stored token. A successful, non-empty reply
     * replaces the stored list by deleting and then saving. An empty list, an error response or a
     * failure leaves the stored list as it was.
     */
    private void getSeverity(){

        APIUtils.getAPIService()
                .getAccountSeverities(Utils.getTokenString(this))
                .enqueue(new retrofit2.Callback<List<Severity>>() {
                    @Override
                    public void onResponse(Call<List<Severity>> call, Response<List<Severity>> response) {

                        if (response.isSuccessful() && response.body() != null){
                            if (response.body().size() > 0){
                                SeverityController controller = new SeverityController(InspectionHomeActivity.this);
                                controller.deleteSeverities();
                                controller.saveSeverities(response.body());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Severity>> call, Throwable t) {

                    }
                });

    }

    /**
     * Starts UserDataSyncService with no extras; the syncing itself happens in that service.
     */
    private void updateUserData(){
        Intent fetchIntent = new Intent(context, UserDataSyncService.class);
        context.startService(fetchIntent);
    }

    /**
     * Fills the drawer header's name, email and picture from the profile, rebuilds the drawer menu
     * and sets the toolbar title from the profile's literals. With a null profile, all of that is
     * skipped. The dev account view is hidden on both paths.
     */
    private void updateUserProfileSection(){

        if (profile != null) {
            TextView profileText = (TextView) profileContainer.findViewById(R.id.nav_profile_name);
            if (profileText != null) {
                profileText.setText(profile.getProfileName());
            }

            TextView profileemail = (TextView) profileContainer.findViewById(R.id.nav_profile_email);
            if (profileemail != null) {
                profileemail.setText(profile.email);
            }

            if (!TextUtils.isEmpty(profile.profilePicture))
                loadPictureIntoImageView(this, (ImageView) profileContainer.findViewById(R.id.nav_profile_image), profile.profilePicture);

            updateNavigation(profile);
            final ActionBar actionBarProfile = getSupportActionBar();
            if (actionBarProfile != null)
                actionBarProfile.setTitle(profile.literals.lbl_yotta_inspection);
        }

        final View devAccountHelperView = profileContainer.findViewById(R.id.dev_account);
        devAccountHelperView.setVisibility(View.GONE);
    }

    /**
     * Sets the visibility and titles of drawer items by position from the two rights objects and
     * picks the first screen to open through NavTask. The order of preference is ALL when
     * inspections are enabled, then anonymous dispatcher, then anonymous pending, then anonymous
     * approved. Example: with inspections disabled and anonymous dispatcher 0, pending 1 and
     * approved 1, only ANONYMOUS_PENDING opens, because the approved branch also requires pending
     * 0.
     */
    private void updateNavigation(UserProfile profile){

        InspectionRights insp_rights = profile.inspectionRights;
        AnonymousRights anon_rights = profile.anonymousRights;

        // ALL is made visible first and hidden again below when inspections are disabled.
        navigationView.getMenu().getItem(InspectionDrawerOptions.ALL.getIndex()).setVisible(true);

        final boolean shouldShowArea1 = Utils.inspectionsEnabled(profile.inspectionRights);

        if (shouldShowArea1){
            navigationView.getMenu().getItem(InspectionDrawerOptions.REGULAR_TITLE.getIndex()).setTitle(profile.literals.lbl_inspection_regular.toUpperCase());
            new NavTask().execute(InspectionDrawerOptions.ALL.getIndex());
        }
        else{
            navigationView.getMenu().getItem(InspectionDrawerOptions.ALL.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(InspectionDrawerOptions.REGULAR_TITLE.getIndex()).setVisible(false);
        }

        // With null anonymous rights, all three anonymous items are hidden and none of them is
        // opened as the default screen.
        if (anon_rights != null){
            if (anon_rights.dispatcher == 1){
                navigationView.getMenu().getItem(InspectionDrawerOptions.ANONYMOUS_DISPATCHER.getIndex()).setTitle(profile.literals.lbl_dispatcher_list.toUpperCase());
                navigationView.getMenu().getItem(InspectionDrawerOptions.ANONYMOUS_DISPATCHER.getIndex()).setVisible(true);
                if (!shouldShowArea1)
                    new NavTask().execute(InspectionDrawerOptions.ANONYMOUS_DISPATCHER.getIndex());
            }
            else
                navigationView.getMenu().getItem(InspectionDrawerOptions.ANONYMOUS_DISPATCHER.getIndex()).setVisible(false);
            if (anon_rights.pending == 1){
                navigationView.getMenu().getItem(InspectionDrawerOptions.ANONYMOUS_PENDING.getIndex()).setVisible(true);
                if (!shouldShowArea1 && anon_rights.dispatcher == 0)
                    new NavTask().execute(InspectionDrawerOptions.ANONYMOUS_PENDING.getIndex());
            }
            else
                navigationView.getMenu().getItem(InspectionDrawerOptions.ANONYMOUS_PENDING.getIndex()).setVisible(false);
            if (anon_rights.approved == 1){
                navigationView.getMenu().getItem(InspectionDrawerOptions.ANONYMOUS_APPROVED.getIndex()).setVisible(true);
                if (!shouldShowArea1 && anon_rights.dispatcher == 0 && anon_rights.pending == 0)
                    new NavTask().execute(InspectionDrawerOptions.ANONYMOUS_APPROVED.getIndex());
            }
            else
                navigationView.getMenu().getItem(InspectionDrawerOptions.ANONYMOUS_APPROVED.getIndex()).setVisible(false);
        }
        else{
            navigationView.getMenu().getItem(InspectionDrawerOptions.ANONYMOUS_DISPATCHER.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(InspectionDrawerOptions.ANONYMOUS_PENDING.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(InspectionDrawerOptions.ANONYMOUS_APPROVED.getIndex()).setVisible(false);
        }

        // The anonymous section header is handled separately, through
        // Utils.anonymousIncidentsEnabled on the same rights object.
        if (Utils.anonymousIncidentsEnabled(profile.anonymousRights) == false){
            navigationView.getMenu().getItem(InspectionDrawerOptions.ANONYNOUS_TITLE.getIndex()).setVisible(false);
        }
        else{
            navigationView.getMenu().getItem(InspectionDrawerOptions.ANONYNOUS_TITLE.getIndex()).setTitle(profile.literals.lbl_inspection_anonymous.toUpperCase());
        }

        // The submit right controls both the three personal lists and the floating add button.
        if (insp_rights.submit == 1){
            navigationView.getMenu().getItem(InspectionDrawerOptions.DRAFTS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(InspectionDrawerOptions.IN_PROGRESS.getIndex()).setVisible(true);
            navigationView.getMenu().getItem(InspectionDrawerOptions.SUBMITTED.getIndex()).setVisible(true);
            updateInspectionAddition(true);
        }
        else{
            navigationView.getMenu().getItem(InspectionDrawerOptions.DRAFTS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(InspectionDrawerOptions.IN_PROGRESS.getIndex()).setVisible(false);
            navigationView.getMenu().getItem(InspectionDrawerOptions.SUBMITTED.getIndex()).setVisible(false);
            updateInspectionAddition(false);
        }

        if (insp_rights.dispatcher == 1){
            navigationView.getMenu().getItem(InspectionDrawerOptions.ASSIGNMENT.getIndex()).setTitle(profile.literals.lbl_dispatcher_list.toUpperCase());
            navigationView.getMenu().getItem(InspectionDrawerOptions.ASSIGNMENT.getIndex()).setVisible(true);
        }
        else
            navigationView.getMenu().getItem(InspectionDrawerOptions.ASSIGNMENT.getIndex()).setVisible(false);
        if (insp_rights.pending == 1)
            navigationView.getMenu().getItem(InspectionDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(true);
        else
            navigationView.getMenu().getItem(InspectionDrawerOptions.PENDING_APPROVAL.getIndex()).setVisible(false);

        // Re-inspections stay hidden for every profile, whatever the rights.
        navigationView.getMenu().getItem(InspectionDrawerOptions.RE_INSPECTIONS.getIndex()).setVisible(false);

        if (insp_rights.approved == 1)
            navigationView.getMenu().getItem(InspectionDrawerOptions.APPROVED.getIndex()).setVisible(true);
        else
            navigationView.getMenu().getItem(InspectionDrawerOptions.APPROVED.getIndex()).setVisible(false);
    }

    /**
     * Opens LoadingActivity with LOAD_PROFILE as both the loading_type extra and the request code.
     * When offline, it only shows a short snackbar, and the drawer keeps the menu inflated in
     * onCreate.
     */
    private void getUserProfile(){
        if (NetworkConnection.isConnectedToNetwork(this)){
            startActivityForResult(new Intent(this, LoadingActivity.class).putExtra("loading_type", YottaConstants.LOAD_PROFILE), YottaConstants.LOAD_PROFILE);
        }
        else{
            Snackbar.make(navigationView, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * When online, fetches application essentials with the stored token in a bearer header and
     * replaces the stored essentials. It then compares the installed versionName with
     * build.androidVersion, ignoring case, and clears APP_UPDATED. Any difference triggers the
     * update alert, whether the installed version is older or newer; for example, an installed 2.3
     * against a server 2.4 or 2.2 both prompt. When offline, it schedules a one-off sync job and
     * clears the flag at once.
     */
    private void getApplicationEssentials() {

        if (NetworkConnection.isConnectedToNetwork(this)){
            APIUtils.getAPIService()
                    .getApplicationEssentials(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")))
                    .enqueue(new retrofit2.Callback<ApplicationEssentials>() {
                        @Override
                        public void onResponse(Call<ApplicationEssentials> call, Response<ApplicationEssentials> response) {

                            if (response.isSuccessful() && response.body() != null){

                                // If the package lookup fails, the name stays empty and will not
                                // match a non-empty server version, so the alert appears.
                                String versionName = "";
                                try {
                                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    versionName = packageInfo.versionName;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                final ApplicationEssentials essentials = response.body();
                                ProfileController controller = new ProfileController(InspectionHomeActivity.this);
                                controller.deleteEssentials();
                                controller.saveEssentials(essentials);

                                // With no build block in the response, the version comparison is
                                // skipped, but the essentials are still saved.
                                if (essentials.build !=  null) {

                                    if (!versionName.equalsIgnoreCase(essentials.build.androidVersion)) {
                                        showUpdateAlert(essentials);
                                    }
                                }

                                YLog.d("Essentials profile updated", essentials.applicationName + " " + essentials.bucketName);
                                final boolean IS_APP_UPDATED = PrefManager.getBool(InspectionHomeActivity.this, "APP_UPDATED", false);
                                if (IS_APP_UPDATED){
                                    PrefManager.saveBool(InspectionHomeActivity.this, "APP_UPDATED", false);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ApplicationEssentials> call, Throwable t) {
                        }
                    });
        }
        else{
            createJob();
            final boolean IS_APP_UPDATED = PrefManager.getBool(this, "APP_UPDATED", false);
            if (IS_APP_UPDATED){
                PrefManager.saveBool(this, "APP_UPDATED", false);
            }
        }
    }

    /**
     * Schedules EssentialsSyncService through Firebase JobDispatcher as a one-off job with a zero
     * execution window and an any-network constraint, so it runs as soon as a network is
     * available. The job is kept only until reboot and retried with exponential backoff. Because
     * setReplaceCurrent is false, a job already scheduled under the same tag is left in place.
     * mustSchedule throws if scheduling fails.
     */
    private void createJob(){
        Driver driver = new GooglePlayDriver(context);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(driver);
        Job myJob = dispatcher.newJobBuilder()
                .setService(EssentialsSyncService.class)
                .setTag("SYNC_ESSENTIALS")
                .setRecurring(false)
                .setTrigger(Trigger.executionWindow(0, 0))
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setReplaceCurrent(false)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .build();

        dispatcher.mustSchedule(myJob);
    }

    /**
     * Maps the selected item's id to its InspectionDrawerOptions index and posts it through
     * NavTask; an unmatched id posts nothing. The drawer closes for every item, and returning true
     * marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int navId = item.getItemId();
        if (navId == R.id.nav_insp_all) {
            new NavTask().execute(InspectionDrawerOptions.ALL.getIndex());
        }
        else if (navId == R.id.nav_insp_drafts){
            new NavTask().execute(InspectionDrawerOptions.DRAFTS.getIndex());
        }
        else if (navId == R.id.nav_insp_submitted){
            new NavTask().execute(InspectionDrawerOptions.SUBMITTED.getIndex());
        }
        else if (navId == R.id.nav_insp_pending){
            new NavTask().execute(InspectionDrawerOptions.PENDING_APPROVAL.getIndex());
        }
        else if (navId == R.id.nav_insp_approved){
            new NavTask().execute(InspectionDrawerOptions.APPROVED.getIndex());
        }
        else if (navId == R.id.nav_insp_reinspection){
            new NavTask().execute(InspectionDrawerOptions.RE_INSPECTIONS.getIndex());
        }
        else if(navId == R.id.nav_insp_inprogress){
            new NavTask().execute(InspectionDrawerOptions.IN_PROGRESS.getIndex());
        }
        else if (navId == R.id.nav_anonymous_pending){
            new NavTask().execute(InspectionDrawerOptions.ANONYMOUS_PENDING.getIndex());
        }
        else if (navId == R.id.nav_anonymous_approved){
            new NavTask().execute(InspectionDrawerOptions.ANONYMOUS_APPROVED.getIndex());
        }
        else if (navId == R.id.nav_insp_assign){
            new NavTask().execute(InspectionDrawerOptions.ASSIGNMENT.getIndex());
        }
        else if (navId == R.id.nav_anonymous_assign){
            new NavTask().execute(InspectionDrawerOptions.ANONYMOUS_DISPATCHER.getIndex());
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * The add button starts a new inspection. The profile header opens ProfileActivity for a
     * result only when a profile is loaded, and it closes the drawer either way.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.inspection_add)
            createNewInspection();
        else if (view.getId() == R.id.profile_section){

            if (profile != null)
                startActivityForResult(new Intent(this, ProfileActivity.class), UPDATE_PROFILE_REQUEST_CODE);

            final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Opens LoadingActivity with INSPECTION_ESSENTIALS as both the extra and the request code;
     * when offline it shows a short snackbar instead.
     */
    public void getInspectionEssentials(){

        if (NetworkConnection.isConnectedToNetwork(this))
            startActivityForResult(new Intent(this, LoadingActivity.class).putExtra("loading_type", YottaConstants.INSPECTION_ESSENTIALS), YottaConstants.INSPECTION_ESSENTIALS);
        else{
            Snackbar.make(navigationView, getString(R.string.no_connection), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Overwrites the single static listener, so the latest registration replaces any earlier one
     * for every instance.
     */
    public void setNavigationClickListener(NavigationClickListener listener){
        navigationClickListener = listener;
    }

    /**
     * A return from ProfileActivity is matched on both request and result code. The loading
     * results are matched on resultCode alone, so LOAD_PROFILE, INSPECTION_MODELS or
     * INSPECTION_ESSENTIALS from any request reloads the profile from the application and redraws
     * the header and drawer. Other results change nothing here before the super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == UPDATE_PROFILE_REQUEST_CODE && resultCode == UPDATE_PROFILE_RESULT_CODE){
            profile = getApp().getProfile();
            updateUserProfileSection();
        }
        else{
            if (resultCode == YottaConstants.LOAD_PROFILE || resultCode == YottaConstants.INSPECTION_MODELS){
                profile = getApp().getProfile();
                updateUserProfileSection();
            }
            else if (resultCode == YottaConstants.INSPECTION_ESSENTIALS){

                profile = getApp().getProfile();
                updateUserProfileSection();

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_inspection_home;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    /**
     * Called from updateNavigation according to the submit right; it animates the floating add
     * button in or out.
     */
    public void updateInspectionAddition(boolean status){
        if (status)
            add_inspection.show();
        else
            add_inspection.hide();
    }

    /**
     * Clears the current inspection and the project flag in the application before opening the
     * metadata screen, so that nothing from an earlier inspection is still set.
     */
    private void createNewInspection(){
        getApp().setCurrentInspection(null);
        getApp().setInspectionForProject(false);
        startActivity(new Intent(this, InspectionMetaDataActivity.class));
    }

    /**
     * The Update button opens the store page and finishes this activity. For a forced update, the
     * dialog cannot be dismissed with back or an outside tap and has no Ignore button, so Update
     * is the only exit. Otherwise, Ignore only dismisses the dialog.
     */
    private void showUpdateAlert(final ApplicationEssentials essentials){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_update_title);
        builder.setMessage(R.string.app_update_message);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAppUpdateDialog();
                finish();
            }
        });

        if (essentials.build.isAndroidForceUpdate){
            builder.setCancelable(false);
        }
        else{
            builder.setNegativeButton(R.string.ignore_download, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        builder.show();
    }

    /**
     * Tries the market: URI first; when no activity handles it, it falls back to the store web
     * page for the same package.
     */
    private void openAppUpdateDialog(){

        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    // Posts the chosen drawer option to the static handler, which forwards it to the listener
    class NavTask extends AsyncTask<Integer, Void, Void>{

        /**
         * Uses only the first index passed to execute. The background thread only queues a
         * message; the handler then delivers it on its own looper's thread, so the listener runs
         * there and not on the background thread.
         */
        @Override
        protected Void doInBackground(Integer... integers) {
            navigateHandler.sendEmptyMessage(integers[0]);
            return null;
        }
    }
}
