/*
 * Covers the inspection home screen against the test server. The first test logs in as an approver
 * and seeds three reports through the API, returning one of them with a note. It then checks which
 * drawer entries are visible, what the all, assign and pending lists hold, the info-questions
 * dialog, the filter, the returned-notes alert and the models refresh item. The second test edits
 * the build data the server holds to bring up the optional and then the forced update alert.
 * shown() and pick() use the home and list fields, which the test must set before calling them.
 */
package net.brilazo.yottaincident.inspection.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.activities.LoadingActivity;
import net.brilazo.yottaincident.api.APIService;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionActivity;
import net.brilazo.yottaincident.inspection.model.InspectionModel;
import net.brilazo.yottaincident.utils.Utils;

/** The inspection home: drawer lists by rights, the filter, info questions and returned notes. */
@RunWith(RobolectricTestRunner.class)
public class InspectionHomeActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Set by the test before pick and shown read it.
     */
    private InspectionHomeActivity home;
    private RecyclerView list;

    /**
     * Idles the main looper so posted updates land, lays the list out 2000 high so its rows get
     * view holders, then returns every row's name in adapter order.
     */
    private List<String> shown() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            names.add(((TextView) row.itemView.findViewById(R.id.inspection_name)).getText().toString());
        }
        return names;
    }

    private void pick(Menu menu, int id) throws Exception {
        // Clearing the adapter first lets the wait below tell the newly loaded list from the one
        // already showing.
        list.setAdapter(null);
        home.onNavigationItemSelected(menu.findItem(id));
        Backend.waitFor(() -> list.getAdapter() != null);
    }

    @Test
    public void listsFollowTheDrawerAndTheFilter() throws Exception {
        Backend.logIn("approver@brookside.example", "approver123");
        // The token and API service send data straight to the server, without going through any
        // screen.
        String token = Utils.getTokenString(RuntimeEnvironment.getApplication());
        APIService api = APIUtils.getAPIService();
        List<InspectionModel> models = api.getAllActiveInspectionModels(token, 0).execute().body();
        int me = new ProfileController(RuntimeEnvironment.getApplication()).getProfile().userId;
        for (String name : new String[]{"Walkway check", "Broken window", "Gym check"}) {
            Inspection inspection = new Inspection();
            // Broken window gets the second active model and the other two get the first. Later,
            // the assign list is expected to hold only Broken window.
            inspection.setInspectionModel(models.get(name.equals("Broken window") ? 1 : 0), me);
            inspection.inspectionName = name;
            api.submitIncident(token, "application/json", inspection).execute();
        }
        // The approver returns the gym check with a note; it comes back as in progress with statusId 9.
        Inspection gym = api.getPendingApprovalInspections(token, 1).execute().body().get(0);
        InspectionActivity returned = new InspectionActivity();
        returned.inspectionId = gym.inspectionId;
        returned.flag = 3;
        returned.notes = "Add the gym doors";
        // The return must succeed, or the gym check would not show as returned later.
        assertTrue(api.returnIncident(token, "application/json", returned).execute().isSuccessful());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = Robolectric.buildActivity(InspectionHomeActivity.class).setup().get();
        list = home.findViewById(R.id.inspections_list);
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        for (int id : new int[]{R.id.nav_insp_all, R.id.nav_insp_pending, R.id.nav_insp_assign, R.id.nav_anonymous_pending}) {
            assertTrue(drawer.findItem(id).isVisible());
        }
        // The four entries above are visible for this user, and the reinspection entry is hidden.
        assertFalse(drawer.findItem(R.id.nav_insp_reinspection).isVisible());

        pick(drawer, R.id.nav_insp_all);
        // The all list shows all three seeded reports.
        assertEquals(3, shown().size());
        pick(drawer, R.id.nav_insp_assign);
        // The assign list holds only the report made with the second model.
        assertEquals(List.of("Broken window"), shown());
        pick(drawer, R.id.nav_insp_pending);
        // The pending list holds only Walkway check, so neither the report with the other model
        // nor the returned report appears there.
        assertEquals(List.of("Walkway check"), shown());

        // The row's info icon shows the model's info questions.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.inspection_info).performClick();
        // The dialog is a fragment tagged InfoQuestions that is added asynchronously, so the test
        // waits for it and then for its list's adapter.
        Backend.waitFor(() -> home.getFragmentManager().findFragmentByTag("InfoQuestions") != null);
        DialogFragment info = (DialogFragment) home.getFragmentManager().findFragmentByTag("InfoQuestions");
        ListView infoList = info.getView().findViewById(R.id.info_list);
        Backend.waitFor(() -> infoList.getAdapter() != null);
        // The first row's model is expected to have two info questions.
        assertEquals(2, infoList.getAdapter().getCount());
        info.dismiss();

        // On ALL, the filter keeps the in-progress (returned) report; its returned icon shows the notes.
        pick(drawer, R.id.nav_insp_all);
        shadowOf(home).clickMenuItem(R.id.show_filters);
        Backend.waitFor(() -> home.getFragmentManager().findFragmentByTag("InspectionFilterFragment") != null);
        DialogFragment filters = (DialogFragment) home.getFragmentManager().findFragmentByTag("InspectionFilterFragment");
        ListView filterList = filters.getView().findViewById(R.id.filter_list);
        // performItemClick passes a null view with position and id 5, which runs the filter list's
        // click listener for that entry.
        filterList.performItemClick(null, 5, 5);
        assertEquals(List.of("Gym check"), shown());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.inspection_returned).performClick();
        // The returned icon opens an alert whose message contains the note sent with the return.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("gym doors"));

        shadowOf(home).clickMenuItem(R.id.update_InspectionModels);
        Intent load = shadowOf(home).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), load.getComponent().getClassName());
        // The refresh item starts the loading screen with loading_type 1006 instead of fetching on
        // the home screen.
        assertEquals(1006, load.getIntExtra("loading_type", 0));
    }

    @Test
    public void anotherBuildOnTheServerShowsTheUpdateAlert() throws Exception {
        Backend.logIn("reviewer@brookside.example", "reviewer123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The build object is edited in place, so the next screen start receives the changed
        // androidVersion.
        JsonObject build = backend.server.heldEssentials(1).getAsJsonObject("build");
        build.addProperty("androidVersion", "1.8");
        Robolectric.buildActivity(InspectionHomeActivity.class).setup();
        // Starting the home screen with a different androidVersion on the server brings up the
        // update alert, which the test waits for.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the negative button dismisses the optional alert, as the idle and the isShowing
        // check confirm.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());

        // With isAndroidForceUpdate also set, a second start shows an alert whose negative button
        // is GONE.
        build.addProperty("isAndroidForceUpdate", true);
        home = Robolectric.buildActivity(InspectionHomeActivity.class).setup().get();
        // Waiting for a dialog other than the first one skips the dismissed optional alert.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != alert);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts an intent whose data is the store page for the app's package.
        assertEquals("market://details?id=net.brilazo.yottaincident", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
