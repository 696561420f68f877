/*
 * Fills the form from the profile held in YottaApplication, so a signed-in profile must be there
 * before this screen opens. Save checks each trimmed name length against PROFILE_NAME_MIN and
 * PROFILE_NAME_MAX and that a network is available, then sends an edited copy with the stored
 * TOKEN as a bearer header. On a success answer the copy replaces the profile in the application
 * and database and the screen closes with a result; any other answer shows the server's message or
 * a generic error and changes nothing.
 */
package net.brilazo.yottaincident.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.api.result.UpdateProfileResult;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YottaConstants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits the names, phone number and show-time choice of the signed-in user. A saved profile is
 * kept in the application and the database, and ProfileActivity.PROFILE_RESULT_CODE is returned so
 * the profile screen reads it again.
 */
public class ProfileEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Progress dialog for the update request; closeProgress dismisses it when the call ends either
     * way.
     */
    private AlertDialog pd;

    private EditText firstName;
    private EditText middleName;
    private EditText lastName;
    private EditText phoneNumber;
    private Switch showTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setTitle(R.string.title_activity_edit_profile);

        firstName = findViewById(R.id.first_name);
        middleName = findViewById(R.id.middle_name);
        lastName = findViewById(R.id.last_name);
        phoneNumber = findViewById(R.id.phone);
        showTime = findViewById(R.id.profile_showtime);

        // A null profile here throws on the first setText.
        UserProfile profile = getApp().getProfile();
        firstName.setText(profile.firstName);
        middleName.setText(profile.middleName);
        lastName.setText(profile.lastName);
        phoneNumber.setText(profile.phoneNumber);
        showTime.setChecked(profile.showTime);

        findViewById(R.id.save_profile).setOnClickListener(this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_profile_edit;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_profile) {
            saveProfile();
        }
    }

    private void saveProfile() {
        String first = firstName.getText().toString().trim();
        String middle = middleName.getText().toString().trim();
        String last = lastName.getText().toString().trim();

        // The middle name is checked like the others, so if PROFILE_NAME_MIN is above zero an
        // empty middle name is refused.
        if (!isValidName(first) || !isValidName(middle) || !isValidName(last)) {
            shortToast(getString(R.string.profile_name_length, YottaConstants.PROFILE_NAME_MAX));
        } else if (!NetworkConnection.isConnectedToNetwork(this)) {
            shortToast(R.string.no_internet_connection);
        } else {
            // The edits go on a copy, so the application's profile changes only once the server
            // has accepted them.
            final UserProfile profile = Utils.deepCopy(getApp().getProfile(), UserProfile.class);
            profile.firstName = first;
            profile.middleName = middle;
            profile.lastName = last;
            // The phone number is trimmed but not checked.
            profile.phoneNumber = phoneNumber.getText().toString().trim();
            profile.showTime = showTime.isChecked();

            pd = getProgressDialog(getString(R.string.loading));
            pd.show();
            // The header is "bearer " followed by the TOKEN preference, which cleanUpAndRelogin
            // empties on sign out.
            APIUtils.getAPIService()
                .updateProfile(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")), "application/json", profile)
                .enqueue(new Callback<UpdateProfileResult>() {
                    @Override
                    public void onResponse(Call<UpdateProfileResult> call, Response<UpdateProfileResult> response) {
                        closeProgress();
                        UpdateProfileResult result = response.body();
                        // A 2xx with no body counts as success, as does a body whose successful
                        // flag is true; a 2xx body with successful false falls through and shows
                        // its message.
                        if (response.isSuccessful() && (result == null || result.successful)) {
                            getApp().setProfile(profile);
                            ProfileController controller = new ProfileController(ProfileEditActivity.this);
                            // Existing profile rows are deleted first so the old profile is not
                            // left beside the new one.
                            controller.deleteAllProfiles();
                            controller.saveProfile(profile);
                            // PROFILE_RESULT_CODE is used instead of RESULT_OK, so the caller has
                            // to test for this code.
                            setResult(ProfileActivity.PROFILE_RESULT_CODE);
                            finish();
                        } else if (result != null) {
                            shortToast(result.message != null ? result.message : getString(R.string.unknown_error));
                        } else if (response.errorBody() != null) {
                            // A failed status with an error body goes through showErrorMessage,
                            // which shows the message field of its JSON or a generic error.
                            showErrorMessage(response.errorBody().charStream());
                        } else {
                            shortToast(R.string.unknown_error);
                        }
                    }

                    @Override
                    public void onFailure(Call<UpdateProfileResult> call, Throwable t) {
                        closeProgress();
                        // The form keeps its text, so the user can press save again.
                        shortToast(R.string.error_connecting_server);
                    }
                });
        }
    }

    private boolean isValidName(String name) {
        return name.length() >= YottaConstants.PROFILE_NAME_MIN && name.length() <= YottaConstants.PROFILE_NAME_MAX;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving without saving returns no result, so the profile screen stays as it was.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void closeProgress() {
        if (pd != null)
            pd.dismiss();
    }
}
