/*
 * Sends the entered email address to the API's forgot-password call after a local format check. A
 * click runs forgotPassword, which hides the keyboard, validates the address, shows a progress
 * dialog and queues the request. The callback dismisses the dialog and either shows a success
 * toast and closes the activity, or shows the server's error message. The dialog field pd is
 * shared by showProgress and hideProgress, and unlike a password change no token is sent.
 */
package net.brilazo.yottaincident.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.model.Error;
import net.brilazo.yottaincident.model.ForgotPasswordModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailId;
    /**
     * Null until the first request; hideProgress relies on that check.
     */
    private AlertDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        emailId = findViewById(R.id.forgot_password_login_txt);

        findViewById(R.id.forgot_password_send).setOnClickListener(this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_forgot_password;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.forgot_password_send) {
            forgotPassword();
        }
    }

    private void forgotPassword() {
        hideKeyboard();

        String email = emailId.getText().toString();

        // Empty text fails first. Otherwise the untrimmed input must match Android's EMAIL_ADDRESS
        // pattern in full, since matches() tests the whole string rather than a part of it.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
            shortToast(R.string.enter_valid_email);
        else {
            // The dialog is shown only after validation passes, so a rejected address never opens
            // it.
            showProgress();

            ForgotPasswordModel model = new ForgotPasswordModel();
            model.email = email;

            APIUtils
                .getAPIService()
                .forgotPassword("application/json", model)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        hideProgress();
                        if (response.isSuccessful()) {
                            // The toast is shown before finish and is meant to stay visible after
                            // the screen closes; no result is set for the caller.
                            longToast(R.string.successful_changed_pasword);
                            finish();
                        } else if (response.errorBody() != null) {
                            Gson gson = new Gson();
                            // Gson gives null for an empty body, which leads to the generic server
                            // message instead.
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
                        // Covers network errors and requests that could not be sent or read.
                        hideProgress();
                        longToast(R.string.error_connecting_server);
                    }
                });
        }
    }

    private void showProgress() {
        pd = getProgressDialog(getString(R.string.loading));
        pd.show();
    }

    private void hideProgress() {
        if (pd != null)
            pd.dismiss();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the email field's window token to find the window whose keyboard should close.
            imm.hideSoftInputFromWindow(emailId.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
