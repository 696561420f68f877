/*
 * Base of the app's screens: onCreate inflates the layout a subclass names and installs its
 * toolbar as the action bar, and subclasses then call the shared helpers for toasts, the progress
 * dialog, fragment swaps and API error messages. It also holds the session flows: registering and
 * removing the device's push token with the server, and cleanUpAndRelogin, which wipes stored
 * login state, the repeating time-slot alarm and the registered geofences before queuing
 * DataCleaner. progressDialog is the one dialog that getProgressDialog creates and that
 * cancelProgress and onDestroy dismiss. The location helpers build the Google API client,
 * geofencing requests and the PendingIntents for geofence and alarm delivery.
 */
package net.brilazo.yottaincident.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.asynctasks.DataCleaner;
import net.brilazo.yottaincident.aws.YottaStorageService;
import net.brilazo.yottaincident.controller.GeoFenceController;
import net.brilazo.yottaincident.controller.LoginController;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.model.APIError;
import net.brilazo.yottaincident.model.DeviceTokenModel;
import net.brilazo.yottaincident.model.GeoLocation;
import net.brilazo.yottaincident.receivers.AlarmReceiver;
import net.brilazo.yottaincident.services.GeofenceTransitionsIntentService;
import net.brilazo.yottaincident.services.SubmitInspectionService;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the app's screens: sets the layout and toolbar the subclass names, and holds the
 * shared dialogs, session and location helpers.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static final int UPDATE_PROFILE_REQUEST_CODE = 1101;
    public static final int UPDATE_PROFILE_RESULT_CODE = 1102;

    // GeoFenceCleaner cancels the alarm through the same receiver and request code.
    private static final int ALARM_REQUEST_CODE = 1;

    /**
     * Set to this in onCreate so anonymous listeners in subclasses can use it; null until onCreate
     * runs.
     */
    protected Context context;
    protected Toolbar toolbar;
    /**
     * Created and connected by buildGoogleApiClient; onDestroy disconnects it when present.
     */
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Only the most recently created dialog; each getProgressDialog call overwrites it.
     */
    private AlertDialog progressDialog;

    /**
     * Passed to setContentView in onCreate, so it must be a valid layout id.
     */
    protected abstract int getLayoutResource();

    /**
     * Id of the Toolbar in the layout, or 0 for none.
     */
    protected abstract int getToolbarResource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getLayoutResource());
        // A subclass returning 0, or a layout without that id, leaves toolbar null and sets no
        // action bar here.
        if (getToolbarResource() != 0) {
            toolbar = (Toolbar) findViewById(getToolbarResource());
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog before the window goes away keeps it from leaking with the
        // destroyed activity.
        cancelProgress();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    public YottaApplication getApp() {
        // The cast requires YottaApplication to be the application class declared for the app;
        // otherwise this throws ClassCastException.
        return (YottaApplication) getApplication();
    }

    /**
     * Shows the up arrow; each subclass shown here answers its click, android.R.id.home, by
     * finishing.
     */
    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setTitles(String title, String subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }
    }

    protected void shortToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void shortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void longToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void longToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A not cancelable dialog with a spinner and message; the caller shows and dismisses it.
     */
    protected AlertDialog getProgressDialog(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.fragment_progress, null);
        ((TextView) layout.findViewById(R.id.progress_text)).setText(message);
        dialogBuilder.setView(layout);
        dialogBuilder.setCancelable(false);
        // Kept so cancelProgress and onDestroy can dismiss it; a later call replaces the
        // reference, so only the newest dialog is dismissed from here.
        progressDialog = dialogBuilder.create();
        return progressDialog;
    }

    /**
     * Dismisses the dialog last made by getProgressDialog.
     */
    protected void cancelProgress() {
        // Does nothing when no dialog was made or it is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected Typeface getTypeFace(String fontName) {
        // The font is looked up as the assets fonts folder string followed by fontName; a missing
        // or unreadable file throws a RuntimeException, which falls back to Typeface.DEFAULT.
        try {
            return Typeface.createFromAsset(getAssets(), getString(R.string.assets_fonts_folder) + fontName);
        } catch (RuntimeException e) {
            YLog.w(getClass().getSimpleName(), "font not found: " + fontName);
            return Typeface.DEFAULT;
        }
    }

    /**
     * Replaces whatever fragment is in containerId; with addToBackStack the back button restores
     * the previous one, with tag as the entry name. commit() throws IllegalStateException if the
     * activity has already saved its state.
     */
    protected void navigateFragment(int containerId, Fragment fragment, String tag, Bundle args, boolean addToBackStack) {
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /**
     * The user's answer arrives in onRequestPermissionsResult with the same requestCode.
     */
    protected void requestPermissionAccess(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    /**
     * Shows the message of an APIError body, or a generic error when it has none.
     */
    protected void showErrorMessage(Reader errorBody) {
        APIError error = null;
        try {
            // Gson returns null for an empty body, and a body that is not JSON throws; both end in
            // the generic error. Example: {"message":"Invalid token"} shows that text, while {}
            // shows unknown_error.
            error = new Gson().fromJson(errorBody, APIError.class);
        } catch (RuntimeException e) {
            YLog.w(getClass().getSimpleName(), e.getMessage());
        }
        if (error != null && !TextUtils.isEmpty(error.message)) {
            shortToast(error.message);
        } else {
            shortToast(R.string.unknown_error);
        }
    }

    /**
     * Asks yes or no with the message; yes calls method on target with args.
     */
    protected void showCommonAlert(int message, final Object target, final Method method, final Object[] args) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // invoke runs method on target with args, which must match its
                            // parameters; any failure, including an exception thrown by the
                            // method, is only logged, and the dialog closes without telling the
                            // user.
                            method.invoke(target, args);
                        } catch (Exception e) {
                            YLog.e(getClass().getSimpleName(), e.toString());
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Loads a local file, or else a stored media key through a signed URL, into imageView.
     */
    protected void loadPictureIntoImageView(Context context, ImageView imageView, String path) {
        // A null or empty path leaves the view as it was.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        // A path naming an existing file on the device is shown directly; any other value is
        // treated as a storage key, fetched by URL, with the loading icon until it arrives.
        if (file.exists()) {
            Picasso.get().load(file).fit().centerInside().into(imageView);
        } else {
            Uri uri = Uri.parse(new YottaStorageService(context).getPreSignedUrl(path).toString());
            Picasso.get().load(uri).placeholder(R.drawable.ic_loading).fit().centerInside().into(imageView);
        }
    }

    public boolean hasTokenExpired() {
        // Reads the stored login result and lets Utils decide from it whether the token has
        // expired.
        return Utils.hasUserTokenExpired(new LoginController(this).getLoginResult());
    }

    /**
     * Tells the user the session ended; OK signs out and opens the login screen. Local data
     * stays, so signing in again as the same user keeps it.
     */
    public void showReLoginDialog(String message) {
        // Not cancelable, so the only way out of the dialog is OK, which signs out.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the IS_LOGGED_IN flag is reset here; unlike cleanUpAndRelogin, the
                        // stored profile, token and geofences remain.
                        PrefManager.saveBool(BaseActivity.this, "IS_LOGGED_IN", false);
                        showLoginActivity();
                    }
                })
                .show();
    }

    public boolean isSystemInSubmissionProcess() {
        return SubmitInspectionService.isServiceRunning(this);
    }

    private DeviceTokenModel getDeviceToken() {
        DeviceTokenModel model = new DeviceTokenModel();
        model.platformId = 1;
        // Empty when the gcm_token preference is unset; both push methods check for that.
        model.deviceToken = PrefManager.getString(this, "gcm_token", "");
        return model;
    }

    /**
     * Registers this device's push token (pref gcm_token) for the user once; sentTokenToServer
     * records that it was accepted.
     */
    protected void postGCMTokenToServer() {
        final DeviceTokenModel model = getDeviceToken();
        // Skips the request when there is no token or the server has already accepted it, so after
        // one success repeated calls send nothing.
        if (TextUtils.isEmpty(model.deviceToken) || PrefManager.getBool(this, "sentTokenToServer", false)) {
            return;
        }
        APIUtils.getAPIService().insertUserDevice(Utils.getTokenString(this), "application/json", model).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A non-2xx response stores false, so the next call tries again.
                PrefManager.saveBool(BaseActivity.this, "sentTokenToServer", response.isSuccessful());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A connection failure also leaves the flag false, allowing a retry on the next
                // call.
                PrefManager.saveBool(BaseActivity.this, "sentTokenToServer", false);
            }
        });
    }

    /**
     * Tells the server this device no longer takes the user's pushes, then signs out and clears
     * local data.
     */
    protected void inactiveGCMUser() {
        DeviceTokenModel model = getDeviceToken();
        if (TextUtils.isEmpty(model.deviceToken)) {
            // With no push token there is nothing to unregister, so sign-out goes ahead without a
            // server call.
            cleanUpAndRelogin();
            return;
        }
        getProgressDialog(getString(R.string.loading)).show();
        APIUtils.getAPIService().removeUserDevice(Utils.getTokenString(this), "application/json", model).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Any HTTP answer, even an error status, counts as done and signs out; only a
                // failed connection keeps the user signed in.
                cleanUpAndRelogin();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // The user stays signed in and can try again once the server is reachable.
                cancelProgress();
                shortToast(R.string.error_connecting_server);
            }
        });
    }

    /**
     * Signs out: drops the stored login, profile, token and geofences, then clears the local data
     * in DataCleaner, which posts CleanStorage when done (ProfileActivity then opens the login).
     */
    protected void cleanUpAndRelogin() {
        // inactiveGCMUser may already be showing a loading dialog; reusing it avoids stacking a
        // second one.
        if (progressDialog == null || !progressDialog.isShowing()) {
            getProgressDialog(getString(R.string.cleaning_old_data)).show();
        }
        new LoginController(this).cleanLoginDetails();
        new ProfileController(this).deleteAllProfiles();
        PrefManager.saveBool(this, "IS_LOGGED_IN", false);
        // Resetting sentTokenToServer makes the next login register the push token again.
        PrefManager.saveBool(this, "sentTokenToServer", false);
        PrefManager.saveString(this, "TOKEN", "");
        PrefManager.saveString(this, "ACCOUNT_KEY", null);
        getApp().setProfile(null);
        getApp().setAccessToken(null);
        getApp().setCurrentInspection(null);

        // The alarm is cancelled through getAlarmIntent, which has the same receiver and request
        // code the alarm was set with.
        cancelServiceAlarm();
        GeoFenceController fenceController = new GeoFenceController(this);
        for (GeoLocation location : fenceController.getAllGeoLocations()) {
            // Each fence is removed by its siteId as request id; a SecurityException from missing
            // location permission is ignored so the stored row is still deleted.
            try {
                LocationServices.getGeofencingClient(this).removeGeofences(java.util.Collections.singletonList(location.siteId));
            } catch (SecurityException ignored) {
            }
            fenceController.deleteGeoLocation(location);
        }

        // DataCleaner runs through WorkManager off the main thread and may finish after this
        // activity is gone.
        WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(DataCleaner.class));
    }

    public void showLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so back from the login screen cannot
        // return to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void launchHomeActivity() {
        // Same flags as showLoginActivity, so the home screen becomes the only one in the task.
        Intent intent = new Intent(this, InspectionHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
        // connect() returns before the connection is made.
        mGoogleApiClient.connect();
    }

    protected GeofencingRequest getGeofencingRequest(List<Geofence> geofences) {
        // INITIAL_TRIGGER_ENTER sends an enter event at once for any fence the device is already
        // inside when the request is added.
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
    }

    /**
     * Enter and exit transitions are delivered to GeofenceTransitionsIntentService.
     */
    protected PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 and newer require an explicit mutability flag; it is mutable so Play services
        // can add the transition details to the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 and the same intent return the same PendingIntent on every call, so
        // fences added with one can be removed with another.
        return PendingIntent.getService(this, 0, intent, flags);
    }

    private PendingIntent getAlarmIntent() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        // The same receiver, request code and flags each time, so the PendingIntent given to
        // cancel matches the one set by setServiceAlarm.
        return PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Wakes AlarmReceiver every fifteen minutes to send the recorded time slots.
     */
    protected void setServiceAlarm() {
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // First fires about fifteen minutes from now; inexact timing lets the system batch it,
        // ELAPSED_REALTIME_WAKEUP wakes a sleeping device, and setting it again replaces the
        // earlier alarm because the PendingIntent matches.
        alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, getAlarmIntent());
    }

    protected void cancelServiceAlarm() {
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(getAlarmIntent());
    }
}
