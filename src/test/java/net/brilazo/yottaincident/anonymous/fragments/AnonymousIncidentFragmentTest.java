/*
 * Exercises anonymous incidents past the form. It covers an approver moving one through its
 * workflow, a reporter attaching photos and a voice note to the report itself, and the media
 * page's location map and photo deletion. The workflow test logs in and keeps the home screen in a
 * field. Before each step it opens the report again through open, which waits for the pending list
 * and checks that the expected action is offered; act then answers the notes dialog that step asks
 * for. The media tests share openForm, page, photo and fix, which drive the entry flow, find a
 * media page, act as the camera and set the phone's location.
 */
package net.brilazo.yottaincident.anonymous.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.util.ReflectionHelpers;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.ImagePreviewActivity;
import net.brilazo.yottaincident.activities.MapsActivity;
import net.brilazo.yottaincident.anonymous.activities.AnonymousIncidentActivity;
import net.brilazo.yottaincident.anonymous.activities.IncidentHomeActivity;
import net.brilazo.yottaincident.anonymous.activities.ReferencesListActivityTest;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionStatusActivity;
import net.brilazo.yottaincident.model.AnonymousReference;
import net.brilazo.yottaincident.model.Attachments;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Media;
import net.brilazo.yottaincident.utils.Utils;

/**
 * A signed-in approver takes an anonymous incident from the pending list through its workflow; media on the
 * report itself, its preview's Delete and its "Media locations" map.
 */
@RunWith(RobolectricTestRunner.class)
public class AnonymousIncidentFragmentTest {

    /**
     * A new test instance, and so a new Backend rule, for each test method.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * Set only by the workflow test; open reads it, so open works only after that test has
     * assigned it.
     */
    private InspectionHomeActivity home;

    @Test
    public void theApproverAssignsApprovesSendsBackEditsAndClosesIt() throws Exception {
        // A report already submitted with the access code is the one the approver finds in the
        // pending list.
        ReferencesListActivityTest.reportAnonymously("Graffiti on the gym wall");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = Robolectric.buildActivity(InspectionHomeActivity.class,
                Backend.logIn("approver@brookside.example", "approver123")).setup().get();

        // Not assigned yet: the dispatcher assigns it to themself.
        AnonymousIncidentActivity first = open(R.id.action_reassign_incident);
        assertFalse(visible(first, R.id.action_approve_incident));
        // The id is read from the loaded report before assigning closes it; every later server
        // check uses it.
        int id = stored(first).inspectionId;
        shadowOf(first).clickMenuItem(R.id.action_reassign_incident);
        Backend.waitFor(() -> first.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment") != null);
        DialogFragment assign = (DialogFragment) first.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
        ListView users = assign.requireView().findViewById(R.id.user_assignes);
        Backend.waitFor(() -> users.getAdapter() != null);
        // The first user offered is picked; the comment typed next is later expected as the notes
        // of the history's second entry.
        users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
        ((EditText) assign.requireView().findViewById(R.id.assignee_comments)).setText("Dana covers the gym");
        assign.requireView().findViewById(R.id.assign).performClick();
        Backend.waitFor(first::isFinishing);
        // After assigning, the server's next step id is 3102; sending back later returns it to
        // this same value.
        assertEquals(3102, server(id).nextStep.modelWorkFlowStepId);

        AnonymousIncidentActivity report = open(R.id.action_approve_incident);
        // Each open checks that one action is shown, and the assertFalse lines check that the next
        // step's action is not offered yet.
        assertFalse(visible(report, R.id.action_sendback_incident));
        act(report, R.id.action_approve_incident, "Cleaned up");
        assertEquals(3103, server(id).nextStep.modelWorkFlowStepId);

        report = open(R.id.action_sendback_incident);
        assertFalse(visible(report, R.id.action_close_incident));
        act(report, R.id.action_sendback_incident, "Check the paint colour");
        assertEquals(3102, server(id).nextStep.modelWorkFlowStepId);

        // Updating asks only for a confirmation, with no notes, so it is done here rather than
        // through act.
        report = open(R.id.action_update_inspection);
        shadowOf(report).clickMenuItem(R.id.action_update_inspection);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(report::isFinishing);

        report = open(R.id.action_close_incident);
        act(report, R.id.action_close_incident, "Done");
        // After closing, the server holds flag 4 and no next step.
        assertEquals(4, server(id).flag);
        assertNull(server(id).nextStep);
        // The history lists every step in order, six entries from submission to closing; index 1
        // is the assignment, so its notes are the comment typed in the assign dialog.
        List<InspectionStatusActivity> history = APIUtils.getAPIService().getIncidentActivity(Utils.getTokenString(home), id).execute().body();
        assertEquals(Arrays.asList("Submitted", "Assigned", "Approved", "Sent back", "Updated", "Closed"),
                history.stream().map(a -> a.workFlowStatusName).collect(Collectors.toList()));
        assertEquals("Dana covers the gym", history.get(1).notes);
    }

    @Test
    public void aReporterAddsTwoPhotosAndAVoiceNoteToTheReportItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnonymousIncidentActivity form = openForm();
        EditText answer = form.findViewById(R.id.inspection_txt_answer);
        answer.requestFocus();
        answer.setText("Water on the stairs");

        // The form's own media button opens the media screen for the whole report, not for one
        // question.
        form.findViewById(R.id.incident_media).performClick();
        InspectionMediaActivity media = Robolectric.buildActivity(InspectionMediaActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        // Modes 0, 0, 2 take two photos and then a voice note, matching the two images and one
        // audio expected on the server.
        for (int mode : new int[]{0, 0, 2}) {
            ((ViewPager) media.findViewById(R.id.inspection_media_view_pager)).setCurrentItem(mode);
            // Idling the main looper after switching lets the pager create that page's fragment
            // before page looks for it.
            shadowOf(Looper.getMainLooper()).idle();
            View add = page(media, mode).findViewById(R.id.add_inspection_media);
            if (mode == 0) {
                photo(media, add);
            } else {
                add.performClick();
                ShadowActivity.IntentForResult started = shadowOf(media).getNextStartedActivityForResult();
                // The recorder's result is given as a three-byte file in the external files dir,
                // passed back under VOICE_PATH.
                File voice = new File(app.getExternalFilesDir(null), "voice.m4a");
                Files.write(voice.toPath(), new byte[]{1, 2, 3});
                shadowOf(media).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("VOICE_PATH", voice.getPath()));
                shadowOf(Looper.getMainLooper()).idle();
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }

        // Submitting and confirming brings up the reference dialog; its number, with the
        // five-character prefix dropped, fetches the stored report.
        form.findViewById(R.id.submit_incident).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("SendReferenceFragment") != null);
        AnonymousReference reference = new AnonymousReference();
        reference.referenceNumber = ((TextView) ((DialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag("SendReferenceFragment")).requireView().findViewById(R.id.reference_text)).getText().toString().substring(5);
        Attachments stored = APIUtils.getAPIService().getAnonymousIncidentUsingReference("application/json", reference)
                .execute().body().inspectionAttachments;
        // Files added on the report itself are in inspectionAttachments, apart from any question's
        // attachments.
        assertEquals(2, stored.images.size());
        assertEquals(1, stored.audios.size());
        for (Media item : Arrays.asList(stored.images.get(0), stored.images.get(1), stored.audios.get(0))) {
            // Each uploaded file must download with content; its URL is the failure message.
            assertTrue(item.awsPath, new URL(item.awsPath).openStream().readAllBytes().length > 0);
        }
    }

    @Test
    public void theReportsOwnPhotosHaveAMarkerEachAndOneIsDeletedFromItsPreview() throws Exception {
        YottaApplication app = (YottaApplication) RuntimeEnvironment.getApplication();
        AnonymousIncidentActivity form = openForm();
        // A photo on the form's first question, through the question's own media button.
        Backend.question(form, 3111).findViewById(R.id.inspection_picture_action).performClick();
        // The question's media screen is built from the intent that the question's button started.
        InspectionMediaActivity questionMedia = Robolectric.buildActivity(InspectionMediaActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        photo(questionMedia, questionMedia.findViewById(R.id.add_inspection_media));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<Image> asked = Session.getCurrentQuestion().getQuestion().attachments.images;
        // The question's attachment list fills in after the naming dialog is confirmed, so it is
        // waited on before the first photo's path is read.
        Backend.waitFor(() -> !asked.isEmpty());
        String questionPhoto = asked.get(0).localPath;

        // The app asks for a fix when the page opens and as each photo is named, and its answer comes later: a
        // photo takes the fix asked for before it, so the second one's is in place as the first is named.
        fix(37.78, -122.41);
        // The fix set just above is in place when this page opens.
        form.findViewById(R.id.incident_media).performClick();
        InspectionMediaActivity media = Robolectric.buildActivity(InspectionMediaActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        View page = page(media, 0);
        // Worked through: the first photo takes 37.78,-122.41, set before the page opened; the
        // -33.86,151.21 fix set in pass one is in place for the second photo, and pass two sets
        // that same value again, so the markers below expect exactly these two, in this order.
        for (int i = 0; i < 2; i++) {
            photo(media, page.findViewById(R.id.add_inspection_media));
            fix(-33.86, 151.21);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling runs what the confirmation posted, so the next pass starts from a settled
            // page.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The media page's menu opens the map of the photos' locations.
        shadowOf(media).clickMenuItem(R.id.show_locations);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, shadowOf(media).getNextStartedActivity()).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync hands over the map through the main looper, so map[0] is only set after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        // The markers are read through a getMarkers method called on the map object by reflection.
        List<MarkerOptions> markers = ReflectionHelpers.callInstanceMethod(map[0], "getMarkers");
        assertEquals(Arrays.asList("37.78,-122.41", "-33.86,151.21"),
                markers.stream().map(m -> m.getPosition().toString()).collect(Collectors.toList()));

        // Index 0 is the first photo taken and index 1 the second, the same order as the markers
        // above.
        List<Image> photos = app.getCurrentInspection().inspectionAttachments.images;
        String deleted = photos.get(0).localPath;
        String kept = photos.get(1).localPath;
        GridView grid = page.findViewById(R.id.inspection_media_grid);
        // Clicking the first grid cell opens that photo's preview.
        shadowOf(grid).performItemClick(0);
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                shadowOf(media).getNextStartedActivity()).setup().get();
        // Delete in the preview must close it and remove the photo from disk, from the grid and
        // from the saved inspection, while the other photo and the question's photo stay.
        shadowOf(preview).clickMenuItem(R.id.delete_preview_image);
        assertTrue(preview.isFinishing());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(kept, ((Media) grid.getAdapter().getItem(0)).localPath);
        assertFalse(new File(deleted).exists());
        assertTrue(new File(kept).exists());
        // The saved copy is read back through the controller by id, so the check covers what is
        // stored and not only the inspection in memory.
        Inspection stored = new InspectionController(app).getInspection(app.getCurrentInspection().inspectionId);
        assertEquals(Collections.singletonList(kept),
                stored.inspectionAttachments.images.stream().map(m -> m.localPath).collect(Collectors.toList()));
        // Question 3111, the one given a photo first, must still hold that photo: deleting from
        // the report's media touches only report-level images.
        assertEquals(Collections.singletonList(questionPhoto), stored.accountQuestionCategories.get(0).accountQuestions.stream()
                .filter(q -> q.accountQuestionId == 3111).findFirst().get().attachments.images.stream()
                .map(m -> m.localPath).collect(Collectors.toList()));
        assertTrue(new File(questionPhoto).exists());
    }

    /** From the entry screen, with the access code, to a new anonymous report's form; a camera is there to take photos. */
    private static AnonymousIncidentActivity openForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location and storage access are granted before any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A resolvable activity for ACTION_IMAGE_CAPTURE, so a capture intent has a camera to go
        // to; photo then plays the camera's part by writing the file and returning a result.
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
        // peek waits without consuming the form's intent, so getNextStartedActivity still returns
        // it.
        Backend.waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
        AnonymousIncidentActivity form = Robolectric.buildActivity(AnonymousIncidentActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        Backend.waitFor(() -> form.findViewById(R.id.inspection).getVisibility() == View.VISIBLE);
        return form;
    }

    /** The view of the report's own media page of the kind (0 photos, 2 voice notes). */
    private static View page(InspectionMediaActivity media, int mode) {
        // Pages are told apart by their INSPECTION_MEDIA_MODE argument; get throws if the pager
        // has not created that page yet.
        return media.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof AnonymousMediaFragment
                && f.requireArguments().getInt("INSPECTION_MEDIA_MODE") == mode).findFirst().get().requireView();
    }

    /** Taps the add button and takes a photo with the camera, up to the naming dialog. */
    private static void photo(Activity media, View add) throws Exception {
        add.performClick();
        // The add button starts the capture for a result; its intent carries the output uri.
        Intent capture = shadowOf(media).getNextStartedActivityForResult().intent;
        // The camera writes the file its EXTRA_OUTPUT uri names (external_files is the app's external files dir).
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The uri path starts with "/external_files/", 16 characters; the rest is the file's path
        // under the external files dir, so "/external_files/Pictures/a.jpg" becomes
        // "Pictures/a.jpg".
        try (OutputStream out = new FileOutputStream(new File(media.getExternalFilesDir(null),
                output.getPath().substring("/external_files/".length())))) {
            // A 32 by 24 JPEG gives the file real image content.
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An OK result with an empty intent, as a camera that wrote to EXTRA_OUTPUT returns;
        // idling then lets the app handle it.
        shadowOf(media).receiveResult(capture, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's location from now on. */
    private static void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation passes the fix to the location manager for location requests made from
        // then on.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Opens the first report of the anonymous pending list, as its menu shows once loaded. */
    private AnonymousIncidentActivity open(int action) throws Exception {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Picks the anonymous pending list as the drawer would, by calling the home screen's
        // listener directly.
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_anonymous_pending));
        RecyclerView list = home.findViewById(R.id.inspections_list);
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Without a measure and a layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.details_layout).performClick();
        AnonymousIncidentActivity report = Robolectric.buildActivity(AnonymousIncidentActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The report must be loaded before its menu can show the actions for it.
        Backend.waitFor(() -> report.findViewById(R.id.inspection).getVisibility() == View.VISIBLE);
        // Opening the overflow menu prepares it again, now that the report has loaded.
        report.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // Fails the test here if the expected step is not offered.
        assertTrue(visible(report, action));
        return report;
    }

    /** Picks an action that asks for notes, enters them and confirms. */
    private static void act(AnonymousIncidentActivity report, int action, String notes) throws Exception {
        shadowOf(report).clickMenuItem(action);
        // Waits for a framework AlertDialog, not the androidx one, that is showing; the notes
        // field is in it.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inspection_notes)).setText(notes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report finishes once the action has been sent.
        Backend.waitFor(report::isFinishing);
    }

    private static boolean visible(AnonymousIncidentActivity report, int action) {
        return shadowOf(report).getOptionsMenu().findItem(action).isVisible();
    }

    private static Inspection stored(AnonymousIncidentActivity report) {
        // The inspection the shown report loaded, as the application keeps it.
        return ((YottaApplication) report.getApplication()).getCurrentInspection();
    }

    private static Inspection server(int id) throws Exception {
        // Reads the incident by id with the stored login token, so it needs the approver's login.
        return APIUtils.getAPIService().getIncidentUsingId(Utils.getTokenString(RuntimeEnvironment.getApplication()), id).execute().body();
    }
}
