/*
 * Runs an anonymous report through the screens: the entry screen's access code dialog, the
 * incident form with a typed answer and an attached photo, the submit confirmation and the
 * reference dialog after it. submitAReport does those shared steps and returns the form's
 * controller rather than the activity. With it, one test can mail the reference and then read the
 * report back from the server by its number, and the other can recreate the form and find the same
 * reference again. dialog waits for a dialog fragment by its tag and returns its view.
 */
package net.brilazo.yottaincident.anonymous.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.model.AnonymousReference;

/** An anonymous report from the entry screen, through the access code, the form and the reference. */
@RunWith(RobolectricTestRunner.class)
public class AnonymousReportTest {

    /**
     * A new test instance, and so a new Backend rule, for each test method.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void aReportWithTheAccessCodeGetsAReferenceThatCanBeMailed() throws Exception {
        // The form is still open after submitting, showing the reference dialog.
        AnonymousIncidentActivity form = submitAReport().get();
        View ref = dialog(form, "SendReferenceFragment");
        // The shown text has a five-character prefix before the number; dropping it leaves just
        // the reference number that the lookup below takes.
        String number = ((TextView) ref.findViewById(R.id.reference_text)).getText().toString().substring(5);
        ((CheckBox) ref.findViewById(R.id.send_reference)).setChecked(true);
        ((EditText) ref.findViewById(R.id.reference_email)).setText("someone@example.org");
        ref.findViewById(R.id.send_reference_user).performClick();
        // Sending closes the form, so waiting for it to finish also waits for the send to be done.
        Backend.waitFor(form::isFinishing);

        AnonymousReference reference = new AnonymousReference();
        reference.referenceNumber = number;
        // The report is read back by its reference alone, with no login token, as an anonymous
        // reporter would.
        Inspection stored = APIUtils.getAPIService().getAnonymousIncidentUsingReference("application/json", reference).execute().body();
        // The typed answer and flag 2 must come back as submitted.
        assertEquals("A broken window in room 12", stored.accountQuestionCategories.get(0).accountQuestions.get(0).answer);
        assertEquals(2, stored.flag);
        // The photo's URL is passed as the failure message and must serve a non-empty body, so the
        // upload really happened.
        String photoUrl = stored.accountQuestionCategories.get(0).accountQuestions.get(0).attachments.images.get(0).awsPath;
        assertTrue(photoUrl, new URL(photoUrl).openStream().readAllBytes().length > 0);
    }

    @Test
    public void theReferenceStaysThroughARotation() throws Exception {
        ActivityController<AnonymousIncidentActivity> screen = submitAReport();
        String shown = ((TextView) dialog(screen.get(), "SendReferenceFragment").findViewById(R.id.reference_text)).getText().toString();
        // recreate destroys and rebuilds the activity as a rotation does; the dialog fragment must
        // come back under the same tag, showing the same reference.
        screen.recreate();
        AnonymousIncidentActivity form = screen.get();
        View ref = dialog(form, "SendReferenceFragment");
        assertEquals(shown, ((TextView) ref.findViewById(R.id.reference_text)).getText().toString());
        // Sending without ticking the mail box must still close the form.
        ref.findViewById(R.id.send_reference_user).performClick();
        Backend.waitFor(form::isFinishing);
    }

    private static ActivityController<AnonymousIncidentActivity> submitAReport() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IncidentHomeActivity home = Robolectric.setupActivity(IncidentHomeActivity.class);
        home.findViewById(R.id.report_anonymous_access).performClick();
        View code = dialog(home, "dialog");
        ((EditText) code.findViewById(R.id.district_access)).setText("SAFE2026");
        code.findViewById(R.id.verify_access).performClick();
        // peek waits without consuming the started intent, so getNextStartedActivity below still
        // returns it.
        Backend.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();

        ActivityController<AnonymousIncidentActivity> screen = Robolectric.buildActivity(AnonymousIncidentActivity.class, next).setup();
        AnonymousIncidentActivity form = screen.get();
        // The form loads its questions after it starts; the answer is typed only once the question
        // section is visible.
        Backend.waitFor(() -> form.findViewById(R.id.inspection).getVisibility() == View.VISIBLE);
        EditText answer = form.findViewById(R.id.inspection_txt_answer);
        answer.requestFocus();
        answer.setText("A broken window in room 12");
        // The photo button opens the media screen; a photo taken there reaches the question as below.
        form.findViewById(R.id.inspection_picture_action).performClick();
        // The media screen must be started with 1001 as its flow; the photo itself is then handed
        // straight to the current question instead of being taken on that screen.
        assertEquals(1001, shadowOf(form).getNextStartedActivity().getIntExtra("INSPECTION_MEDIA_FLOW", 0));
        File photo = new File(form.getFilesDir(), "window.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8 by 8 bitmap saved as JPEG gives a real, small image file to upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Session.getCurrentQuestion().onPictureAttached(photo.getPath(), null, "window", false);
        // Submitting asks for a confirmation; its positive button sends the report, after which
        // the reference dialog appears.
        form.findViewById(R.id.submit_incident).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        return screen;
    }

    /**
     * Waits until a fragment with the tag is attached, then returns its view; requireView throws
     * if the fragment has no view yet.
     */
    private static View dialog(FragmentActivity activity, String tag) throws Exception {
        Backend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }
}
