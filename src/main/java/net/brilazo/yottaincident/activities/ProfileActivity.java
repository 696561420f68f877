/*
 * Shows the signed-in user's profile read-only and runs the actions reached from its menu and
 * account picker: editing, password change, logout and switching accounts. Profile data comes from
 * the application object and the stored login result, and the screen reloads when the edit screen
 * returns the expected result code. An account switch runs as a chain: picker choice, confirmation
 * alert, network check, then a server call. With a refresh token, that call leads to a new login,
 * a background wipe of the old account's local data and a fresh profile download; without one, it
 * is a plain account update. The shared progress dialog field is replaced at each step of that
 * chain. An EventBus subscription, live only between onStart and onStop, picks the next step when
 * a storage cleanup is reported.
 */
package net.brilazo.yottaincident.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.api.result.LoginResult;
import net.brilazo.yottaincident.controller.CategoryController;
import net.brilazo.yottaincident.controller.DepartmentsController;
import net.brilazo.yottaincident.controller.GeoFenceController;
import net.brilazo.yottaincident.controller.LoginController;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.controller.SiteController;
import net.brilazo.yottaincident.controller.ZoneController;
import net.brilazo.yottaincident.events.CleanStorage;
import net.brilazo.yottaincident.fragments.AccountChangeFragment;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.controller.UserTimeSlotsController;
import net.brilazo.yottaincident.model.Account;
import net.brilazo.yottaincident.model.GeoLocation;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.model.UserTimeSlot;
import net.brilazo.yottaincident.services.UserDataSyncService;
import net.brilazo.yottaincident.templatewo.controller.WOController;
import net.brilazo.yottaincident.ui.views.CircularImageView;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the account picker's listener, so the picker reports the chosen account back through
 * onAccountChanged.
 */
public class ProfileActivity extends BaseActivity implements AccountChangeFragment.OnAccountSelectedListener {

    /**
     * Request code for the edit screen; onActivityResult reloads the screen only when this request
     * returns PROFILE_RESULT_CODE.
     */
    private static final int PROFILE_REQUEST_CODE = 100;
    public static final int PROFILE_RESULT_CODE = 101;
    UserProfile profile;
    private CircularImageView avatarImage;
    private ImageView profileSign;
    /**
     * A single progress dialog slot shared by the switch flow, the cleanup task and the profile
     * download. Each step overwrites it, so closeProgress only dismisses the most recently shown
     * dialog.
     */
    private AlertDialog pd;
    /**
     * Set once an edit comes back saved; back and up navigation then report
     * UPDATE_PROFILE_RESULT_CODE to the caller instead of leaving the result unset.
     */
    private boolean profileUpdated = false;
    /**
     * Holds the picker choice between onAccountChanged and the confirmed changeAccount call,
     * because the reflected callback passed to the alert takes no arguments.
     */
    private Account selectedAccount = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            if (toolbar != null) {
                toolbar.setTitle(getString(R.string.title_activity_profile));
            }
        }
        avatarImage = (CircularImageView) findViewById(R.id.userAvatar);
        profileSign = (ImageView) findViewById(R.id.profile_sign);
        setupUI();
    }

    /**
     * Fills the screen from the profile held by the application object, so calling it again after
     * an edit picks up whatever the edit stored there. Every text field is made read-only, and the
     * signature edit button and the show-time switch are disabled. Geofencing setup starts only
     * when the profile asks for it.
     */
    private void setupUI() {
        profile = ((YottaApplication) getApplication()).getProfile();
        LoginResult loginResult = new LoginController(this).getLoginResult();
        EditText firstName = (EditText) findViewById(R.id.first_name);
        setDataToView(firstName, profile.firstName);
        EditText middleName = (EditText) findViewById(R.id.middle_name);
        setDataToView(middleName, profile.middleName);
        EditText lastName = (EditText) findViewById(R.id.last_name);
        setDataToView(lastName, profile.lastName);
        EditText phoneNumber = (EditText) findViewById(R.id.phone);
        setDataToView(phoneNumber, profile.phoneNumber);
        EditText email = (EditText) findViewById(R.id.email);
        setDataToView(email, profile.email);
        findViewById(R.id.edit_sign).setVisibility(View.GONE);
        Switch showTime = (Switch) findViewById(R.id.profile_showtime);
        showTime.setChecked(profile.showTime);
        showTime.setEnabled(false);
        // The account line is written only when the login result carries a name; otherwise the
        // layout's own text stays.
        if (loginResult.accountName != null)
            ((TextView) findViewById(R.id.account_description)).setText(String.format("Account : %s", loginResult.accountName));
        loadPicture(avatarImage);
        loadSign(profileSign);
        if (profile.needGeofence)
            buildGoogleApiClient();

        // The switch entry stays usable when the server flags multiple accounts or when the
        // profile lists at least two; with a null or single-entry list and no flag it is hidden.
        if (profile.multipleAccounts || (profile.userAccounts != null && profile.userAccounts.size() > 1)) {
            findViewById(R.id.change_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAccountChangeFragment();
                }
            });
        }else {
            findViewById(R.id.change_account).setVisibility(View.GONE);
        }
    }

    private void showAccountChangeFragment() {
        AccountChangeFragment fragment = new AccountChangeFragment();
        // Gives the picker the current account id, along with this activity as the listener that
        // receives onAccountChanged.
        fragment.setAccounts(profile.accountId, this);
        fragment.show(getFragmentManager(), "Change Account");
    }

    /**
     * Turns an edit field into a read-only label; null data shows as an empty field instead of
     * keeping text left from an earlier setupUI call.
     */
    private void setDataToView(EditText textView, String data) {
        textView.setFocusable(false);
        textView.setClickable(false);
        textView.setEnabled(false);
        if (data != null) {
            textView.setText(data);
        } else {
            textView.setText("");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
        // The user-entries item is inflated but hidden, so logUserEntries is not offered from this
        // menu.
        menu.findItem(R.id.action_user_entires).setVisible(false);
        return true;
    }

    /**
     * Branches that return true consume the click. The up, logout and user-entries branches fall
     * through to super, so the base class also sees those items. Up mirrors onBackPressed: it
     * reports UPDATE_PROFILE_RESULT_CODE only after a saved edit, then finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_editProfile) {
            Intent profileActivity = new Intent(this, ProfileEditActivity.class);
            startActivityForResult(profileActivity, PROFILE_REQUEST_CODE);
            return true;
        } else if (id == android.R.id.home) {
            if (profileUpdated)
                setResult(UPDATE_PROFILE_RESULT_CODE);
            finish();
        } else if (id == R.id.action_logout) {
            showLogoutAlert();
        } else if (id == R.id.action_changePassword) {
            showChangePasswordAlert();
            return true;
        } else if (id == R.id.action_user_entires) {
            logUserEntries();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes every stored time slot to the debug log. Only when at least one slot exists does it
     * toast the count and start UserDataSyncService; a null or empty list does nothing.
     */
    private void logUserEntries() {
        UserTimeSlotsController userTimeSlotsController = new UserTimeSlotsController(this);
        List<UserTimeSlot> slotList = userTimeSlotsController.getAllTimeSlots();
        if (slotList != null && slotList.size() > 0) {
            for (UserTimeSlot slot : slotList) {
                YLog.d("User Time Slot", String.format(Locale.ENGLISH, " Site:%s, Clockin:%s ,ClockOut:%s, DataSync : %s", slot.siteId, slot.timeIn, slot.timeOut, slot.isDataSync));
            }
            shortToast("Total Time slots : " + slotList.size());
            startService(new Intent(this, UserDataSyncService.class));
        }
    }

    /**
     * Public and argument-free because showChangePasswordAlert looks it up by name through
     * reflection. A running submission blocks it; otherwise ChangePasswordActivity reports back
     * through onActivityResult with CHANGE_REQUESTCODE.
     */
    public void showChangePassword() {
        if (isSystemInSubmissionProcess()) {
            shortToast(getString(R.string.submission_inprogress));
        } else {
            Intent rePassIntent = new Intent(this, ChangePasswordActivity.class);
            startActivityForResult(rePassIntent, YottaConstants.CHANGE_REQUESTCODE);
        }
    }

    public void showLogoutAlert() {
        try {
            // getMethod finds only public methods, so logout must stay public and keep this exact
            // name. A missing method is only printed, and no alert appears.
            showCommonAlert(R.string.local_data_delete, this, ProfileActivity.class.getMethod("logout"), null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void showChangePasswordAlert() {
        try {
            showCommonAlert(R.string.user_relogin, this, ProfileActivity.class.getMethod("showChangePassword"), null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * A confirmed logout needs no submission in progress and a live connection; when offline it
     * only shows a toast and nothing else happens.
     */
    public void logout() {
        if (isSystemInSubmissionProcess()) {
            shortToast(getString(R.string.submission_inprogress));
        } else {
            if (NetworkConnection.isConnectedToNetwork(this)) {
                inactiveGCMUser();
            } else {
                shortToast(R.string.no_internet_connection);
            }
        }

    }

    /**
     * Runs after the switch alert is confirmed and acts on the selectedAccount stored earlier by
     * onAccountChanged.
     */
    public void changeAccount() {
        if (isSystemInSubmissionProcess()) {
            shortToast(getString(R.string.submission_inprogress));
        } else {
            if (NetworkConnection.isConnectedToNetwork(this)) {
                updateAccount(selectedAccount);
            } else {
                shortToast(R.string.no_internet_connection);
            }
        }
    }

    private void updateAccount(Account account) {
        if (NetworkConnection.isConnectedToNetwork(this)) {
            LoginController controller = new LoginController(this);
            LoginResult result = controller.getLoginResult();
            // With a stored refresh token, the switch is a token grant for the chosen account id.
            // Without one, the server is asked to change the account using the current bearer
            // token, and success goes to inactiveGCMUser instead of the local wipe.
            if (result.refresh_token != null) {
                //Change account call
                pd = getProgressDialog(getString(R.string.loading));
                pd.show();
                String charset = "utf-8";
                // The grant is posted as form data: the user name, the refresh token, grant type
                // refresh_token and the target account id.
                APIUtils.getAPIService().generateRefreshToken(result.userName, result.refresh_token, "refresh_token", account.accountId, "application/x-www-form-urlencoded", charset).enqueue(new Callback<LoginResult>() {
                    @Override
                    public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                        closeProgress();
                        // An unsuccessful response closes the progress dialog and reports that the
                        // switch failed.
                        if (response.isSuccessful() && response.body() != null) {
                            // Old login flags and geofences are cleared before the new login is
                            // saved, so IS_LOGGED_IN reads false until proceedForLoginSuccess sets
                            // it again.
                            cleanOldLoginInfo();
                            LoginResult loginResult = response.body();
                            proceedForLoginSuccess(loginResult);
                        } else {
                            shortToast(R.string.failed_to_switch);
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResult> call, Throwable t) {
                        closeProgress();
                        shortToast(R.string.error_connecting_server);
                    }
                });
            } else {
                pd = getProgressDialog(getString(R.string.loading));
                pd.show();
                APIUtils.getAPIService().updateUserAccount(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")), account.accountId).enqueue(new Callback<Void>() {

                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        closeProgress();
                        if (response.isSuccessful()) {
                            inactiveGCMUser();
                        } else {
                            shortToast(R.string.failed_to_switch);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        closeProgress();
                        shortToast(R.string.error_connecting_server);
                    }
                });
            }
        } else {
            shortToast(R.string.no_internet_connection);
        }
    }

    /**
     * ACCOUNT_KEY stays null from here until getUserProfile stores the new profile's account id.
     */
    private void cleanOldLoginInfo() {
        PrefManager.saveBool(this, "sentTokenToServer", false);
        PrefManager.saveBool(this, "IS_LOGGED_IN", false);
        PrefManager.saveString(this, "ACCOUNT_KEY", null);
        clearExistingGeoFence();
    }

    /**
     * Cancels the service alarm first. It then removes each stored geofence from the platform, one
     * site id per call, and deletes that geofence's local row.
     */
    protected void clearExistingGeoFence() {
        cancelServiceAlarm();
        // Removing geofences added earlier
        GeoFenceController controller = new GeoFenceController(this);
        List<GeoLocation> list = controller.getAllGeoLocations();
        for (GeoLocation location : list) {
            ArrayList<String> geofenceList = new ArrayList<>();
            geofenceList.add(location.siteId);
            try {
                LocationServices.getGeofencingClient(this).removeGeofences(geofenceList);

            } catch (SecurityException securityException) {
                // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.

            }
            // The local row is deleted even when the removal call throws SecurityException, so the
            // local list empties regardless of the platform call.
            controller.deleteGeoLocation(location);
        }
    }

    /**
     * Delivered on the main thread, and only while the activity is registered between onStart and
     * onStop, so views and dialogs can be touched here. A cleanType of 1 downloads the profile
     * again; any other value goes to the login screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(CleanStorage storage) {
        cancelProgress();
        if (storage.cleanType == 1) {
            getUserProfile();
        } else {
            showLoginActivity();
        }
    }

    /**
     * Stores the new user name and access token in the application object, the login table and
     * preferences, then starts CleanupTask. The profile download waits until that task finishes in
     * onPostExecute.
     */
    private void proceedForLoginSuccess(LoginResult result) {
        YottaApplication application = (YottaApplication) getApplication();
        application.setUserName(result.userName);
        application.setAccessToken(result.access_token);

        LoginController controller = new LoginController(context);
        controller.saveLogin(result);

        PrefManager.saveBool(this, "IS_LOGGED_IN", true);
        PrefManager.saveString(this, "USER_NAME", result.userName);
        PrefManager.saveString(this, "TOKEN", result.access_token);
        CleanupTask cleanupTask = new CleanupTask();
        cleanupTask.execute();
    }

    /**
     * Replaces the profile in the application object and in the profile table, which is cleared
     * first, then stores ACCOUNT_KEY and opens the home screen. An unsuccessful response or a
     * failure only closes the dialog, so the activity stays on screen.
     */
    private void getUserProfile() {
        pd = getProgressDialog(getString(R.string.loading));
        pd.show();
        APIUtils.getAPIService().getUserProfile(String.format("bearer %s", PrefManager.getString(this, "TOKEN", ""))).enqueue(new Callback<UserProfile>() {
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                closeProgress();
                if (response.isSuccessful() && response.body() != null) {
                    profile = response.body();
                    ((YottaApplication) getApplication()).setProfile(profile);
                    ProfileController profileController = new ProfileController(ProfileActivity.this);
                    profileController.deleteAllProfiles();
                    profileController.saveProfile(profile);
                    // Locale.ENGLISH keeps the digits ASCII whatever the device language, so
                    // account id 42 is stored as "42".
                    PrefManager.saveString(getApplicationContext(), "ACCOUNT_KEY", String.format(Locale.ENGLISH, "%d", profile.accountId));
                    launchHomeActivity();
                }
            }

            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                closeProgress();
            }
        });
    }

    /**
     * The null check covers a call made before any dialog was created.
     */
    private void closeProgress() {
        if (pd != null)
            pd.dismiss();
    }



    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == PROFILE_REQUEST_CODE && resultCode == PROFILE_RESULT_CODE) {
            profileUpdated = true;
            setupUI();
        } else if (requestCode == YottaConstants.CHANGE_REQUESTCODE && resultCode == RESULT_OK) {
            if (NetworkConnection.isConnectedToNetwork(this)) {
                inactiveGCMUser();
            } else {
                cleanUpAndRelogin();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * A locally stored picture wins over the server URL; when both are empty nothing is loaded and
     * the view keeps its current image.
     */
    private void loadPicture(ImageView imageView) {
        if (!TextUtils.isEmpty(profile.localProfilePic))
            loadPictureIntoImageView(this, imageView, profile.localProfilePic);
        else if (!TextUtils.isEmpty(profile.profilePicture))
            loadPictureIntoImageView(this, imageView, profile.profilePicture);
    }

    /**
     * Uses the same precedence as loadPicture: the local signature first, then the server copy.
     */
    private void loadSign(ImageView imageView) {
        if (!TextUtils.isEmpty(profile.localSignature))
            loadPictureIntoImageView(this, imageView, profile.localSignature);
        else if (!TextUtils.isEmpty(profile.profileSignature))
            loadPictureIntoImageView(this, imageView, profile.profileSignature);
    }

    /**
     * Finishes directly instead of calling super, so the result is set just before the activity
     * closes.
     */
    @Override
    public void onBackPressed() {
        if (profileUpdated)
            setResult(UPDATE_PROFILE_RESULT_CODE);
        finish();
    }

    /**
     * Rejects the current account and any account without mobile access with a toast. For example,
     * picking account 7 while profile.accountId is 7 only shows same_account_selected. Only a
     * different account with mobile access reaches the confirmation alert.
     */
    @Override
    public void onAccountChanged(Account account) {
        if (account.accountId == profile.accountId){
            shortToast(R.string.same_account_selected);
        }else {
            if (!account.needMobileAccess){
                shortToast(R.string.mobile_access_dissabled);
            } else{
                selectedAccount = account;
                showAccountSwitchAlert();
            }
        }
    }

    public void showAccountSwitchAlert() {
        try {
            showCommonAlert(R.string.local_data_delete, this, ProfileActivity.class.getMethod("changeAccount"), null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is tied to the started lifetime, so a CleanStorage event posted while the
        // activity is stopped does not reach onMessage.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_profile;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_userprofile_toolbar;
    }

    /**
     * Wipes the previous account's cached data off the main thread, then chains into
     * getUserProfile. It reads and writes the activity's pd field, so its own dialog is the one
     * dismissed in onPostExecute.
     */
    private class CleanupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            pd = getProgressDialog(getString(R.string.cleaning_old_data));
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            ZoneController zoneController = new ZoneController(ProfileActivity.this);
            zoneController.deleteAllZones();
            SiteController siteController = new SiteController(ProfileActivity.this);
            siteController.deleteAllSites();
            InspectionController inspectionController = new InspectionController(ProfileActivity.this);
            inspectionController.deleteAllModels();
            inspectionController.deleteAllInspections();
            WOController woController = new WOController(ProfileActivity.this);
            woController.deleteAllWOTemplates();
            woController.deleteAllWorkOrders();
            DepartmentsController departmentsController = new DepartmentsController(ProfileActivity.this);
            departmentsController.deleteAllDepartments();
            CategoryController categoryController = new CategoryController(ProfileActivity.this);
            categoryController.deleteAllCategories();
            // Pending notifications are cancelled along with the rest of the old data; a null
            // manager is skipped.
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.cancelAll();
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            // Dismissed before getUserProfile, which overwrites pd with its own dialog; reversing
            // the order would leave this dialog showing with no reference to close it.
            pd.dismiss();
            getUserProfile();
            super.onPostExecute(aVoid);
        }
    }
}
