/*
 * Downloads reference data from the server into local storage for one of several setup modes
 * chosen by an int extra, then closes with that mode as its result code, or 0 on failure. loadData
 * picks the first request. Each Retrofit or DataApiAsyncTask callback saves its data through a
 * controller and starts the next request, so the modes form chains such as zones, sites,
 * departments, categories, templates, list items and measurements. The field loadingType is read
 * throughout a chain to decide where it branches and what result to return. A 401 goes through
 * verifyUserAuthorization, and site results also rebuild the device geofences when a location
 * permission is granted.
 */
package net.brilazo.yottaincident.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.controller.CategoryController;
import net.brilazo.yottaincident.controller.DepartmentsController;
import net.brilazo.yottaincident.controller.GeoFenceController;
import net.brilazo.yottaincident.controller.ItemsController;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.controller.SiteController;
import net.brilazo.yottaincident.controller.ZoneController;
import net.brilazo.yottaincident.enums.YottaServicesAvailable;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.controller.SeverityController;
import net.brilazo.yottaincident.inspection.model.InspectionModel;
import net.brilazo.yottaincident.inspection.model.Severity;
import net.brilazo.yottaincident.model.ApplicationEssentials;
import net.brilazo.yottaincident.model.GeoLocation;
import net.brilazo.yottaincident.model.ItemCategory;
import net.brilazo.yottaincident.model.Site;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.model.Zone;
import net.brilazo.yottaincident.services.EssentialsSyncService;
import net.brilazo.yottaincident.templatewo.api.builder.WODataBuilder;
import net.brilazo.yottaincident.templatewo.api.builder.WorkOrderBuilder;
import net.brilazo.yottaincident.templatewo.api.request.GetWOCategoriesRequest;
import net.brilazo.yottaincident.templatewo.api.request.GetWODepartmentsRequest;
import net.brilazo.yottaincident.templatewo.api.request.GetWOTemplatesRequest;
import net.brilazo.yottaincident.templatewo.controller.WOController;
import net.brilazo.yottaincident.templatewo.model.MeasurementTypes;
import net.brilazo.yottaincident.templatewo.model.WorkOrderCategories;
import net.brilazo.yottaincident.templatewo.model.WorkOrderDepartments;
import net.brilazo.yottaincident.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;
import net.brilazo.yottaincident.utils.YLog;
import net.brilazo.yottaincident.utils.YottaConstants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoadingActivity extends BaseActivity {

    /**
     * Intent extra key under which the caller passes the mode; onCreate reads it with a default of
     * 0.
     */
    public static final String API_LOAD_TYPE = "loading_type";
    /**
     * Mode for this run. The callbacks read it to choose the next request, and it is passed to
     * finishLoading as the success result code. A parameter of finishLoading has the same name and
     * hides it there.
     */
    int loadingType;
    /**
     * Profile held by the application object when the screen opened. getZones reads its literals
     * for the title, so for the zone modes it must be non-null. updateExistingGeoFences uses a
     * profile loaded from storage instead.
     */
    private UserProfile profile;
    private CollapsingToolbarLayout toolBarLayout;
    /**
     * Used by createNewGeoFences to store each new geofence; updateExistingGeoFences makes its own
     * instance for reading and deleting the old ones.
     */
    private GeoFenceController fenceController;
    /**
     * Rebuilt from scratch on each createNewGeoFences call and handed to the geofencing client in
     * one request.
     */
    protected ArrayList<Geofence> mGeofenceList;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSupportActionBar(toolbar);

        profile = getApp().getProfile();

        Intent nIntent = getIntent();
        // A missing extra gives 0, which is also the value finishLoading uses for failure
        // (Activity.RESULT_CANCELED). loadData starts only the requests whose constant matches.
        loadingType = nIntent.getIntExtra(API_LOAD_TYPE, 0);

        //instantiate UI controls
        toolBarLayout = findViewById(R.id.toolbar_layout);
        // The title starts as the activity title; later steps replace it with progress text such
        // as downloading the profile or installing templates.
        toolBarLayout.setTitle(getTitle());

        // The geofence controller and the API client are set up before loadData, because site
        // results later call updateExistingGeoFences, which reads mGoogleApiClient.
        fenceController = new GeoFenceController(this);
        //check if google api client is created
        buildGoogleApiClient();

        loadData();

    }

    /**
     * Routes each mode to the head of its chain. WORK_ORDER_SITES goes through zones, sites,
     * departments, categories, templates, list items and measurements. INSPECTION_ESSENTIALS goes
     * through zones, sites, inspection models, list items and measurements. In two modes
     * getSeverity runs alongside the main chain and nothing waits for it, so the activity can
     * finish before severities are saved. A value matching no case starts no request, and back
     * presses are ignored.
     */
    private void loadData() {
        switch (loadingType) {
            case YottaConstants.LOAD_PROFILE:
                getSeverity();
                getUserProfile();
                break;
            case YottaConstants.WORK_ORDER_ESSENTIALS:
                getWODepartments();
                break;
            case YottaConstants.WORK_ORDER_TEMPLATES:
                getWorkOrderTemplates();
                break;
            case YottaConstants.INSPECTION_MODELS:
                getInspectionModels();
                break;
            case YottaConstants.WORK_ORDER_SITES:
                getZones();
                break;
            case YottaConstants.INSPECTION_ESSENTIALS:
                getSeverity();
                getZones();
                break;
        }
    }

    /**
     * Replaces stored severities only when the server returns a non-empty list, so an empty reply
     * keeps the old ones. It never calls finishLoading: on 401 it only asks for re-login, and
     * failures are ignored, which leaves completion to the chain started beside it.
     */
    private void getSeverity() {

        APIUtils.getAPIService()
                .getAccountSeverities(Utils.getTokenString(this))
                .enqueue(new Callback<List<Severity>>() {
                    @Override
                    public void onResponse(Call<List<Severity>> call, Response<List<Severity>> response) {

                        if (response.isSuccessful()) {

                            if (response.body() != null && response.body().size() > 0) {
                                SeverityController controller = new SeverityController(LoadingActivity.this);
                                controller.deleteSeverities();
                                controller.saveSeverities(response.body());
                            }

                        } else {
                            if (response.code() == 401) {
                                verifyUserAuthorization();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Severity>> call, Throwable t) {
                    }
                });
    }

    /**
     * Fetches active inspection models for the current service. getServiceInUse returns 0, 1 or 2,
     * so the server receives -1, 0 or 1; for example, the projects service maps to 2 and sends 1.
     */
    private void getInspectionModels() {

        APIUtils.getAPIService()
                .getAllActiveInspectionModels(Utils.getTokenString(this), getServiceInUse() - 1)
                .enqueue(new Callback<List<InspectionModel>>() {
                    @Override
                    public void onResponse(Call<List<InspectionModel>> call, Response<List<InspectionModel>> response) {
                        if (response.isSuccessful()) {
                            InspectionController controller = new InspectionController(LoadingActivity.this);
                            // Unlike the other loaders, stored models are deleted as soon as the
                            // reply succeeds and before the body is checked, so an empty list
                            // clears them.
                            controller.deleteAllModels();

                            if (response.body() != null) {
                                // A non-empty list also resets the application's current
                                // inspection and model list to null before the new models are
                                // saved.
                                if (response.body().size() > 0) {
                                    ((YottaApplication) getApplication()).setCurrentInspection(null);
                                    ((YottaApplication) getApplication()).setModels(null);
                                    controller.saveInspectionModels(response.body());
                                }
                                // The first-time flag is cleared whenever a body arrives, even an
                                // empty one.
                                PrefManager.saveBool(LoadingActivity.this, "IS_FIRST_TIME", false);
                            }

                            if (PrefManager.getBool(LoadingActivity.this, "APP_UPDATED", false)) {
                                PrefManager.saveBool(LoadingActivity.this, "APP_UPDATED", false);
                            }

                            // In INSPECTION_MODELS mode this is the last step: essentials are
                            // requested in the background and the activity finishes at once
                            // without waiting for them. Coming from INSPECTION_ESSENTIALS, the
                            // chain continues with list items and then measurements.
                            if (loadingType == YottaConstants.INSPECTION_MODELS) {
                                getApplicationEssentials();
                                finishLoading(loadingType);
                            } else {
                                getListItems();
                            }

                        } else {
                            // If an error body is present, the activity finishes with 0 whatever
                            // the status code. Only when no error body is present does a 401 lead
                            // to finishing, and no re-login dialog is offered on this path.
                            if (response.errorBody() != null) {
                                finishLoading(0);
                            } else {
                                if (response.code() == 401) {
                                    finishLoading(0);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<InspectionModel>> call, Throwable t) {
                        finishLoading(0);
                    }
                });
    }

    /**
     * Starts the template download through DataApiAsyncTask instead of Retrofit, and the results
     * come back in getTemplatesListener. The anonymous TypeToken subclass keeps the generic
     * List<WorkOrderTemplate> type at runtime despite erasure, so the builder can deserialize the
     * list.
     */
    private void getWorkOrderTemplates() {

        GetWOTemplatesRequest request = new GetWOTemplatesRequest();
        Type listType = new TypeToken<List<WorkOrderTemplate>>() {
        }.getType();

        request.requestDelegate = new WorkOrderBuilder<>(getTemplatesListener, listType);
        request.requestType = WorkOrderBuilder.WorkOrderRequestType.GET_WO_TEMPLATES;
        request.context = this;

        new DataApiAsyncTask(true, this, null).execute(request);

    }

    /**
     * Replaces stored list items when the list is non-empty, then always continues to
     * getMeasurements, which ends the chain. On 401 the activity stays open only if the re-login
     * dialog was shown. Any other error or failure finishes with loadingType, the success code, so
     * a failed item download still reports the mode as done.
     */
    private void getListItems() {

        APIUtils.getAPIService()
                .getAllListItems(Utils.getTokenString(this))
                .enqueue(new Callback<List<ItemCategory>>() {

                    @Override
                    public void onResponse(Call<List<ItemCategory>> call, Response<List<ItemCategory>> response) {
                        if (response.isSuccessful()) {

                            if (response.body() != null && response.body().size() > 0) {
                                List<ItemCategory> lists = response.body();

                                ItemsController controller = new ItemsController(LoadingActivity.this);
                                controller.deleteAllItems();
                                controller.saveItems(lists);
                            }
                            getMeasurements();
                        } else {
                            if (response.code() == 401) {
                                if (!verifyUserAuthorization()) finishLoading(loadingType);
                            } else {
                                finishLoading(loadingType);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<ItemCategory>> call, Throwable t) {
                        finishLoading(loadingType);
                    }
                });
    }

    /**
     * Last link of the work order and inspection essentials chains: every path ends in
     * finishLoading(loadingType), except a 401 that opens the re-login dialog. The first-time flag
     * is cleared only when measurements were actually saved.
     */
    private void getMeasurements() {
        APIUtils.getAPIService()
                .getAllMeasurements(Utils.getTokenString(this))
                .enqueue(new Callback<List<MeasurementTypes>>() {
                    @Override
                    public void onResponse(Call<List<MeasurementTypes>> call, Response<List<MeasurementTypes>> response) {
                        if (response.isSuccessful()) {
                            if (response.body() != null && response.body().size() > 0) {
                                List<MeasurementTypes> lists = response.body();

                                ItemsController controller = new ItemsController(LoadingActivity.this);
                                controller.deleteAllMeasurements();
                                controller.saveMeasurementTypes(lists);
                                PrefManager.saveBool(LoadingActivity.this, "IS_FIRST_TIME", false);
                            }

                            finishLoading(loadingType);

                        } else {
                            if (response.code() == 401) {
                                if (!verifyUserAuthorization()) finishLoading(loadingType);
                            } else {
                                finishLoading(loadingType);
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<List<MeasurementTypes>> call, Throwable t) {
                        finishLoading(loadingType);
                    }
                });
    }

    /**
     * Same pattern as getWorkOrderTemplates; the results go to categoriesListener, which continues
     * with templates.
     */
    private void getWOCategories() {
        GetWOCategoriesRequest request = new GetWOCategoriesRequest();
        Type listType = new TypeToken<List<WorkOrderCategories>>() {
        }.getType();

        request.requestDelegate = new WODataBuilder<>(categoriesListener, listType);
        request.requestType = WODataBuilder.WODataType.GET_CATEGORIES;
        request.context = this;

        new DataApiAsyncTask(true, this, null).execute(request);

    }

    /**
     * Head of the WORK_ORDER_ESSENTIALS chain and a later step of WORK_ORDER_SITES.
     * departmentsListener saves the result and moves on to categories.
     */
    private void getWODepartments() {
        GetWODepartmentsRequest request = new GetWODepartmentsRequest();
        Type listType = new TypeToken<List<WorkOrderDepartments>>() {
        }.getType();

        request.requestDelegate = new WODataBuilder<>(departmentsListener, listType);
        request.requestType = WODataBuilder.WODataType.GET_DEPARTMENTS;
        request.context = this;

        new DataApiAsyncTask(true, this, null).execute(request);
    }

    /**
     * Saves active sites and rebuilds geofences from them; an empty list keeps the stored sites
     * and geofences. The next step depends on the mode: WORK_ORDER_SITES continues with
     * departments and INSPECTION_ESSENTIALS with inspection models. loadData reaches getZones, and
     * through it this method, only for those two modes.
     */
    private void getSites() {
        APIUtils.getAPIService()
                .getActiveSites(Utils.getTokenString(this))
                .enqueue(new Callback<List<Site>>() {
                    @Override
                    public void onResponse(Call<List<Site>> call, Response<List<Site>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            List<Site> siteList = response.body();
                            if (siteList.size() > 0) {
                                SiteController controller = new SiteController(LoadingActivity.this);
                                controller.deleteAllSites();
                                controller.saveSites(siteList);

                                // Either fine or coarse location permission is enough here. The
                                // geofencing calls in the methods that follow also catch
                                // SecurityException.
                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED ||
                                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                                                == PackageManager.PERMISSION_GRANTED)
                                    updateExistingGeoFences(siteList);

                            }

                            if (loadingType == YottaConstants.WORK_ORDER_SITES) {
                                getWODepartments();
                            } else if (loadingType == YottaConstants.INSPECTION_ESSENTIALS) {
                                getInspectionModels();
                            }

                        } else {
                            if (response.code() == 401) {
                                if (!verifyUserAuthorization()) finishLoading(0);
                            } else {
                                finishLoading(0);
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<List<Site>> call, Throwable t) {
                        finishLoading(0);
                    }
                });
    }

    /**
     * Head of both site chains. It sets a mode-specific title, reading the inspection label from
     * the cached profile, then saves zones if there are any and always continues with getSites.
     * Errors and failures finish with 0, apart from a 401 that shows the re-login dialog.
     */
    public void getZones() {

        if (loadingType == YottaConstants.INSPECTION_ESSENTIALS)
            toolBarLayout.setTitle(profile.literals.lbl_yotta_inspection_setup);
        else if (loadingType == YottaConstants.WORK_ORDER_SITES)
            toolBarLayout.setTitle(getString(R.string.yotta_workorder_setup));

        APIUtils.getAPIService()
                .getActiveZones(Utils.getTokenString(this))
                .enqueue(new Callback<List<Zone>>() {
                    @Override
                    public void onResponse(Call<List<Zone>> call, Response<List<Zone>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            List<Zone> zoneList = response.body();
                            if (zoneList.size() > 0) {
                                ZoneController controller = new ZoneController(LoadingActivity.this);
                                controller.deleteAllZones();
                                controller.saveZones(zoneList);
                            }
                            getSites();
                        } else {
                            if (response.code() == 401) {
                                if (!verifyUserAuthorization()) finishLoading(0);
                            } else {
                                finishLoading(0);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Zone>> call, Throwable t) {
                        finishLoading(0);
                    }
                });
    }

    /**
     * Downloads the signed-in user's profile, publishes it to the application object and replaces
     * the stored profile. The header is built here as "bearer " plus the TOKEN preference, not
     * through Utils.getTokenString. Any unsuccessful reply, including a 401, shows a toast and
     * finishes with 0; there is no re-login path.
     */
    private void getUserProfile() {

        toolBarLayout.setTitle(getString(R.string.downloading_profile));

        APIUtils.getAPIService()
                .getUserProfile(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")))
                .enqueue(new Callback<UserProfile>() {
                    @Override
                    public void onResponse(Call<UserProfile> call, Response<UserProfile> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            UserProfile nProfile = response.body();
                            ((YottaApplication) getApplication()).setProfile(nProfile);

                            ProfileController controller = new ProfileController(LoadingActivity.this);
                            controller.deleteAllProfiles();
                            controller.saveProfile(nProfile);

                            if (PrefManager.getBool(LoadingActivity.this, "APP_UPDATED", false)) {
                                PrefManager.saveBool(LoadingActivity.this, "APP_UPDATED", false);
                            }

                            // The account id is written as a decimal string with Locale.ENGLISH,
                            // so the digits stay ASCII on any device locale; an id of 42 is stored
                            // as "42".
                            PrefManager.saveString(getApplicationContext(), "ACCOUNT_KEY", String.format(Locale.ENGLISH, "%d", nProfile.accountId));

                            // Success returns the mode as the result code. getSeverity, started
                            // beside this request, may still be running.
                            finishLoading(loadingType);

                        } else {
                            longToast(R.string.error_connecting_server);
                            finishLoading(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<UserProfile> call, Throwable t) {
                        longToast(R.string.error_connecting_server);
                        finishLoading(0);
                    }
                });
    }

    /**
     * Callback for the template download. On success it clears the templates for the current
     * service only and saves the new ones. It then starts two requests at once: list items, which
     * lead to measurements and finishing, and application essentials, which nothing waits for.
     */
    private OnRequestListener getTemplatesListener = new OnRequestListener() {

        @SuppressWarnings("unchecked")
        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {

            WOController controller = new WOController(LoadingActivity.this);
            // Without a stored service index, the template work order service is assumed. For an
            // index that is neither template work orders nor projects, nothing is deleted before
            // saving.
            int serviceIndex = PrefManager.getInt(LoadingActivity.this, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex());
            if (serviceIndex == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
                controller.deleteTemplatesForMaintenance();
            } else if (serviceIndex == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
                controller.deleteTemplatesForProjects();
            }

            // The cast is unchecked; entities follows the TypeToken given in
            // getWorkOrderTemplates.
            controller.saveWOTemplates((List<WorkOrderTemplate>) dataResult.entities);

            PrefManager.saveBool(LoadingActivity.this, "IS_FIRST_TIME", false);

            getListItems();
            getApplicationEssentials();

        }

        @Override
        public <T> void onRequestStart() {
            toolBarLayout.setTitle(getString(R.string.install_templates));
        }

        // A failure that carries a DataResult is ignored; only the string variant shows a toast
        // and finishes with 0.
        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {

        }

        @Override
        public <T> void onRequestFail(String error) {
            longToast(error);
            finishLoading(0);
        }

        // The return value is ignored, so the activity is left open whether or not the dialog is
        // shown.
        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
            verifyUserAuthorization();
        }
    };

    /**
     * Replaces all stored categories, clears the app-updated flag and continues with the template
     * download.
     */
    private OnRequestListener categoriesListener = new OnRequestListener() {

        @SuppressWarnings("unchecked")
        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {
            CategoryController controller = new CategoryController(LoadingActivity.this);
            controller.deleteAllCategories();
            controller.saveCategories((List<WorkOrderCategories>) dataResult.entities);

            if (PrefManager.getBool(LoadingActivity.this, "APP_UPDATED", false)) {
                PrefManager.saveBool(LoadingActivity.this, "APP_UPDATED", false);
            }

            //Download Templates
            getWorkOrderTemplates();

        }

        @Override
        public <T> void onRequestStart() {

        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {

        }

        @Override
        public <T> void onRequestFail(String error) {
            longToast(error);
            finishLoading(0);
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
            verifyUserAuthorization();
        }
    };

    /**
     * Replaces all stored departments and continues with categories. onRequestStart sets the
     * downloading-categories title as soon as the department request begins.
     */
    private OnRequestListener departmentsListener = new OnRequestListener() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> void onRequestResult(DataResult<T> dataResult) {

            DepartmentsController controller = new DepartmentsController(LoadingActivity.this);
            controller.deleteAllDepartments();
            controller.saveDepartments((List<WorkOrderDepartments>) dataResult.entities);

            //Download Categories
            getWOCategories();

        }

        @Override
        public <T> void onRequestStart() {
            toolBarLayout.setTitle(getString(R.string.downloading_categories));
        }

        @Override
        public <T> void onRequestFail(String error) {
            longToast(error);
            finishLoading(0);
        }

        @Override
        public <T> void onRequestFail(DataResult<T> dataResult) {

        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> dataResult) {
            verifyUserAuthorization();
        }
    };


    /**
     * Sets the result code and closes. Callers pass loadingType on success and 0 on failure, so
     * the launching activity can read 0 as Activity.RESULT_CANCELED.
     */
    private void finishLoading(int loadingType) {
        setResult(loadingType);
        finish();
    }

    /**
     * Back presses do nothing while data loads; the activity closes through finishLoading.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_loading;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    /** Shows the re-login dialog when the token has expired, and says whether it did. */
    private boolean verifyUserAuthorization() {
        // Returns false when the token has not expired, so callers that check the result go on to
        // finish. True means the dialog is now showing, and those callers leave the activity open.
        if (!hasTokenExpired()) return false;
        showReLoginDialog(getString(R.string.authorization_expired));
        return true;
    }

    /**
     * Replaces every stored geofence with ones built from the new sites. It needs a connected
     * Google API client; otherwise it shows a toast and returns with the alarm, the stored
     * geofences and their registrations untouched. When connected, it cancels the service alarm,
     * removes each registered geofence by its site id and deletes its row, then creates new ones
     * only when the stored profile asks for geofencing.
     */
    private void updateExistingGeoFences(List<Site> sites) {
        //check if google api client is connected
        if (!mGoogleApiClient.isConnected()) {
            Toast.makeText(this, "Google API Client not connected!", Toast.LENGTH_SHORT).show();
            return;
        }
        //remove existing services running
        cancelServiceAlarm();

        GeoFenceController controller = new GeoFenceController(this);
        List<GeoLocation> currentGeos = controller.getAllGeoLocations();
        //clear all existing geofences
        for (GeoLocation citeGeo : currentGeos) {

            ArrayList<String> requestId = new ArrayList<>();
            requestId.add(citeGeo.siteId);
            try {
                // A missing location permission raises SecurityException, which is caught here;
                // the stored row is still deleted.
                LocationServices.getGeofencingClient(this)
                        .removeGeofences(requestId);
            } catch (SecurityException ignored) {
            }
            controller.deleteGeoLocation(citeGeo);
        }

        ProfileController profileController = new ProfileController(this);
        // Reads the profile from storage rather than the field captured in onCreate; this local
        // has the same name and hides the field.
        UserProfile profile = profileController.getProfile();
        if (profile.needGeofence) {
            YLog.d("Creating New Geo Fences", "" + profile.needGeofence);
            createNewGeoFences(sites);
        } else {
            YLog.d("Creating New Geo Fences Not possible", profile.needGeofence + "  " + profile.firstName);
        }

    }

    /**
     * Builds one circular enter/exit geofence for each site that has both coordinates, stores each
     * through fenceController and collects it into mGeofenceList. Coordinates arrive as strings
     * and are parsed with Double.parseDouble. The request id is the site id, the same key
     * updateExistingGeoFences uses to remove geofences later.
     */
    private void createNewGeoFences(List<Site> sites) {
        mGeofenceList = new ArrayList<>();
        for (Site site : sites) {
            if (site.latitude != null && site.longitude != null) {
                GeoLocation geoLocation = new GeoLocation(site.siteId, site.addressLine1,
                        Double.parseDouble(site.latitude), Double.parseDouble(site.longitude), site.radius, 0);
                fenceController.saveGeoFence(geoLocation);
                mGeofenceList.add(new Geofence.Builder()
                        .setRequestId(geoLocation.siteId)
                        .setCircularRegion(
                                geoLocation.latitude,
                                geoLocation.longitude,
                                geoLocation.geoRadius
                        )
                        .setExpirationDuration(geoLocation.expires)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
            }
        }

        //Register the created geofences with the geofencing client
        try {
            // Registration is skipped for an empty list, but the service alarm below is scheduled
            // either way.
            if (mGeofenceList.size() > 0) {
                LocationServices.getGeofencingClient(this)
                        .addGeofences(
                                getGeofencingRequest(mGeofenceList), getGeofencePendingIntent()
                        );
            }
        } catch (SecurityException ignored) {
        }

        //schedule the service alarm
        setServiceAlarm();
    }

    /**
     * Refreshes the stored application essentials. With a network it downloads them in the
     * background and replaces the stored copy on success; a failed call is dropped without
     * scheduling a retry. Without a network it schedules the one-off sync job instead. It never
     * calls finishLoading, so its callers finish on their own.
     */
    private void getApplicationEssentials() {
        //Download if connected to a network, otherwise schedule a sync job
        if (NetworkConnection.isConnectedToNetwork(this)) {
            APIUtils.getAPIService()
                    .getApplicationEssentials(String.format("bearer %s", PrefManager.getString(this, "TOKEN", "")))
                    .enqueue(new Callback<ApplicationEssentials>() {
                        @Override
                        public void onResponse(Call<ApplicationEssentials> call, Response<ApplicationEssentials> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                ApplicationEssentials essentials = response.body();
                                ProfileController controller = new ProfileController(LoadingActivity.this);
                                controller.deleteEssentials();
                                controller.saveEssentials(essentials);
                                YLog.d("Essentials profile updated", essentials.applicationName + " " + essentials.bucketName);

                                if (PrefManager.getBool(LoadingActivity.this, "APP_UPDATED", false)) {
                                    PrefManager.saveBool(LoadingActivity.this, "APP_UPDATED", false);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ApplicationEssentials> call, Throwable t) {

                        }
                    });

        } else {
            createJob();
            // Offline, the app-updated flag is cleared right away, before the sync job has run.
            if (PrefManager.getBool(this, "APP_UPDATED", false)) {
                PrefManager.saveBool(this, "APP_UPDATED", false);
            }
        }
    }

    /**
     * Schedules a single EssentialsSyncService run tagged SYNC_ESSENTIALS. It has an immediate
     * window, lasts until the next reboot, waits for any network and retries with exponential
     * backoff. Because replaceCurrent is false, a pending job with this tag is kept rather than
     * replaced, so repeated offline calls leave one job.
     */
    private void createJob() {

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Job myJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(EssentialsSyncService.class)
                // uniquely identifies the job
                .setTag("SYNC_ESSENTIALS")
                // one-off job
                .setRecurring(false)
                // run as soon as possible
                .setTrigger(Trigger.executionWindow(0, 0))
                // don't persist past a device reboot
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                // don't overwrite an existing job with the same tag
                .setReplaceCurrent(false)
                // run only when any network is available
                .setConstraints(Constraint.ON_ANY_NETWORK)
                // Attempts of retry with exponential backoff
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)

                .build();

        // mustSchedule throws if the dispatcher cannot schedule the job, instead of returning a
        // status code as schedule does.
        dispatcher.mustSchedule(myJob);

    }

    /**
     * Maps the stored service index to a service group: template work orders and inspections give
     * 1, projects and project inspections give 2, and anything else gives 0. getInspectionModels
     * subtracts one before sending, so an inspection user sends 0 and a project inspection user
     * sends 1. The default of 0 here differs from the default used in getTemplatesListener.
     */
    public int getServiceInUse() {
        int serviceInUse = PrefManager.getInt(this, "SERVICE_IN_USE", 0);
        if (serviceInUse == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex()) {
            return 1;
        } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTS.getIndex()) {
            return 2;
        } else if (serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
            return 2;
        } else if (serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()) {
            return 1;
        }
        return 0;
    }

}
