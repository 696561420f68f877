/*
 * Runs workflow actions on reports through NewInspectionActivity's options menu against the test
 * backend, and reads each outcome back from the server through the API service. submitted() logs
 * the creator in, loads the models and sends a report assigned to user 102. switchUser() signs in
 * as another user and clears the previous user's data, while open() makes an inspection current
 * and starts the screen. Actions go through menu items, confirm dialogs and dialog fragments
 * looked up by tag, and many of them end by starting SubmitInspectionService, which runService()
 * builds from the recorded intent and runs until it stops itself. The site-update tests step the
 * main looper by hand so they catch the dialog while its lists still load.
 */
package net.brilazo.yottaincident.inspection.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.LoadingActivity;
import net.brilazo.yottaincident.activities.LoginActivity;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.api.RetrofitClient;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.ResourceDetails;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.inspection.model.IncidentAssigner;
import net.brilazo.yottaincident.inspection.model.InspectionStatusActivity;
import net.brilazo.yottaincident.inspection.views.BaseQuestionView;
import net.brilazo.yottaincident.model.User;
import net.brilazo.yottaincident.services.SubmitInspectionService;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;

/** Workflow actions from the report screen's menu; the server moves the state. */
@RunWith(RobolectricTestRunner.class)
public class IncidentFragmentWorkflowTest {

    /**
     * The tests also use backend.server directly, to stop it or to build the HTTP client's URL.
     */
    @Rule
    public Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    /** The creator's report of the model (the required answer and person involved of model 12), assigned to the approver and sent to the server. */
    private int submitted(String model) throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        Intent models = new Intent(context, LoadingActivity.class).putExtra(LoadingActivity.API_LOAD_TYPE, 1007);
        // Waiting for the loading screen to finish makes the model readable from the local
        // controller on the next line.
        Backend.waitFor(Robolectric.buildActivity(LoadingActivity.class, models).setup().get()::isFinishing);
        Inspection report = new Inspection();
        report.setInspectionModel(new InspectionController(context).getInspectionMode(model),
                new ProfileController(context).getProfile().userId);
        report.inspectionName = "Ladder fall";
        report.siteId = "2";
        report.zoneId = "1";
        // Only the first category is filled; submitted("11") relies on the same positions 0 and 3,
        // and a model with fewer than four questions there throws IndexOutOfBoundsException.
        List<Question> questions = report.accountQuestionCategories.get(0).accountQuestions;
        questions.get(0).answer = "A ladder fell";
        questions.get(3).resourceDetails = new ResourceDetails();
        questions.get(3).resourceDetails.resourceInformationId = "1";
        questions.get(3).resourceDetails.fullName = "Maya Chen";
        IncidentAssigner approver = new IncidentAssigner();
        approver.userId = 102;
        // Collections.singletonList is immutable; wrapping it in an ArrayList lets later code add
        // assigners without an UnsupportedOperationException.
        report.inspectionAssigners = new ArrayList<>(Collections.singletonList(approver));
        APIUtils.getAPIService().submitIncident(Utils.getTokenString(context), "application/json", report).execute();
        // The id comes from the first entry of page 1 of the submitted list, so this assumes the
        // new report is listed first.
        return APIUtils.getAPIService().getSubmittedInspections(Utils.getTokenString(context), 1).execute().body().get(0).inspectionId;
    }

    private Inspection onServer(int id) throws Exception {
        // Reads the server's copy afresh on each call, so assertions see the state after each
        // action.
        return APIUtils.getAPIService().getIncidentUsingId(Utils.getTokenString(context), id).execute().body();
    }

    /** Signs in as another user, answering yes to clearing the previous user's data. */
    void switchUser(String email, String password) throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.login_layout_login_txt)).setText(email);
        ((EditText) login.findViewById(R.id.login_layout_password_txt)).setText(password);
        login.findViewById(R.id.login_layout_login_btn).performClick();
        // The positive button is clicked only once it is visible, not as soon as any AlertDialog
        // appears.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitFor(login::isFinishing);
        // Taken through pause, stop and destroy, so the login screen's lifecycle ends inside the
        // helper.
        controller.pause().stop().destroy();
    }

    /** Opens the report from the approver's pending list, as the list does. */
    private NewInspectionActivity openPending() throws Exception {
        switchUser("approver@brookside.example", "approver123");
        // Opens the first report on page 1 of the approver's pending list.
        return open(APIUtils.getAPIService().getPendingApprovalInspections(Utils.getTokenString(context), 1).execute().body().get(0));
    }

    private void menu(NewInspectionActivity screen, int item, String notes) {
        // The visibility check fails here if the action is hidden for this user or state, instead
        // of the click going through anyway.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(item).isVisible());
        shadowOf(screen).clickMenuItem(item);
        // Idling commits the fragment transaction, so the lookup by tag finds the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ApproveDialogFragment");
        ((EditText) dialog.getDialog().findViewById(R.id.inspection_notes)).setText(notes);
        ((android.app.AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private ServiceController<SubmitInspectionService> runService(NewInspectionActivity screen) throws Exception {
        Intent start = shadowOf(screen).getNextStartedService();
        // The recorded intent is run with flags 0 and start id 1; the wait ends only once the
        // service calls stopSelf.
        ServiceController<SubmitInspectionService> service = Robolectric.buildService(SubmitInspectionService.class, start).create().startCommand(0, 1);
        Backend.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // The controller is returned so that a caller can destroy the service.
        return service;
    }

    @Test
    public void approveAtTheLastStepClosesTheReport() throws Exception {
        int id = submitted("12");
        NewInspectionActivity screen = openPending();
        menu(screen, R.id.action_approve_inspection, "Looks fine");
        Backend.waitFor(screen::isFinishing);
        runService(screen);
        Inspection stored = onServer(id);
        // The flag is compared as the server returns it after the service has sent the approval.
        assertEquals(4, stored.flag);
    }

    @Test
    public void anApprovalThatCannotReachTheServerIsNotStoredAgain() throws Exception {
        int id = submitted("12");
        NewInspectionActivity screen = openPending();
        menu(screen, R.id.action_approve_inspection, "Looks fine");
        Backend.waitFor(screen::isFinishing);
        // The server is stopped after the screen has closed but before the service runs, so it is
        // the service's send that cannot connect.
        backend.server.stop();
        runService(screen).destroy();
        // The local store must hold nothing under this id after the failed send and the service's
        // destroy.
        assertNull(new InspectionController(context).getInspection(id));
    }

    @Test
    public void returnSendsTheReportBackToTheCreatorWithTheNotes() throws Exception {
        int id = submitted("12");
        NewInspectionActivity screen = openPending();
        menu(screen, R.id.action_return_inspection, "Add the time");
        // No service runs here: once the screen finishes, the return is expected to be on the
        // server already.
        Backend.waitFor(screen::isFinishing);
        Inspection stored = onServer(id);
        assertEquals(5, stored.flag);
        assertEquals(9, stored.statusId);
        assertEquals("Add the time", stored.notes);
    }

    @Test
    public void reassignGivesTheReportToTheChosenUser() throws Exception {
        int id = submitted("12");
        NewInspectionActivity screen = openPending();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.action_reassign_incident).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_reassign_incident);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog assign = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment")).getDialog();
        ListView users = assign.findViewById(R.id.user_assignes);
        // A count above one means the user list has loaded, not just a first row.
        Backend.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() > 1);
        // The search has no bound, so it relies on the reviewer's email being in the list.
        int reviewer = 0;
        while (!((User) users.getItemAtPosition(reviewer)).email.equals("reviewer@brookside.example")) {
            reviewer++;
        }
        shadowOf(users).performItemClick(reviewer);
        ((EditText) assign.findViewById(R.id.assignee_comments)).setText("Over to you");
        assign.findViewById(R.id.assign).performClick();
        Backend.waitFor(screen::isFinishing);
        runService(screen);
        List<Integer> assigned = new ArrayList<>();
        for (IncidentAssigner assigner : onServer(id).inspectionAssigners) {
            assigned.add(assigner.userId);
        }
        // Uses the id list as the failure message, so a failure shows which user ids were
        // assigned.
        assertTrue(assigned.toString(), assigned.contains(103));
        assertEquals("Over to you", lastNotes(id));
    }

    /** The notes of the newest entry in the server's history of the report. */
    private String lastNotes(int id) throws Exception {
        List<InspectionStatusActivity> history = APIUtils.getAPIService().getIncidentActivity(Utils.getTokenString(context), id).execute().body();
        // The last entry is taken as the newest; an empty history makes this get(-1) and throws
        // IndexOutOfBoundsException.
        return history.get(history.size() - 1).notes;
    }

    private static void answerYes(NewInspectionActivity screen, int item) {
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(item).isVisible());
        // The confirm dialog is expected to show straight after the click; the main looper is not
        // idled first.
        shadowOf(screen).clickMenuItem(item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void saveKeepsTheDraftInProgressOnTheServerAndDeleteRemovesIt() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        // Creates a new report from the model with this name and opens it; nothing is answered
        // before saving.
        NewInspectionActivity draft = Backend.newInspection("Incident Report");
        answerYes(draft, R.id.action_update_inspection);
        Backend.waitFor(draft::isFinishing);
        runService(draft);
        List<Inspection> inProgress = APIUtils.getAPIService().getInprogressInspections(Utils.getTokenString(context), 1).execute().body();
        assertEquals(1, inProgress.size());
        // A draft saved through the menu is expected on page 1 of the in-progress list with flag
        // 5.
        assertEquals(5, inProgress.get(0).flag);

        // Reload drops the copy on this device; opening again fetches the server's.
        NewInspectionActivity reloaded = open(inProgress.get(0));
        answerYes(reloaded, R.id.reload_inspection);
        Backend.waitFor(reloaded::isFinishing);
        // After the reload, the device's store holds no inspection at all.
        assertTrue(new InspectionController(context).getAllInspections().isEmpty());

        NewInspectionActivity screen = open(inProgress.get(0));
        answerYes(screen, R.id.delete_inspection);
        Backend.waitFor(screen::isFinishing);
        assertTrue(APIUtils.getAPIService().getInprogressInspections(Utils.getTokenString(context), 1).execute().body().isEmpty());
    }

    private NewInspectionActivity open(Inspection row) throws Exception {
        ((YottaApplication) context).setCurrentInspection(row);
        NewInspectionActivity screen = Robolectric.buildActivity(NewInspectionActivity.class).setup().get();
        // Visibility of the form container is the sign that the screen has finished loading.
        Backend.waitFor(() -> screen.findViewById(R.id.inspection).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void theCreatorEditsASubmittedReportAndAnotherMovesItToHisInProgress() throws Exception {
        int id = submitted("12");
        NewInspectionActivity mine = open(APIUtils.getAPIService().getSubmittedInspections(Utils.getTokenString(context), 1).execute().body().get(0));
        answerYes(mine, R.id.action_edit_submitted);
        Backend.waitFor(mine::isFinishing);
        // Editing a submitted report closes this screen and starts a new NewInspectionActivity.
        assertEquals(NewInspectionActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        assertEquals(5, onServer(id).flag);

        switchUser("approver@brookside.example", "approver123");
        NewInspectionActivity theirs = open(onServer(id));
        answerYes(theirs, R.id.update_my_inprogress);
        Backend.waitFor(theirs::isFinishing);
        // 102 is the approver's id used in submitted(), so after the move the approver counts as
        // the report's creator.
        assertEquals(102, onServer(id).createdBy);
    }

    @Test
    public void updateSiteMovesTheReportToTheChosenSite() throws Exception {
        int id = submitted("12");
        NewInspectionActivity screen = openPending();
        // The dialog comes back as soon as it shows; pickFirstSite then waits for its sites.
        Dialog dialog = siteDialog(screen);
        pickFirstSite(dialog);
        updateMovesTheReportToTheChosenSite(screen, dialog);
    }

    @Test
    public void aSiteUpdateThatFailsIsSentAgainOnTheNextTap() throws Exception {
        submitted("12");
        NewInspectionActivity screen = openPending();
        Dialog dialog = siteDialog(screen);
        pickFirstSite(dialog);
        // The server no longer accepts the token: it refuses the first update.
        String token = PrefManager.getString(context, "TOKEN", "");
        // The saved token is kept in a local variable so that it can be restored before the retry.
        PrefManager.saveString(context, "TOKEN", "revoked");
        dialog.findViewById(R.id.update_site).performClick();
        // Waits for the connection-error toast, which shows that the first update reached the
        // server and came back refused.
        Backend.waitFor(() -> screen.getString(R.string.error_connecting_server).equals(ShadowToast.getTextOfLatestToast()));
        PrefManager.saveString(context, "TOKEN", token);
        // Reuses the same dialog, so the retry has to work from the dialog that already failed
        // once.
        updateMovesTheReportToTheChosenSite(screen, dialog);
    }

    @Test
    public void cancellingTheSiteDialogWhileItLoadsIsHarmless() throws Exception {
        submitted("12");
        NewInspectionActivity screen = openPending();
        // Cancel is tapped as soon as the dialog shows, before the replies of its requests are delivered.
        siteDialog(screen).findViewById(R.id.cancel_update_site).performClick();
        // The replies of the dialog's requests are delivered, the sites' after the dialog was closed.
        Dispatcher calls = ((OkHttpClient) RetrofitClient.getClient(backend.server.url()).callFactory()).dispatcher();
        // Both conditions are needed: no call still running and no reply left queued on the main
        // looper.
        Backend.waitFor(() -> calls.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        // A fresh dialog opened after the late replies must still load and update normally.
        Dialog dialog = siteDialog(screen);
        pickFirstSite(dialog);
        updateMovesTheReportToTheChosenSite(screen, dialog);
    }

    /**
     * Opens the update-site dialog and returns it as soon as it shows, its lists still loading. The person involved
     * belongs to the old site: the screen warns first.
     */
    private static Dialog siteDialog(NewInspectionActivity screen) {
        answerYes(screen, R.id.action_update_site);
        // Runs one task at a time and stops as soon as the fragment exists; idle() would also
        // deliver the list replies. If the looper empties first, the lookup below returns null.
        while (screen.getSupportFragmentManager().findFragmentByTag("ApproveDialogFragment") == null
                && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ApproveDialogFragment")).getDialog();
    }

    private static void pickFirstSite(Dialog dialog) throws InterruptedException {
        Spinner sites = dialog.findViewById(R.id.inspection_site);
        // Waits until the site spinner has at least one entry before selecting position 0.
        Backend.waitFor(() -> sites.getAdapter() != null && sites.getAdapter().getCount() > 0);
        sites.setSelection(0);
    }

    /** Taps Update: the screen closes and the inspection home lists the report at the first site. */
    private void updateMovesTheReportToTheChosenSite(NewInspectionActivity screen, Dialog dialog) throws Exception {
        dialog.findViewById(R.id.update_site).performClick();
        Backend.waitFor(screen::isFinishing);
        // Location permission is granted before the home screen is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<InspectionHomeActivity> home = Robolectric.buildActivity(InspectionHomeActivity.class).setup();
        RecyclerView list = home.get().findViewById(R.id.inspections_list);
        Backend.waitFor(() -> list.getAdapter() != null);
        list.measure(0, 0);
        // A 1000 by 2000 layout creates the view holder for position 0, which would otherwise be
        // null.
        list.layout(0, 0, 1000, 2000);
        TextView site = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.inspection_sub_detail);
        assertEquals("Lincoln Elementary", site.getText().toString());
        // Closed, so that its list stops listening for other tests' updates.
        home.pause().stop().destroy();
    }

    @Test
    public void aMemberOfTheChosenGroupApprovesTheReport() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity draft = Backend.newInspection("Maintenance Request");
        type(Backend.question(draft, 1411), "Broken door");
        shadowOf(draft).clickMenuItem(R.id.action_submit_inspection);
        shadowOf(Looper.getMainLooper()).idle();
        // Submitting this model opens the assign dialog under the tag "NoticeDialogFragment".
        Dialog assign = ((DialogFragment) draft.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment")).getDialog();
        ListView groups = assign.findViewById(R.id.user_assignes);
        Backend.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 0);
        shadowOf(groups).performItemClick(1); // the safety committee: the approver
        ((EditText) assign.findViewById(R.id.assignee_comments)).setText("Please fix");
        assign.findViewById(R.id.assign).performClick();
        // Here the service runs straight after the assign click, without waiting for the screen to
        // finish.
        runService(draft);

        switchUser("approver@brookside.example", "approver123");
        Inspection submitted = APIUtils.getAPIService().getPendingApprovalInspections(Utils.getTokenString(context), 1).execute().body().get(0);
        NewInspectionActivity dispatch = open(submitted);
        shadowOf(dispatch).clickMenuItem(R.id.action_reassign_incident);
        shadowOf(Looper.getMainLooper()).idle();
        // Reassigning this report opens another fragment; the tag has to match the screen's tag
        // exactly, character for character.
        Dialog reassign = ((DialogFragment) dispatch.getSupportFragmentManager().findFragmentByTag("AssignGroupsFragment ")).getDialog();
        ListView teams = reassign.findViewById(R.id.user_assignes);
        Backend.waitFor(() -> teams.getAdapter() != null && teams.getAdapter().getCount() > 0);
        shadowOf(teams).performItemClick(0); // the facilities team: the approver and the reviewer
        ((EditText) reassign.findViewById(R.id.assignee_comments)).setText("Facilities to fix");
        reassign.findViewById(R.id.assign).performClick();
        Backend.waitFor(dispatch::isFinishing);
        runService(dispatch);
        // The note given on reassignment is expected as the newest history entry.
        assertEquals("Facilities to fix", lastNotes(submitted.inspectionId));

        switchUser("reviewer@brookside.example", "reviewer123");
        Inspection pending = APIUtils.getAPIService().getPendingApprovalInspections(Utils.getTokenString(context), 1).execute().body().get(0);
        NewInspectionActivity screen = open(pending);
        menu(screen, R.id.action_approve_inspection, "Door fixed");
        Backend.waitFor(screen::isFinishing);
        runService(screen);
        // Approval by the reviewer, a member of the chosen team, is expected to bring the flag to
        // 4.
        assertEquals(4, onServer(pending.inspectionId).flag);
    }

    @Test
    public void tagsChosenOnTheReportGoWithItsSave() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity screen = Backend.newInspection("Site Safety Inspection");
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.action_tag_incident).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_tag_incident);
        android.app.AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = tags.findViewById(R.id.codes_listView);
        // Without populateItems, the ListView has no child views and getChildAt(1) returns null.
        shadowOf(list).populateItems();
        list.getChildAt(1).performClick();
        tags.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the tag choice reach the screen before the save is confirmed.
        shadowOf(Looper.getMainLooper()).idle();

        answerYes(screen, R.id.action_update_inspection);
        Backend.waitFor(screen::isFinishing);
        runService(screen);
        Inspection saved = APIUtils.getAPIService().getInprogressInspections(Utils.getTokenString(context), 1).execute().body().get(0);
        // The tag is read from the server copy of the first in-progress report, which must be this
        // one.
        assertEquals("Maintenance", onServer(saved.inspectionId).inspectionTags.get(0).description);
    }

    @Test
    public void sendBackReturnsTheReportToTheEarlierApprovalStep() throws Exception {
        int id = submitted("11");
        switchUser("approver@brookside.example", "approver123");
        // The first approval goes through the API rather than the screen, to move the report past
        // its first approval level.
        APIUtils.getAPIService().approveIncident(Utils.getTokenString(context), "application/json", onServer(id)).execute();
        assertEquals(false, onServer(id).isAtFirstLevelApprover);
        NewInspectionActivity screen = open(APIUtils.getAPIService().getPendingApprovalInspections(Utils.getTokenString(context), 1).execute().body().get(0));
        // Sending back with notes is expected to return the report to the first-level approver.
        menu(screen, R.id.action_sendback_incident, "Needs the first review again");
        Backend.waitFor(screen::isFinishing);
        assertEquals(true, onServer(id).isAtFirstLevelApprover);
    }

    /** Types into every text field of the question. */
    private static void type(BaseQuestionView question, String text) {
        // Only enabled EditTexts are gathered, in depth-first order, and each gets the same text.
        List<View> fields = new ArrayList<>();
        collect(question, fields);
        for (View field : fields) {
            // Focus is requested before the text is set, so moving to a field takes focus from the
            // field before it.
            field.requestFocus();
            ((EditText) field).setText(text);
        }
    }

    private static void collect(View view, List<View> fields) {
        if (view instanceof EditText && view.isEnabled()) {
            fields.add(view);
        }
        // The instanceof test sits in the loop condition, so a plain view ends the recursion
        // without a separate branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    @Test
    public void theCreatorClosesAnAnsweredReport() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity screen = Backend.newInspection("Site Safety Inspection");
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.action_close_incident).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_close_incident);
        // Closing with required answers missing shows the mandatory toast, and the screen stays
        // open.
        assertEquals(screen.getString(R.string.mandatory_string), ShadowToast.getTextOfLatestToast());

        type(Backend.question(screen, 1201), "All clear");
        type(Backend.question(screen, 1216), "Dana");
        ((RadioButton) Backend.question(screen, 1203).findViewById(1001)).performClick();
        answerYes(screen, R.id.action_close_incident);
        Backend.waitFor(screen::isFinishing);
        runService(screen);
        List<Inspection> closed = APIUtils.getAPIService().getAllInspections(Utils.getTokenString(context), 1).execute().body();
        // The closed report is taken as the first entry on page 1 of all inspections.
        assertEquals(4, onServer(closed.get(0).inspectionId).flag);
    }

    @Test
    public void theContactsFirstNameIsNeededToClose() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity screen = Backend.newInspection("Site Safety Inspection");
        // Question 1216 is left empty here, so the close is expected to be refused with the same
        // toast.
        type(Backend.question(screen, 1201), "All clear");
        ((RadioButton) Backend.question(screen, 1203).findViewById(1001)).performClick();
        shadowOf(screen).clickMenuItem(R.id.action_close_incident);
        assertEquals(screen.getString(R.string.mandatory_string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theApproverSavesHisEditOfAPendingReport() throws Exception {
        int id = submitted("12");
        NewInspectionActivity screen = openPending();
        type(Backend.question(screen, 1311), "A ladder fell in the gym");
        answerYes(screen, R.id.action_update_inspection);
        Backend.waitFor(screen::isFinishing);
        runService(screen);
        Inspection stored = onServer(id);
        // The edit is expected on the first question of the first category of the server's copy.
        assertEquals("A ladder fell in the gym", stored.accountQuestionCategories.get(0).accountQuestions.get(0).answer);
        // Saving an edited pending report is expected to leave the flag at 2.
        assertEquals(2, stored.flag);
    }
}
