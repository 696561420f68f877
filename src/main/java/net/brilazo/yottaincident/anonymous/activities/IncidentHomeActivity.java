/*
 * Entry screen with three choices: report anonymously, log in, or view earlier references. The
 * anonymous path opens an AccessCodeFragment dialog whose success callback, when a network is
 * available, checks the code with the API behind a progress dialog. An accepted code is saved in
 * preferences, the current inspection is reset and AnonymousIncidentActivity starts; a rejected
 * code is removed from both the field and preferences, and the server's message, parsed from the
 * error body as APIError, is shown. Login is started for a result, and this screen finishes only
 * when it reports RESULT_OK.
 */
package net.brilazo.yottaincident.anonymous.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.activities.BaseActivity;
import net.brilazo.yottaincident.activities.LoginActivity;
import net.brilazo.yottaincident.anonymous.fragments.AccessCodeFragment;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.api.result.BaseResult;
import net.brilazo.yottaincident.model.APIError;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IncidentHomeActivity extends BaseActivity implements View.OnClickListener, AccessCodeFragment.AccessVerficationListener {
    /**
     * Request code compared in onActivityResult to tell a returning login from other results.
     */
    private static int LOGIN_REQUEST = 1001;

    @Override
    protected int getToolbarResource() {
        return 0;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_incident_main;
    }

    private String accessCode;
    private AlertDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }

    private void initUi() {
        // Loads any previously accepted code, or null if none was stored; onVerificationSuccess
        // overwrites it.
        accessCode = PrefManager.getString(this, "access_code", null);
        findViewById(R.id.report_anonymous_access).setOnClickListener(this);
        findViewById(R.id.login_incident).setOnClickListener(this);
        findViewById(R.id.previous_incidents).setOnClickListener(this);
    }

    private void showAccessCodeFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        AccessCodeFragment accessCodeFragment = AccessCodeFragment.newInstance();
        accessCodeFragment.setVerficationListener(this);
        // The dialog reports back through the listener set above, so setVerficationListener must
        // come before show.
        accessCodeFragment.show(fragmentManager, "dialog");
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id; clicks from any other view are ignored.
        if (view.getId() == R.id.report_anonymous_access) {
            reportAnonymous();
        } else if (view.getId() == R.id.login_incident) {
            loginToApp();
        } else if (view.getId() == R.id.previous_incidents) {
            showPreviousReferences();
        }
    }

    private void loginToApp() {
        startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST);
    }

    private void reportAnonymous() {
        showAccessCodeFragment();
    }

    private void showPreviousReferences() {
        startActivity(new Intent(this, ReferencesListActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onVerificationSuccess(String accessCode) {
        // Without a connection only a toast is shown, and neither the field nor the stored code
        // changes.
        if (NetworkConnection.isConnectedToNetwork(this)) {
            // Stored in the field before the request so the callback saves exactly the code that
            // was sent.
            this.accessCode = accessCode;
            pd = getProgressDialog(getString(R.string.verify_access_code));
            pd.show();
            APIUtils.getAPIService().verifyAccessCode(this.accessCode).enqueue(new Callback<BaseResult>() {
                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    // Dismissed first on every response, whether successful or not.
                    if (pd != null) {
                        pd.cancel();
                    }
                    if (response.isSuccessful()) {
                        // The code is persisted only after the server accepts it; this activity
                        // stays open, so Back from the incident screen returns here.
                        PrefManager.saveString(IncidentHomeActivity.this, "access_code", IncidentHomeActivity.this.accessCode);
                        getApp().setCurrentInspection(null);
                        startActivity(new Intent(IncidentHomeActivity.this, AnonymousIncidentActivity.class));
                    } else {
                        // With no error body nothing is shown and the previously stored code is
                        // kept.
                        if (response.errorBody() != null) {
                            // A rejected code is wiped from memory and preferences so it is not
                            // reused.
                            IncidentHomeActivity.this.accessCode = null;
                            PrefManager.saveString(IncidentHomeActivity.this, "access_code", null);
                            Gson gson = new Gson();
                            TypeToken<APIError> typeToken = new TypeToken<APIError>() {
                            };
                            Type type = typeToken.getType();
                            try {
                                // A malformed body throws and shows the generic error toast, while
                                // a null parse result shows nothing.
                                APIError apiError = (APIError) gson.fromJson(response.errorBody().charStream(), type);
                                if (apiError != null) {
                                    longToast(apiError.message);
                                }
                            } catch (Exception e) {
                                shortToast(R.string.unknown_error);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    if (pd != null) {
                        pd.cancel();
                    }
                    shortToast(R.string.unknown_error);
                }
            });
        } else {
            shortToast(R.string.no_connection);
        }
    }

    @Override
    public void onVerificationFailure() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login closes this screen; a cancelled login leaves it in place.
        if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK) {
            YLog.d("Closed", "Incident Home");
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
