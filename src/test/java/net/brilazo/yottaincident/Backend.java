package net.brilazo.yottaincident;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import net.brilazo.yottaincident.activities.LoadingActivity;
import net.brilazo.yottaincident.activities.LoginActivity;
import net.brilazo.yottaincident.inspection.activities.InspectionMetaDataActivity;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.inspection.model.InspectionModel;
import net.brilazo.yottaincident.inspection.views.BaseQuestionView;

import stubserver.StubServer;

/** Starts the backend replacement (stubs/stubserver) for a test and points the app at it. */
public class Backend extends ExternalResource {

    public StubServer server;

    @Override
    protected void before() throws Throwable {
        server = new StubServer().start(0);
        System.setProperty("yotta.backend.url", server.url());
    }

    @Override
    protected void after() {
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
        // Stopped as the system stops a finished screen, so it no longer hears events (a later sign-in's CleanStorage).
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
}
