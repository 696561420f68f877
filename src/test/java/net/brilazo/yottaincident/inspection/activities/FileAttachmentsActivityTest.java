/*
 * Follows one document through a question's attachments screen. The picker intent is answered with
 * a file written to the cache directory, and the document must then appear in the live question,
 * as a copy on disk and in the stored inspection. Its grid item opens it with a view intent, and
 * deleting it clears all three. stored() reads the local store's SQLite file directly and parses
 * the inspection's JSON with Gson, so those checks see what was persisted rather than the
 * in-memory question.
 */
package net.brilazo.yottaincident.inspection.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.views.BaseQuestionView;
import net.brilazo.yottaincident.model.Document;
import net.brilazo.yottaincident.model.QuestionCategory;

/** Documents on a question: picked with the system file chooser, listed, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class FileAttachmentsActivityTest {

    @Rule
    public Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();


    /** The documents of question 1215 in the inspection the local store holds. */
    private List<Document> stored() {
        // Opens the store file by path with flags 0, which is read-write mode, on a connection
        // separate from the app's own.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("yotta_store.db").getPath(), null, 0);
        // Objects sit in one table: the column class holds the class name and the column json
        // holds the serialized object. Only the first matching row is read.
        try (Cursor row = db.rawQuery("SELECT json FROM objects WHERE class = ?", new String[]{Inspection.class.getName()})) {
            row.moveToFirst();
            for (QuestionCategory category : new Gson().fromJson(row.getString(0), Inspection.class).accountQuestionCategories) {
                for (net.brilazo.yottaincident.model.Question question : category.accountQuestions) {
                    if (question.accountQuestionId == 1215) {
                        return question.attachments.documents;
                    }
                }
            }
        }
        // Reaching this line means the stored inspection has no question 1215, which fails the
        // test.
        throw new AssertionError("no question 1215");
    }

    @Test
    public void addOpenAndDeleteADocument() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity screen = Backend.newInspection("Site Safety Inspection");
        BaseQuestionView question = Backend.question(screen, 1215);
        question.findViewById(R.id.inspection_documents).performClick();
        Intent documents = shadowOf(screen).getNextStartedActivity();
        FileAttachmentsActivity files = Robolectric.buildActivity(FileAttachmentsActivity.class, documents).setup().get();
        // With no documents yet, the empty-state view is shown.
        assertTrue(files.findViewById(R.id.no_file_attachments).isShown());

        files.findViewById(R.id.add_file_attachment).performClick();
        // The add button must start an activity for a result, and its action must be
        // ACTION_GET_CONTENT.
        ShadowActivity.IntentForResult pick = shadowOf(files).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picked file is written first, so the app has bytes to copy and the test has bytes to
        // compare.
        File picked = new File(context.getCacheDir(), "permit.pdf");
        Files.write(picked.toPath(), "%PDF-1.4 permit".getBytes());
        // Delivering RESULT_OK with a file Uri as the data replays the picker's reply to the
        // screen.
        shadowOf(files).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Document document = question.getQuestion().attachments.documents.get(0);
        // The saved attachment name keeps the .pdf extension of the picked file.
        assertTrue(document.attachmentName.endsWith(".pdf"));
        // The file at localPath must hold exactly the bytes of the picked file.
        assertEquals("%PDF-1.4 permit", new String(Files.readAllBytes(new File(document.localPath).toPath())));
        // The stored path equals the in-memory one, so adding the document also saved the
        // inspection.
        assertEquals(document.localPath, stored().get(0).localPath);
        assertFalse(files.findViewById(R.id.no_file_attachments).isShown());

        GridView grid = files.findViewById(R.id.file_attachments_grid);
        // Manual measure and layout give the grid the child views that getChildAt reads.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        grid.getChildAt(0).findViewById(R.id.media_image).performClick();
        Intent open = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Tapping the image starts ACTION_VIEW with the PDF MIME type.
        assertEquals("application/pdf", open.getType());

        grid.getChildAt(0).findViewById(R.id.delete_file).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work posted after the confirmation before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(question.getQuestion().attachments.documents.isEmpty());
        assertTrue(stored().isEmpty());
        // The copied file is removed from disk as well as from both lists.
        assertFalse(new File(document.localPath).exists());
    }
}
