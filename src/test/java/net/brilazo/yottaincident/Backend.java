package net.brilazo.yottaincident;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.squareup.picasso.PicassoProvider;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.brilazo.yottaincident.activities.LoadingActivity;
import net.brilazo.yottaincident.activities.LoginActivity;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.api.RetrofitClient;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.inspection.activities.InspectionMetaDataActivity;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.inspection.adapters.InspectionsListAdapter;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionModel;
import net.brilazo.yottaincident.inspection.views.BaseQuestionView;
import net.brilazo.yottaincident.model.Site;
import net.brilazo.yottaincident.utils.Utils;

import stubserver.StubServer;

/** Starts the backend replacement (stubs/stubserver) for a test and points the app at it. */
public class Backend extends ExternalResource {

    public StubServer server;

    @Override
    protected void before() throws Throwable {
        // Robolectric does not install the manifest's content providers: Picasso's is installed here, and
        // WorkManager is set up as its WorkManagerInitializer would at the app's start, anew for each test's
        // application.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // FileProvider keeps each authority's folders in a static cache, which outlives a test's application.
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        // So does EventBus's default bus, and with it the screens an earlier test left registered: a new bus each test.
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        server = new StubServer().start(0);
        System.setProperty("yotta.backend.url", server.url());
    }

    @Override
    protected void after() {
        // A call still running when the test ends would call back on the next test's main looper: it ends first.
        Dispatcher calls = ((OkHttpClient) RetrofitClient.getClient(server.url()).callFactory()).dispatcher();
        for (long deadline = System.currentTimeMillis() + 10000;
                calls.runningCallsCount() > 0 && System.currentTimeMillis() < deadline; ) {
            Thread.yield();
        }
        System.clearProperty("yotta.backend.url");
        server.stop();
    }

    /** Runs the main looper until the condition holds, for 30 seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Signs in through the login screen, as a person would, and returns the screen it opens next. */
    public static Intent logIn(String email, String password) throws InterruptedException {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.login_layout_login_txt)).setText(email);
        ((EditText) login.findViewById(R.id.login_layout_password_txt)).setText(password);
        login.findViewById(R.id.login_layout_login_btn).performClick();
        waitFor(login::isFinishing);
        // Closed as the platform closes a finished screen (it stops listening for events then).
        controller.pause().stop().destroy();
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Downloads the inspection essentials, starts a new inspection of the model named on the metadata screen and
     * returns the inspection screen it opens, with its questions shown.
     */
    public static NewInspectionActivity newInspection(String model) throws InterruptedException {
        Intent load = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra(LoadingActivity.API_LOAD_TYPE, 1006);
        waitFor(Robolectric.buildActivity(LoadingActivity.class, load).setup().get()::isFinishing);
        InspectionMetaDataActivity meta = Robolectric.setupActivity(InspectionMetaDataActivity.class);
        Spinner models = meta.findViewById(R.id.inspection_type);
        waitFor(() -> models.getAdapter() != null && models.getAdapter().getCount() > 0);
        for (int i = 0; i < models.getCount(); i++) {
            if (((InspectionModel) models.getItemAtPosition(i)).description.equals(model)) {
                models.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        meta.findViewById(R.id.inspection_meta_data_edit_ok).performClick();
        NewInspectionActivity screen = Robolectric.buildActivity(NewInspectionActivity.class, next(meta)).setup().get();
        waitFor(() -> screen.findViewById(R.id.inspection_comments_action) != null);
        return screen;
    }

    /** The view of the question with the id on the screen. */
    public static BaseQuestionView question(Activity screen, int questionId) {
        return question(screen.getWindow().getDecorView(), questionId);
    }

    private static BaseQuestionView question(View view, int questionId) {
        if (view instanceof BaseQuestionView && ((BaseQuestionView) view).getQuestion().accountQuestionId == questionId) {
            return (BaseQuestionView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BaseQuestionView found = question(((ViewGroup) view).getChildAt(i), questionId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until the activity finishes and returns the screen it opened. */
    public static Intent next(Activity activity) throws InterruptedException {
        waitFor(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A new report of the signed-in user on the first model at the first site, built as the app builds one. */
    public static Inspection newReport() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        String token = Utils.getTokenString(app);
        Inspection report = new Inspection();
        report.setInspectionModel(APIUtils.getAPIService().getAllActiveInspectionModels(token, 0).execute().body().get(0),
                new ProfileController(app).getProfile().userId);
        Site site = APIUtils.getAPIService().getActiveSites(token).execute().body().get(0);
        report.siteId = site.siteId;
        report.site = site.description;
        report.zoneId = site.zoneId;
        return report;
    }

    /** Submits a new report (newReport) through the app's own API; returns the server's answer. */
    public static String submitNewReport() throws IOException {
        return APIUtils.getAPIService().submitIncident(Utils.getTokenString(RuntimeEnvironment.getApplication()),
                "application/json", newReport()).execute().body();
    }

    /** Opens the inspection home, taps the newest report of its list and returns that report's screen, loaded. */
    public static NewInspectionActivity openNewest(Intent home) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        InspectionHomeActivity homeScreen = Robolectric.buildActivity(InspectionHomeActivity.class, home).setup().get();
        RecyclerView list = homeScreen.findViewById(R.id.inspections_list);
        waitFor(() -> list.getAdapter() != null);
        InspectionsListAdapter reports = (InspectionsListAdapter) list.getAdapter();
        int newest = 0;
        for (int i = 1; i < reports.getItemCount(); i++) {
            newest = reports.getItem(i).inspectionId > reports.getItem(newest).inspectionId ? i : newest;
        }
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.getLayoutManager().findViewByPosition(newest).findViewById(R.id.details_layout).performClick();
        NewInspectionActivity report = Robolectric.buildActivity(NewInspectionActivity.class,
                shadowOf(homeScreen).getNextStartedActivityForResult().intent).setup().get();
        waitFor(() -> report.findViewById(R.id.inspection_questions_holder).isShown());
        return report;
    }
}
