/*
 * Robolectric tests that drive a question's media screen through whole flows: taking, naming,
 * editing, previewing and deleting a photo, recording and playing a voice note, capturing a video,
 * and pressing back on the naming dialog. Each test logs in through the Backend rule, opens a new
 * inspection, clicks a question's media button and builds InspectionMediaActivity from the intent
 * that click started. It then answers the external app's request with receiveResult and idles the
 * main looper so the naming dialog shows. The stored attachment is read back from the question
 * that Session reports as current. The tests share the application context, the Session's current
 * question and the files written to the app's external files directory.
 */
package net.brilazo.yottaincident.inspection.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import java.util.Collections;
import java.nio.file.Files;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import net.brilazo.yottaincident.Session;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.ImageEditActivity;
import net.brilazo.yottaincident.activities.ImagePreviewActivity;
import net.brilazo.yottaincident.activities.VoiceRecorderActivity;
import net.brilazo.yottaincident.fragments.VoicePlayerFragment;
import net.brilazo.yottaincident.model.Video;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import android.content.Intent;

import com.google.gson.Gson;
import com.squareup.picasso.PicassoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;

@RunWith(RobolectricTestRunner.class)
public class InspectionMediaFragmentTest {

    /**
     * Backend is used both as a JUnit rule on each test and through its static helpers: logIn,
     * newInspection and waitFor.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * This is the Robolectric application; it is cast to YottaApplication further down, so the app
     * under test must use that class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a fake ResolveInfo so the shadow package manager can report an activity for an
     * intent; the package is "com.example." plus the given name.
     */
    private static ResolveInfo resolve(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = name;
        return info;
    }

    /** Clicks the first view of the id on the screen and returns the screen it starts. */
    private static Intent clickFirst(Activity screen, int id) {
        // findViewById returns the first match in the hierarchy, so on a screen with many
        // questions this clicks the first question's button.
        screen.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue and returns null if
        // nothing was started, so each started screen can be taken only once.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void photoOnAQuestion() throws Exception {
        // Robolectric installs no manifest providers; Picasso's gives it its context at the app's start.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity screen = Backend.newInspection("Site Safety Inspection");
        Intent media = clickFirst(screen, R.id.inspection_picture_action);
        // The picture button must open the media screen and not some other activity.
        assertEquals(InspectionMediaActivity.class.getName(), media.getComponent().getClassName());

        // Storage permissions are granted before the media screen is built, so its permission
        // checks see them as already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Registering a handler for ACTION_IMAGE_CAPTURE means the capture intent has an app to
        // resolve to when add is clicked.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(camera, resolve("camera"));
        // The media screen is built with the question's own intent so it receives the same extras;
        // setup runs create, start and resume.
        InspectionMediaActivity mediaScreen = Robolectric.buildActivity(InspectionMediaActivity.class, media).setup().get();
        mediaScreen.findViewById(R.id.add_inspection_media).performClick();
        // The IntentForResult keeps the intent and its request code, which receiveResult needs to
        // route the result back to the right handler.
        ShadowActivity.IntentForResult capture = shadowOf(mediaScreen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The camera writes the file the FileProvider URI names (external_files is the app's external files dir).
        try (OutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null),
                output.getPath().substring("/external_files/".length())))) {
            // A 64×48 blue JPEG at quality 90 gives a non-empty, decodable file at the path the
            // screen expects the camera to fill.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent: with EXTRA_OUTPUT the photo is already in the named
        // file, just as a real camera leaves it.
        shadowOf(mediaScreen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The naming dialog is posted to the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.media_name)).setText("Broken rail");
        // The neutral button is pressed here, not the positive one, so the photo is saved and the
        // next started activity is the editor checked below.
        nameDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Question question = Session.getCurrentQuestion().getQuestion();
        // waitFor polls until the image shows up, so the test does not assume the attachment is
        // stored by the time the click returns.
        Backend.waitFor(() -> !question.attachments.images.isEmpty());
        Image image = question.attachments.images.get(0);
        assertEquals("Broken rail", image.attachmentName);

        // "Edit image" opens the editor on the photo; saving writes the marked photo back.
        Intent edit = shadowOf(mediaScreen).getNextStartedActivity();
        // The editor is given the same local path the attachment holds, so saving in it overwrites
        // the stored photo.
        assertEquals(image.localPath, edit.getStringExtra("IMAGE_PATH"));
        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class, edit).setup().get();
        editor.findViewById(R.id.drawing_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // After the editor saves, the file still exists and is non-empty.
        assertTrue(new File(image.localPath).length() > 0);

        GridView grid = mediaScreen.findViewById(R.id.inspection_media_grid);
        // The grid's adapter is filled through the main looper; idling first ensures position 0
        // exists before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(grid).performItemClick(0);
        Intent preview = shadowOf(mediaScreen).getNextStartedActivity();
        // The preview receives a list holding just this one path, which is why its title reads "1
        // of 1", position 1 of a list of size 1.
        assertEquals(Collections.singletonList(image.localPath), preview.getStringArrayListExtra("IMAGE_PREVIEW_LIST"));
        ImagePreviewActivity previewScreen = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        assertEquals("1 of 1", previewScreen.getTitle().toString());

        // Delete on the preview: the photo leaves the grid, the stored report and the disk.
        shadowOf(previewScreen).clickMenuItem(R.id.delete_preview_image);
        assertTrue(previewScreen.isFinishing());
        assertEquals(0, grid.getAdapter().getCount());
        assertFalse(new File(image.localPath).exists());
        // The inspection is reloaded through the controller by the current inspection's id, so the
        // check below sees what was persisted, not the in-memory copy.
        Inspection stored = new InspectionController(context).getInspection(((YottaApplication) context).getCurrentInspection().inspectionId);
        // Serialising the whole inspection to JSON and searching for the path proves that no field
        // anywhere still refers to the deleted photo.
        assertFalse(new Gson().toJson(stored).contains(image.localPath));
    }

    /** The media screen a question's button opens, on the page of that kind (its grid fragment). */
    private static InspectionMediaFragment mediaPage(Activity screen, int button, int mode) {
        // Each call builds a fresh InspectionMediaActivity; the media activity from an earlier
        // call is left as it was.
        Intent media = clickFirst(screen, button);
        InspectionMediaActivity mediaScreen = Robolectric.buildActivity(InspectionMediaActivity.class, media).setup().get();
        for (Fragment page : mediaScreen.getSupportFragmentManager().getFragments()) {
            // The activity holds several InspectionMediaFragment pages; the INSPECTION_MEDIA_MODE
            // argument picks one, here 2 for voice and 1 for video.
            if (page instanceof InspectionMediaFragment && page.getArguments().getInt("INSPECTION_MEDIA_MODE") == mode) {
                return (InspectionMediaFragment) page;
            }
        }
        // Failing with an AssertionError names the missing mode instead of returning null to the
        // caller.
        throw new AssertionError("no page " + mode);
    }

    /** Adds a voice note from the recorder, which hands back a file it wrote. */
    private File record(InspectionMediaFragment voices) throws Exception {
        voices.getView().findViewById(R.id.add_inspection_media).performClick();
        // The add button must start VoiceRecorderActivity for a result; the activity receiving the
        // result is the fragment's host.
        ShadowActivity.IntentForResult record = shadowOf(voices.requireActivity()).getNextStartedActivityForResult();
        assertEquals(VoiceRecorderActivity.class.getName(), record.intent.getComponent().getClassName());
        // The recording always has the same name, so each call overwrites the previous file.
        File recording = new File(context.getExternalFilesDir(null), "recording.m4a");
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        // The recorder's reply is faked with a VOICE_PATH extra naming the 3-byte file; the naming
        // dialog it triggers is left for the caller to answer.
        shadowOf(voices.requireActivity()).receiveResult(record.intent, Activity.RESULT_OK,
                new Intent().putExtra("VOICE_PATH", recording.getAbsolutePath()));
        return recording;
    }

    private static void name(String name) {
        // Idling first lets the posted naming dialog appear, so getLatestDialog returns it and not
        // an older dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.media_name)).setText(name);
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the dialog's posted work run, so the attachment is stored
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voiceAndVideoOnAQuestion() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity screen = Backend.newInspection("Site Safety Inspection");

        InspectionMediaFragment voices = mediaPage(screen, R.id.inspection_voice_action, 2);
        record(voices);
        name("Witness");
        // The question is read after naming, so the voice note named "Witness" is already in its
        // audio list; no waitFor is needed here because name idles.
        Question question = Session.getCurrentQuestion().getQuestion();
        assertEquals("Witness", question.attachments.audios.get(0).attachmentName);
        GridView grid = voices.getView().findViewById(R.id.inspection_media_grid);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the only voice note opens the player fragment under the tag "voicePlay", which
        // the next assertion looks up.
        shadowOf(grid).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(voices.requireActivity().getSupportFragmentManager().findFragmentByTag("voicePlay") instanceof VoicePlayerFragment);

        // Video capture needs its own registered handler; the one for image capture doesn't match
        // ACTION_VIDEO_CAPTURE.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), resolve("camera"));
        // The same new-inspection screen opens a second media activity on the video page.
        InspectionMediaFragment videos = mediaPage(screen, R.id.inspection_video_action, 1);
        videos.getView().findViewById(R.id.add_inspection_media).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(videos.requireActivity()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        File clip = new File(context.getExternalFilesDir(null), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{4, 5, 6, 7});
        // Unlike photo capture, the video comes back as the result's data URI pointing at the
        // 4-byte clip.
        shadowOf(videos.requireActivity()).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // getLatestDialog still returns the earlier voice dialog until the new one appears, so the
        // wait holds out for a dialog whose name field shows the proposed "video_1".
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.media_name) != null
                && ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.media_name)).getText().toString().equals("video_1"));
        name("Rail");
        Video video = question.attachments.videos.get(0);
        assertEquals("Rail", video.attachmentName);
        // A length of 4 matches the bytes written, so the stored file holds the clip's content.
        assertEquals(4, new File(video.localPath).length());
    }

    @Test
    public void backOnTheNameDialogKeepsTheRecording() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity screen = Backend.newInspection("Site Safety Inspection");
        InspectionMediaFragment voices = mediaPage(screen, R.id.inspection_voice_action, 2);
        File recording = record(voices);
        // Idling shows the naming dialog that the recorder's result triggers.
        shadowOf(Looper.getMainLooper()).idle();

        // Back on the naming dialog neither closes it nor deletes the recording.
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // onBackPressed is called directly on the dialog, as the back key would.
        nameDialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nameDialog.isShowing());
        assertTrue(recording.exists());
    }
}
