/*
 * Drives the launcher with Robolectric against the Backend rule and checks where the splash screen
 * sends each kind of start. Each test sets up the splash and takes the intent Backend.next
 * returns. It checks that intent's target class, then builds that screen from the same intent, so
 * the next screen gets what the splash passed on. A login, a submitted report, a permission grant
 * or a version bump is set up before the splash runs, and the expected route differs with them.
 */
package net.brilazo.yottaincident.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.anonymous.activities.IncidentHomeActivity;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.utils.Utils;

/** The launcher picks the entry screen, or the inspection home for a stored login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit makes a new test instance for each test method, so every test runs inside its own
     * Backend rule.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void withoutALoginTheEntryScreenOpens() throws Exception {
        // With no stored login the splash hands over to the anonymous entry screen.
        Intent next = Backend.next(Robolectric.setupActivity(SplashActivity.class));
        assertEquals(IncidentHomeActivity.class.getName(), next.getComponent().getClassName());

        IncidentHomeActivity home = Robolectric.buildActivity(IncidentHomeActivity.class, next).setup().get();
        // The entry screen's login button must lead to the login screen; getNextStartedActivity
        // also consumes the recorded intent.
        home.findViewById(R.id.login_incident).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withAStoredLoginTheInspectionHomeShowsItsList() throws Exception {
        // The login leaves something the splash finds on its next run, and the one submitted
        // report gives the inspection list exactly one row to show.
        Backend.logIn("creator@brookside.example", "creator123");
        assertNotNull(Backend.submitNewReport());
        // The location permission asked for at the home screen's start, as granted by the person.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Intent next = Backend.next(Robolectric.setupActivity(SplashActivity.class));
        assertEquals(InspectionHomeActivity.class.getName(), next.getComponent().getClassName());

        InspectionHomeActivity home = Robolectric.buildActivity(InspectionHomeActivity.class, next).setup().get();
        RecyclerView list = home.findViewById(R.id.inspections_list);
        View noData = home.findViewById(R.id.nodata_view);
        // The list's adapter is only set once loading is done, so the count is read after waiting
        // for it; a count of 1 matches the single report, and the empty-state view must then be
        // gone.
        Backend.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, noData.getVisibility());
    }

    /**
     * Runs the splash and builds the home screen it routes to; the third test calls it twice, for
     * the first and the second start after the version bump.
     */
    private static InspectionHomeActivity start() throws Exception {
        Intent next = Backend.next(Robolectric.setupActivity(SplashActivity.class));
        return Robolectric.buildActivity(InspectionHomeActivity.class, next).setup().get();
    }

    @Test
    public void afterAnUpdateTheFirstStartReloadsTheProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Backend.logIn("creator@brookside.example", "creator123");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A start before the version bump, so the starts below come after an update.
        Backend.next(Robolectric.setupActivity(SplashActivity.class));
        // The app is updated to a new version code, and the profile is changed on the server meanwhile.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
        // The profile is read on the device, changed and written to the server only, so the new
        // first name can reach the header only if the reload fetches it again.
        UserProfile profile = new ProfileController(app).getProfile();
        profile.firstName = "Carol";
        APIUtils.getAPIService().updateProfile(Utils.getTokenString(app), "application/json", profile).execute();

        InspectionHomeActivity home = start();
        // The first start after the update must ask for the loading screen with a result, carrying
        // 1001 as its loading type.
        Intent load = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(1001, load.getIntExtra("loading_type", 0));
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, load).setup().get();
        // The loading screen is run until it finishes, and its result code is then handed back to
        // the home screen as the system would after it closes.
        Backend.waitFor(loading::isFinishing);
        shadowOf(home).receiveResult(load, shadowOf(loading).getResultCode(), null);
        TextView name = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_profile_name);
        // The header must show the server's new first name; the expected text keeps two spaces
        // before the last name, so a change in how the header joins the names breaks this check.
        assertEquals("Carol  Reyes", name.getText().toString());

        // A second start after the same update must not ask for that reload again.
        assertNotEquals(1001, shadowOf(start()).getNextStartedActivityForResult().intent.getIntExtra("loading_type", 0));
    }
}
