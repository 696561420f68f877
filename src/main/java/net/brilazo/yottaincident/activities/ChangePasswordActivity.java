/*
 * Lets a user change their password: the button click runs changePassword, which checks the three
 * fields on the device, then sends them with the stored token to the API and waits for the answer
 * asynchronously. On success the activity returns RESULT_OK to its caller and closes; on a server
 * error the message parsed from the error body is shown as a toast. The progress dialog field pd
 * is shared by showProgress and hideProgress: it is set just before the request is queued and
 * dismissed in whichever callback runs. The layout and toolbar ids are supplied through
 * BaseActivity overrides.
 */
package net.brilazo.yottaincident.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.model.ChangePasswordModel;
import net.brilazo.yottaincident.model.Error;
import net.brilazo.yottaincident.utils.PrefManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned by showProgress and dismissed by hideProgress; it stays null until the first
     * request, which is why hideProgress checks it.
     */
    private AlertDialog pd;

    private EditText currentPassword;
    private EditText newPassword;
    private EditText confirmNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setTitle(R.string.change_password);

        currentPassword = findViewById(R.id.current_password);
        newPassword = findViewById(R.id.new_password);
        confirmNewPassword = findViewById(R.id.confirm_new_password);

        findViewById(R.id.update_password).setOnClickListener(this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_change_password;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_password) {
            changePassword();
        }
    }

    /**
     * Checks run in a fixed order: a blank field, then new and confirm not matching, then length,
     * and each failure shows one toast and stops. A request is sent only when all three pass.
     * Example: "abc" typed twice passes the match check but fails length because 3 is below 6, so
     * the range toast is shown.
     */
    private void changePassword() {
        hideKeyboard();

        String cPass = currentPassword.getText().toString();
        String nPass = newPassword.getText().toString();
        String cnPass = confirmNewPassword.getText().toString();

        if (TextUtils.isEmpty(cPass) || TextUtils.isEmpty(nPass) || TextUtils.isEmpty(cnPass)) {
            shortToast(getString(R.string.password_blank_error));
        } else if (!nPass.equals(cnPass)) {
            shortToast(getString(R.string.new_confirm_nomatch));
        } else if (checkLengthofNewPass(nPass)) {
            // The token is sent as the first argument in the form "bearer <token>".
            String token = PrefManager.getString(this, "TOKEN", "");

            ChangePasswordModel model = new ChangePasswordModel();
            model.currentPassword = cPass;
            model.newPassword = nPass;
            model.confirmNewPassword = cnPass;

            // Shown before the call is queued, and dismissed first thing in both callbacks so it
            // closes whatever the outcome.
            showProgress();

            APIUtils
                .getAPIService()
                .changePassword(String.format("bearer %s", token), "application/json", model)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        hideProgress();
                        if (response.isSuccessful()) {
                            // Tells the activity that started this one for a result that the
                            // change went through.
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else if (response.errorBody() != null) {
                            Gson gson = new Gson();
                            // Gson returns null for an empty body, and that case falls back to the
                            // generic server message.
                            Error error = gson.fromJson(response.errorBody().charStream(), Error.class);
                            if (error != null) {
                                longToast(error.message);
                            } else {
                                longToast(R.string.error_connecting_server);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // Reached on network failure or when the request or response cannot be
                        // processed.
                        hideProgress();
                        longToast(R.string.error_connecting_server);
                    }
                });
        } else
            shortToast(String.format(Locale.ENGLISH, "%s %d and %d %s",
                    "New Password should be between",
                    6,
                    100,
                    "characters"));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The range is inclusive: 6 and 100 characters pass, while 5 and 101 fail.
     */
    private boolean checkLengthofNewPass(String passwd) {
        return passwd.length() >= 6 && passwd.length() <= 100;
    }

    private void showProgress() {
        pd = getProgressDialog(getString(R.string.loading));
        pd.show();
    }

    private void hideProgress() {
        if (pd != null)
            pd.dismiss();
    }

    /**
     * Uses the current-password field's window token. HIDE_NOT_ALWAYS leaves the keyboard open if
     * it was forced open.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(currentPassword.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
