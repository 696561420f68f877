/*
 * Signs a user in with email and password, then loads their profile and either opens the
 * inspection home screen or ends the session with an alert. The login button and the keyboard's
 * Done or Enter key both lead to input checks, then to an asynchronous token request. A successful
 * response is compared with the login saved by an earlier session. A mismatch asks the user to
 * confirm; on "yes" a background DataCleaner job runs, and its CleanStorage event resumes the same
 * success path. That path saves the session, posts a push token, fetches the profile and then
 * picks the next screen, sharing pd, currentLoggedInDetails and profile across callbacks.
 */
package net.brilazo.yottaincident.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.api.result.LoginResult;
import net.brilazo.yottaincident.asynctasks.DataCleaner;
import net.brilazo.yottaincident.controller.LoginController;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.enums.YottaServicesAvailable;
import net.brilazo.yottaincident.events.CleanStorage;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    private Button login;
    private EditText email,password;

    private AlertDialog pd;

    /**
     * Set only when the profile request succeeds and read by navigateToMainScreen, so it is null
     * until then.
     */
    private UserProfile profile;

    /**
     * Login saved by a previous session, loaded once in onCreate; null when none was saved.
     */
    private LoginResult oldUserDetails;
    /**
     * Body of the latest successful token response; proceedForLoginSuccess reads it, including
     * when it is resumed later by the CleanStorage event.
     */
    private LoginResult currentLoggedInDetails;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_login_layout;
    }

    @Override
    protected int getToolbarResource() {
        return 0;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUi();

        LoginController controller = new LoginController(this);

        oldUserDetails = controller.getLoginResult();
    }

    private void initUi() {

        login = (Button)findViewById(R.id.login_layout_login_btn);
        login.setOnClickListener(this);

        email = (EditText)findViewById(R.id.login_layout_login_txt);
        password = (EditText)findViewById(R.id.login_layout_password_txt);

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // && binds tighter than ||, so any Enter key event or a Done action triggers
                // login; returning false leaves the action unconsumed, so default handling still
                // runs.
                if(keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                }
                return false;
            }
        });

        Typeface light = getTypeFace("Roboto-Regular.ttf");

        login.setTypeface(light);

        ((TextView)findViewById(R.id.login_layout_forgot_password)).setOnClickListener(this);
    }

    /**
     * Checks run in order (blank email, bad email format, blank password), and the first failure
     * shows a toast and stops before any request; the blank checks trim, so "   " counts as empty.
     */
    private void login() {

        if(email.getText().toString().trim().length()==0) {
            shortToast(R.string.enter_valid_email);
            return;
        }
        // The untrimmed text is matched as a whole, so leading or trailing spaces make the pattern
        // match fail.
        if(!isValidEmail(email.getText())) {
            shortToast(R.string.enter_valid_email);
            return;
        }

        if(password.getText().toString().trim().length()==0) {
            shortToast(R.string.enter_valid_password);
            return;
        }

        doLogin();
    }

    private boolean isValidEmail(CharSequence target) {

        if(TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Inputs are disabled and a loading dialog shown before the request; every failure branch ends
     * in errorLogin, which re-enables the inputs.
     */
    private void doLogin() {

        hideKeyboard();

        manageControls(false);

        pd = getProgressDialog(getString(R.string.loading));
        pd.show();

        // Fixed values passed to generateToken alongside the raw, untrimmed email and password.
        String grant_type = "password";
        String content_type = "application/x-www-form-urlencoded";
        String charset = "utf-8";

        Call<LoginResult> call = APIUtils.getAPIService().generateToken(email.getText().toString(),
                password.getText().toString(),
                grant_type,
                content_type,
                charset);

        call.enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {

                closeProgress();
                if(response.isSuccessful() && response.body() != null) {

                    currentLoggedInDetails = response.body();


                    if(oldUserDetails!=null) {

                        if(currentLoggedInDetails.userName.compareToIgnoreCase(oldUserDetails.userName)==0 &&
                                oldUserDetails.accountId!=null &&
                                currentLoggedInDetails.accountId.equalsIgnoreCase(oldUserDetails.accountId)) {

                            proceedForLoginSuccess();

                        }else if(currentLoggedInDetails.userName.compareToIgnoreCase(oldUserDetails.userName)==0 &&
                                oldUserDetails.accountId!=null &&
                                !currentLoggedInDetails.accountId.equalsIgnoreCase(oldUserDetails.accountId)) {

                            //Login into other account
                            showReLoginDifferenceDailog(true);

                        } else {
                            //Login with other username
                            showReLoginDifferenceDailog(false);
                        }
                    } else {



                        proceedForLoginSuccess();
                    }
                } else {

                    // An error body is parsed as JSON Error and its error_description shown; a
                    // parse failure gives the server connection message, and no error body gives
                    // the generic login error.
                    if(response.errorBody()!=null) {

                        Gson gson = new Gson();
                        net.brilazo.yottaincident.model.Error error;
                        try {
                            error = gson.fromJson(response.errorBody().charStream(),net.brilazo.yottaincident.model.Error.class);
                        } catch (JsonParseException e) {
                            error = null;
                        }
                        if(error!=null) {
                            errorLogin(error.error_description);
                        } else {
                            errorLogin(getString(R.string.error_connecting_server));
                        }
                    } else {
                        errorLogin(getString(R.string.error_login));
                    }

                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                closeProgress();
                errorLogin(getString(R.string.error_login));
            }
        });
    }

    /**
     * pd is assigned only once a request or the confirm dialog starts, so it may still be null
     * here.
     */
    private void closeProgress() {

       if(pd != null) {
           pd.dismiss();
       }
    }

    /**
     * Called only after the profile request succeeds. Either inspection or anonymous rights
     * records the inspection service in use, opens the home screen and finishes with RESULT_OK;
     * otherwise the IS_LOGGED_IN flag, set true earlier by saveCurrentSessionInfo, is cleared
     * before the alert.
     */
    private void navigateToMainScreen() {

        if(Utils.inspectionsEnabled(profile.inspectionRights) ||
                Utils.anonymousIncidentsEnabled(profile.anonymousRights)) {

            PrefManager.saveInt(this,
                    "SERVICE_IN_USE",
                    YottaServicesAvailable.YOTTA_INSPECTION.getIndex());

            startActivity(new Intent(getApplicationContext(), InspectionHomeActivity.class));
            closeLogin();
        } else {
            PrefManager.saveBool(this,
                    "IS_LOGGED_IN",
                    false);
            showNoServicesAlert();
        }
    }

    /**
     * closeLogin is looked up by name through reflection and handed to showCommonAlert; renaming
     * it or adding parameters makes getMethod throw, and the catch only prints the trace.
     */
    public void showNoServicesAlert() {
        try {
            showCommonAlert(R.string.no_services_available,
                    this,
                    LoginActivity.class.getMethod("closeLogin"),
                    null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public and parameterless so that the reflective getMethod lookup in showNoServicesAlert
     * finds it.
     */
    public void closeLogin() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.login_layout_login_btn) {
            login();
        } else if(v.getId() == R.id.login_layout_forgot_password) {
            forgotPassword();
        }
    }

    private void forgotPassword() {
        startActivity(new Intent(LoginActivity.this,ForgotPasswordActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The password field's window token identifies the window whose keyboard is hidden.
        imm.hideSoftInputFromWindow(password.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The saved LoginResult is what the next onCreate reads back as oldUserDetails. The TOKEN
     * preference is read by getUserProfile, so this must run before the profile request.
     */
    private void saveCurrentSessionInfo(LoginResult loginResult) {

        LoginController controller = new LoginController(context);
        controller.saveLogin(loginResult);

        PrefManager.saveBool(this,
                "IS_LOGGED_IN",
                true);

        PrefManager.saveString(this,
                "USER_NAME",
                loginResult.userName);

        PrefManager.saveString(this,
                "TOKEN",
                loginResult.access_token);
    }

    /**
     * Shared failure path for both requests: shows the message and re-enables input so the user
     * can retry.
     */
    private void errorLogin(final String message) {
        longToast(message);
        manageControls(true);
    }

    private void manageControls(boolean status) {
        login.setEnabled(status);
        email.setEnabled(status);
        password.setEnabled(status);
    }

    private void getUserProfile() {

        pd = getProgressDialog(getString(R.string.loading));
        pd.show();
        // The token comes from preferences rather than from the response object, sent as "bearer
        // <token>".
        Call<UserProfile> call = APIUtils.getAPIService().getUserProfile(String.format("bearer %s",PrefManager.getString(this,"TOKEN","")));
        call.enqueue(new Callback<UserProfile>() {
            @Override
            public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {

                closeProgress();
                if(response.isSuccessful() && response.body()!=null) {

                    profile = response.body();
                    ((YottaApplication)getApplication()).setProfile(profile);

                    ProfileController controller = new ProfileController(LoginActivity.this);
                    // All stored profiles are deleted first, so exactly the fetched profile
                    // remains stored.
                    controller.deleteAllProfiles();
                    controller.saveProfile(profile);

                    // Locale.ENGLISH keeps the digits ASCII whatever the device locale, e.g.
                    // account 42 is stored as "42".
                    PrefManager.saveString(getApplicationContext(), "ACCOUNT_KEY",String.format(Locale.ENGLISH,"%d",profile.accountId));

                    navigateToMainScreen();
                } else {
                    errorLogin(getString(R.string.error_login));
                }
            }

            @Override
            public void onFailure(Call<UserProfile> call, Throwable t) {
                closeProgress();
                errorLogin(getString(R.string.error_login));
            }
        });

    }

    /**
     * isAccountPrimary is true when the user name matches but the account differs, and false for a
     * different user.
     */
    private void showReLoginDifferenceDailog(boolean isAccountPrimary) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(isAccountPrimary) {
            builder.setMessage(R.string.sign_diff_account);
        }else {
            builder.setMessage(R.string.sign_diff_user);
        }

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pd = getProgressDialog(getString(R.string.loading));
                pd.show();
                pd.show();

                // Login does not continue here: the inputs stay disabled and the loading dialog
                // stays up until DataCleaner's CleanStorage event reaches onMessage.
                WorkManager
                        .getInstance(LoginActivity.this)
                        .enqueue(OneTimeWorkRequest.from(DataCleaner.class));
            }
        });

        // Declining stops the login with a halted message and re-enables the inputs.
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pd.cancel();
                errorLogin(getString(R.string.login_halted));
            }
        });

        // Not cancelable, so the user must pick yes or no before anything else happens.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * App state is set, then the session is persisted, the push token posted, and finally the
     * profile fetched, which depends on the token saved just before.
     */
    private void proceedForLoginSuccess() {

        YottaApplication app = (YottaApplication)getApplication();
        app.setUserName(currentLoggedInDetails.userName);
        app.setAccessToken(currentLoggedInDetails.access_token);

        saveCurrentSessionInfo(currentLoggedInDetails);
        postGCMTokenToServer();
        getUserProfile();
    }

    /**
     * Delivered on the main thread, and only while the activity is registered between onStart and
     * onStop; it closes the cleaning dialog and resumes the success path with
     * currentLoggedInDetails.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(CleanStorage cleanStorage) {
        closeProgress();
        proceedForLoginSuccess();
    }

    @Override
    protected void onStart() {
        // Registration is tied to onStart and undone in onStop, so events reach this activity only
        // while it is started.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
