package net.brilazo.yottaincident.anonymous.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.anonymous.activities.AnonymousIncidentActivity;
import net.brilazo.yottaincident.anonymous.activities.IncidentHomeActivity;
import net.brilazo.yottaincident.anonymous.activities.ReferencesListActivityTest;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionStatusActivity;
import net.brilazo.yottaincident.model.AnonymousReference;
import net.brilazo.yottaincident.model.Attachments;
import net.brilazo.yottaincident.model.Media;
import net.brilazo.yottaincident.utils.Utils;

/** J22: a signed-in approver takes an anonymous incident from the pending list through its workflow; J20: media on the report itself. */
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
        ((EditText) assign.requireView().findViewById(R.id.assignee_comments)).setText("Dana covers the gym");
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
        List<InspectionStatusActivity> history = APIUtils.getAPIService().getIncidentActivity(Utils.getTokenString(home), id).execute().body();
        assertEquals(Arrays.asList("Submitted", "Assigned", "Approved", "Sent back", "Updated", "Closed"),
                history.stream().map(a -> a.workFlowStatusName).collect(Collectors.toList()));
        assertEquals("Dana covers the gym", history.get(1).notes);
    }

    @Test
    public void aReporterAddsTwoPhotosAndAVoiceNoteToTheReportItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        IncidentHomeActivity entry = Robolectric.setupActivity(IncidentHomeActivity.class);
        entry.findViewById(R.id.report_anonymous_access).performClick();
        Backend.waitFor(() -> entry.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        View code = ((DialogFragment) entry.getSupportFragmentManager().findFragmentByTag("dialog")).requireView();
        ((EditText) code.findViewById(R.id.district_access)).setText("SAFE2026");
        code.findViewById(R.id.verify_access).performClick();
        Backend.waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
        AnonymousIncidentActivity form = Robolectric.buildActivity(AnonymousIncidentActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        Backend.waitFor(() -> form.findViewById(R.id.inspection).getVisibility() == View.VISIBLE);
        EditText answer = form.findViewById(R.id.inspection_txt_answer);
        answer.requestFocus();
        answer.setText("Water on the stairs");

        form.findViewById(R.id.incident_media).performClick();
        InspectionMediaActivity media = Robolectric.buildActivity(InspectionMediaActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        for (int mode : new int[]{0, 0, 2}) {
            ((ViewPager) media.findViewById(R.id.inspection_media_view_pager)).setCurrentItem(mode);
            shadowOf(Looper.getMainLooper()).idle();
            media.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof AnonymousMediaFragment
                    && f.requireArguments().getInt("INSPECTION_MEDIA_MODE") == mode).findFirst().get()
                    .requireView().findViewById(R.id.add_inspection_media).performClick();
            ShadowActivity.IntentForResult started = shadowOf(media).getNextStartedActivityForResult();
            Intent result = new Intent();
            if (mode == 0) {
                // The camera writes the file its EXTRA_OUTPUT uri names (external_files is the app's external files dir).
                Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                try (OutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null),
                        output.getPath().substring("/external_files/".length())))) {
                    Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            } else {
                File voice = new File(app.getExternalFilesDir(null), "voice.m4a");
                Files.write(voice.toPath(), new byte[]{1, 2, 3});
                result.putExtra("VOICE_PATH", voice.getPath());
            }
            shadowOf(media).receiveResult(started.intent, Activity.RESULT_OK, result);
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }

        form.findViewById(R.id.submit_incident).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("SendReferenceFragment") != null);
        AnonymousReference reference = new AnonymousReference();
        reference.referenceNumber = ((TextView) ((DialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag("SendReferenceFragment")).requireView().findViewById(R.id.reference_text)).getText().toString().substring(5);
        Attachments stored = APIUtils.getAPIService().getAnonymousIncidentUsingReference("application/json", reference)
                .execute().body().inspectionAttachments;
        assertEquals(2, stored.images.size());
        assertEquals(1, stored.audios.size());
        for (Media item : Arrays.asList(stored.images.get(0), stored.images.get(1), stored.audios.get(0))) {
            assertTrue(item.awsPath, new URL(item.awsPath).openStream().readAllBytes().length > 0);
        }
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
