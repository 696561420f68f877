package net.brilazo.yottaincident.anonymous.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.anonymous.activities.AnonymousIncidentActivity;
import net.brilazo.yottaincident.anonymous.activities.ReferencesListActivityTest;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.utils.Utils;

/** J22: a signed-in approver takes an anonymous incident from the pending list through its workflow. */
@RunWith(RobolectricTestRunner.class)
public class AnonymousIncidentFragmentTest {

    @Rule
    public Backend backend = new Backend();

    private InspectionHomeActivity home;

    @Test
    public void theApproverAssignsApprovesSendsBackEditsAndClosesIt() throws Exception {
        ReferencesListActivityTest.reportAnonymously("Graffiti on the gym wall");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = Robolectric.buildActivity(InspectionHomeActivity.class,
                Backend.logIn("approver@brookside.example", "approver123")).setup().get();

        // Not assigned yet: the dispatcher assigns it to themself.
        AnonymousIncidentActivity first = open(R.id.action_reassign_incident);
        assertFalse(visible(first, R.id.action_approve_incident));
        int id = stored(first).inspectionId;
        shadowOf(first).clickMenuItem(R.id.action_reassign_incident);
        Backend.waitFor(() -> first.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment") != null);
        DialogFragment assign = (DialogFragment) first.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
        ListView users = assign.requireView().findViewById(R.id.user_assignes);
        Backend.waitFor(() -> users.getAdapter() != null);
        users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
        assign.requireView().findViewById(R.id.assign).performClick();
        Backend.waitFor(first::isFinishing);
        assertEquals(3102, server(id).nextStep.modelWorkFlowStepId);

        AnonymousIncidentActivity report = open(R.id.action_approve_incident);
        assertFalse(visible(report, R.id.action_sendback_incident));
        act(report, R.id.action_approve_incident, "Cleaned up");
        assertEquals(3103, server(id).nextStep.modelWorkFlowStepId);

        report = open(R.id.action_sendback_incident);
        assertFalse(visible(report, R.id.action_close_incident));
        act(report, R.id.action_sendback_incident, "Check the paint colour");
        assertEquals(3102, server(id).nextStep.modelWorkFlowStepId);

        report = open(R.id.action_update_inspection);
        shadowOf(report).clickMenuItem(R.id.action_update_inspection);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(report::isFinishing);

        report = open(R.id.action_close_incident);
        act(report, R.id.action_close_incident, "Done");
        assertEquals(4, server(id).flag);
        assertNull(server(id).nextStep);
        assertEquals(Arrays.asList("Submitted", "Assigned", "Approved", "Sent back", "Updated", "Closed"),
                APIUtils.getAPIService().getIncidentActivity(Utils.getTokenString(home), id).execute().body()
                        .stream().map(a -> a.workFlowStatusName).collect(Collectors.toList()));
    }

    /** Opens the first report of the anonymous pending list, as its menu shows once loaded. */
    private AnonymousIncidentActivity open(int action) throws Exception {
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_anonymous_pending));
        RecyclerView list = home.findViewById(R.id.inspections_list);
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.details_layout).performClick();
        AnonymousIncidentActivity report = Robolectric.buildActivity(AnonymousIncidentActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Backend.waitFor(() -> report.findViewById(R.id.inspection).getVisibility() == View.VISIBLE);
        // Opening the overflow menu prepares it again, now that the report has loaded.
        report.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(report, action));
        return report;
    }

    /** Picks an action that asks for notes, enters them and confirms. */
    private static void act(AnonymousIncidentActivity report, int action, String notes) throws Exception {
        shadowOf(report).clickMenuItem(action);
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inspection_notes)).setText(notes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(report::isFinishing);
    }

    private static boolean visible(AnonymousIncidentActivity report, int action) {
        return shadowOf(report).getOptionsMenu().findItem(action).isVisible();
    }

    private static Inspection stored(AnonymousIncidentActivity report) {
        return ((YottaApplication) report.getApplication()).getCurrentInspection();
    }

    private static Inspection server(int id) throws Exception {
        return APIUtils.getAPIService().getIncidentUsingId(Utils.getTokenString(RuntimeEnvironment.getApplication()), id).execute().body();
    }
}
