/*
 * Fills a question on a new inspection screen, submits it from the menu through the assign dialog,
 * runs the SubmitInspectionService the screen starts, and reads the result back through the API.
 * pickTheFirst returns the service intent without running it, so a test can change state in
 * between, as the refused submit does by replacing the token. run starts the service and waits
 * until it stops itself. Successful submits are checked on the server, the refused one in the
 * local inspection store, and the tokenless case only by ending without an exception.
 */
package net.brilazo.yottaincident.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.views.BaseQuestionView;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;

/** Submitting a report whose model needs assignees; its photo goes to S3. A submit that fails leaves the report to send again. */
@RunWith(RobolectricTestRunner.class)
public class SubmitInspectionServiceTest {

    @Rule
    public Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Submits from the menu, picking the first assignee or group the dialog lists, and runs the service. */
    private Inspection submitPickingTheFirst(NewInspectionActivity screen, String notes) throws Exception {
        // After the service stops, the submitted list fetched with argument 1 must hold exactly
        // one inspection, whose id then loads the full record through getIncidentUsingId.
        run(pickTheFirst(screen, notes));
        String token = Utils.getTokenString(context);
        List<Inspection> submitted = APIUtils.getAPIService().getSubmittedInspections(token, 1).execute().body();
        assertEquals(1, submitted.size());
        return APIUtils.getAPIService().getIncidentUsingId(token, submitted.get(0).inspectionId).execute().body();
    }

    /** Submits from the menu, picking the first assignee or group the dialog lists; returns the service it starts. */
    private static Intent pickTheFirst(NewInspectionActivity screen, String notes) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_submit_inspection);
        // Idling the main looper lets the dialog fragment be added before it is looked up by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment assign = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
        ListView choices = assign.getDialog().findViewById(R.id.user_assignes);
        // The list of assignees or groups fills in after the dialog shows, so the click waits for
        // at least one entry.
        Backend.waitFor(() -> choices.getAdapter() != null && choices.getAdapter().getCount() > 0);
        shadowOf(choices).performItemClick(0);
        ((EditText) assign.getDialog().findViewById(R.id.assignee_comments)).setText(notes);
        assign.getDialog().findViewById(R.id.assign).performClick();
        // Confirming closes the screen and starts the submit service, whose intent is handed back.
        assertTrue(screen.isFinishing());

        Intent start = shadowOf(screen).getNextStartedService();
        assertEquals(SubmitInspectionService.class.getName(), start.getComponent().getClassName());
        return start;
    }

    /** Runs the service until it stops itself. */
    private static ServiceController<SubmitInspectionService> run(Intent start) throws Exception {
        // Uses flags 0 and start id 1; the controller is returned so a caller can drive the rest
        // of the lifecycle.
        ServiceController<SubmitInspectionService> service = Robolectric.buildService(SubmitInspectionService.class, start).create().startCommand(0, 1);
        Backend.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    @Test
    public void submitWithAGroupWhenTheModelAssignsGroups() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity screen = Backend.newInspection("Maintenance Request");
        // Focus goes to the answer field before its text is set, as when a user types into it.
        EditText answer = Backend.question(screen, 1411).findViewById(R.id.inspection_txt_answer);
        answer.requestFocus();
        answer.setText("Broken door");
        Inspection stored = submitPickingTheFirst(screen, "Please check");
        // The flag is 2 after a successful submit, against 0 for the refused submit below.
        assertEquals(2, stored.flag);
        assertEquals(1, stored.inspectionGroups.size());
        assertEquals("Broken door", stored.accountQuestionCategories.get(0).accountQuestions.get(0).answer);
    }

    @Test
    public void submitWithoutNotesWhenTheModelAsksForNone() throws Exception {
        // The setting is changed on the server's model before signing in, and the dialog is then
        // confirmed with empty notes.
        backend.server.model("12").addProperty("showSubmitterComments", false);
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity screen = Backend.newInspection("Incident Report");
        EditText answer = Backend.question(screen, 1311).findViewById(R.id.inspection_txt_answer);
        answer.requestFocus();
        answer.setText("Ladder fell over");
        assertEquals(2, submitPickingTheFirst(screen, "").flag);
    }

    @Test
    public void submitWithAnAssigneeUploadsThePhoto() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity screen = Backend.newInspection("Incident Report");
        BaseQuestionView what = Backend.question(screen, 1311);
        EditText answer = what.findViewById(R.id.inspection_txt_answer);
        answer.requestFocus();
        answer.setText("Ladder fell over");
        // A 40 by 30 red JPEG at quality 90 is written to the app's external files dir as the
        // photo to attach.
        File photo = new File(context.getExternalFilesDir(null), "ladder.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo as the media screen (started from the question's camera button) hands it over.
        what.findViewById(R.id.inspection_picture_action).performClick();
        // The arguments are the file path, null, the caption "Ladder" and false.
        what.onPictureAttached(photo.getAbsolutePath(), null, "Ladder", false);

        Inspection stored = submitPickingTheFirst(screen, "Please check");
        assertEquals(2, stored.flag);
        assertEquals(1, stored.inspectionAssigners.size());
        assertEquals("Please check", stored.notes);
        String awsPath = stored.accountQuestionCategories.get(0).accountQuestions.get(0).attachments.images.get(0).awsPath;
        assertNotNull(awsPath);
        // Reads the uploaded file back from its stored path; 0xFF followed by 0xD8 is the JPEG
        // start-of-image marker, so the bytes sent are the JPEG written above.
        try (InputStream in = new URL(awsPath).openStream()) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void aSubmitTheServerRefusesKeepsTheReportToSendAgain() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity screen = Backend.newInspection("Incident Report");
        EditText answer = Backend.question(screen, 1311).findViewById(R.id.inspection_txt_answer);
        answer.requestFocus();
        answer.setText("Ladder fell over");
        // The service starts only after the token change, while the screen and dialog still ran
        // with the valid session.
        Intent start = pickTheFirst(screen, "Please check");
        // The server no longer accepts the session's token: it answers the submit with 401.
        PrefManager.saveString(context, "TOKEN", "revoked");
        run(start);
        // The report stays in the local store with flag 0 and no submit marked in progress, so it
        // can be sent again.
        Inspection kept = new InspectionController(context).getAllInspections().get(0);
        assertEquals(0, kept.flag);
        assertFalse(kept.isSubmissionInProcess);
    }

    @Test
    public void withoutATokenTheServiceStopsItself() throws Exception {
        // Nobody has signed in: neither the application nor the preferences hold a token.
        ServiceController<SubmitInspectionService> service = run(new Intent(context, SubmitInspectionService.class));
        // As the system does when the app is swiped away from the recent apps, then on the service's end.
        service.get().onTaskRemoved(null);
        // The test passes when the service, having stopped itself, also goes through task removal
        // and destroy without throwing.
        service.destroy();
    }
}
