/*
 * Robolectric tests that answer one draft inspection's questions through their own widgets and
 * check what gets persisted. openADraft logs in, waits for the loading screen to finish, builds a
 * draft from inspection model "11", lets the test change it, saves it, makes it the application's
 * current inspection and opens NewInspectionActivity. Tests then find question views with
 * Backend.question by id and read answers back with saved, which reloads the inspection through
 * InspectionController on every call, so each assertion checks stored data. The dialog helpers
 * press buttons and then idle the main looper, because dialogs hand their clicks on through it.
 * The screen field is set only by openADraft, so each test calls it first.
 */
package net.brilazo.yottaincident.inspection.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;


import com.shawnlin.numberpicker.NumberPicker;
import com.squareup.picasso.PicassoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.LoadingActivity;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.inspection.activities.AddTableRowActivity;
import net.brilazo.yottaincident.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;
import net.brilazo.yottaincident.inspection.model.TableViewColoumns;
import net.brilazo.yottaincident.inspection.model.TableViewRows;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.QuestionCategory;

/** The date, time, resource, image, attachments, label, static and table questions, each through its own widgets. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTypesTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * The Robolectric application, later cast to YottaApplication to set and read the current
     * inspection.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until openADraft runs; every helper that touches questions relies on it.
     */
    private NewInspectionActivity screen;

    /** A draft of model 11, changed first by the given step, opened as the metadata screen opens it. */
    private void openADraft(Consumer<Inspection> change) throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        // Loading type 1006 is passed through the extra as given; the model is read from the
        // controller only after this screen has finished.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                new Intent(context, LoadingActivity.class).putExtra("loading_type", 1006)).setup().get();
        Backend.waitFor(loading::isFinishing);
        Inspection draft = new Inspection();
        // The draft takes model "11" and the logged-in profile's userId.
        draft.setInspectionModel(new InspectionController(context).getInspectionMode("11"), new ProfileController(context).getProfile().userId);
        draft.inspectionName = "Gym check";
        draft.siteId = "1";
        draft.site = "Lincoln Elementary";
        // The test's change runs before the save, so both the stored draft and the screen built
        // from it see the change.
        change.accept(draft);
        new InspectionController(context).saveInspection(draft);
        ((YottaApplication) context).setCurrentInspection(draft);
        screen = Robolectric.buildActivity(NewInspectionActivity.class).setup().get();
        // Waiting for question 1221's view makes sure the questions are on screen before any test
        // looks them up.
        Backend.waitFor(() -> Backend.question(screen, 1221) != null);
    }

    /** The question as the saved inspection holds it, read back through the controller. */
    private Question saved(int id) {
        // Reloading on every call means each check reflects what was persisted at that moment; the
        // loop returns the first question in category order whose id matches.
        Inspection inspection = new InspectionController(context).getInspection(((YottaApplication) context).getCurrentInspection().inspectionId);
        for (QuestionCategory category : inspection.accountQuestionCategories) {
            for (Question question : category.accountQuestions) {
                if (question.accountQuestionId == id) {
                    return question;
                }
            }
        }
        throw new AssertionError("no question " + id);
    }

    /** Presses the dialog's OK as a person would; the dialog hands the press on through the main looper. */
    private static void ok(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the posted listener run, so the answer is stored before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime(int hour, int minute) {
        // The latest dialog must be a TimePickerDialog; hour and minute are in 24-hour form, so 9,
        // 30 is 9:30 AM.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        ok(picker);
    }

    /** The media screen the question's photo button opens. */
    private InspectionMediaActivity photos(int question) {
        // Picasso's provider and the storage permissions are set up before the media screen opens,
        // as the photo flow needs them.
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Backend.question(screen, question).findViewById(R.id.inspection_picture_action).performClick();
        // The media activity is built from the intent the photo button started, so it knows which
        // question it serves.
        return Robolectric.buildActivity(InspectionMediaActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    private static void name(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        // The naming dialog is the androidx AlertDialog, unlike the platform AlertDialog that ok
        // casts to.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.media_name)).setText(name);
        // No idle follows the click, so callers wait with Backend.waitFor for the attachment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks a day on the date question through its picker. */
    private void pickDate(int year, int month, int day) {
        Backend.question(screen, 1209).findViewById(R.id.update_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in DatePicker: (2026, 2, 15) is 15 March 2026.
        date.updateDate(year, month, day);
        ok(date);
    }

    @Test
    public void dateAndDurationAreSetThroughTheirPickers() throws Exception {
        openADraft(draft -> { });
        pickDate(2026, 2, 15);
        // The stored answer adds a 00:00 time to the picked day, while the screen shows only
        // "03/15/2026".
        assertEquals("03/15/2026 00:00", saved(1209).accountPossibleAnswers.get(0).answer);
        assertEquals("03/15/2026", ((TextView) Backend.question(screen, 1209).findViewById(R.id.date_text)).getText().toString());

        Backend.question(screen, 1210).findViewById(R.id.update_from_time).performClick();
        // For question 1210 in the unchanged model, the from-time button opens a duration dialog
        // with hour and minute pickers.
        AlertDialog duration = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) duration.findViewById(R.id.duration_hours)).setValue(2);
        ((NumberPicker) duration.findViewById(R.id.duration_minutes)).setValue(45);
        ok(duration);
        // Two hours and 45 minutes are stored as "02:45", zero-padded.
        assertEquals("02:45", saved(1210).accountPossibleAnswers.get(0).answer);
    }

    @Test
    public void aDatePickedAgainKeepsItsAnswer() throws Exception {
        openADraft(draft -> {
            PossibleAnswer stored = new PossibleAnswer();
            stored.accountPossibleAnswerId = 12091;
            // Preloads question 1209 with an answer whose id is 12091, so the test can show that
            // picking a date updates this answer and does not add a new one.
            draft.accountQuestionCategories.get(1).accountQuestions.get(0).accountPossibleAnswers.add(stored); // question 1209
        });
        pickDate(2026, 2, 15);
        pickDate(2026, 3, 20);
        assertEquals(12091, saved(1209).accountPossibleAnswers.get(0).accountPossibleAnswerId);
        // The second pick wins: month 3, day 20 is stored as "04/20/2026 00:00" in the same answer
        // at index 0.
        assertEquals("04/20/2026 00:00", saved(1209).accountPossibleAnswers.get(0).answer);
    }

    @Test
    public void aTimeRangeKeepsFromBeforeTo() throws Exception {
        openADraft(draft -> {
            for (Question question : draft.accountQuestionCategories.get(1).accountQuestions) {
                if (question.accountQuestionId == 1210) {
                    // Turning duration off and time range on makes the from and to buttons open
                    // time pickers.
                    question.isIncludeDuration = false;
                    question.enableTimeRange = true;
                }
            }
        });
        Backend.question(screen, 1210).findViewById(R.id.update_from_time).performClick();
        pickTime(9, 30);
        Backend.question(screen, 1210).findViewById(R.id.update_time_to).performClick();
        pickTime(8, 0); // before "from": refused
        Backend.question(screen, 1210).findViewById(R.id.update_time_to).performClick();
        pickTime(11, 15);
        // The to-time shows in 12-hour form, "11:15 AM", while it is stored as "11:15".
        assertEquals("11:15 AM", ((TextView) Backend.question(screen, 1210).findViewById(R.id.time_text_to)).getText().toString());
        // The from-time is stored in answer and the to-time in temperatureAnswer; the refused 8:00
        // left no trace in either.
        assertEquals("09:30", saved(1210).accountPossibleAnswers.get(0).answer);
        assertEquals("11:15", saved(1210).accountPossibleAnswers.get(0).temperatureAnswer);
    }

    @Test
    public void aResourceIsFoundOnTheServerAndPicked() throws Exception {
        openADraft(draft -> { });
        EditText first = Backend.question(screen, 1213).findViewById(R.id.resource_first);
        first.setText("maya");
        // setText does not move focus, so the focus-loss listener is called directly to trigger
        // the save.
        first.getOnFocusChangeListener().onFocusChange(first, false);
        assertEquals("maya", saved(1213).resourceDetails.firstName); // a typed name is kept on leaving its field
        // The resource button opens a ResourceFragment tagged "Resource" on the platform fragment
        // manager.
        Backend.question(screen, 1213).findViewById(R.id.id_resource).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = ((ResourceFragment) screen.getFragmentManager().findFragmentByTag("Resource")).getView().findViewById(R.id.resource_list);
        // The list's adapter is set only once the search answers, so the test waits for it before
        // counting.
        Backend.waitFor(() -> found.getAdapter() != null);
        assertEquals(1, found.getAdapter().getCount());
        shadowOf(found).performItemClick(0);
        // Picking the single match shows its id, "S1001", on the button and stores its last name
        // and resourceInformationId, while the typed first name stays as it was.
        assertEquals("S1001", ((TextView) Backend.question(screen, 1213).findViewById(R.id.id_resource)).getText().toString());
        assertEquals("Chen", saved(1213).resourceDetails.lastName);
        assertEquals("1", saved(1213).resourceDetails.resourceInformationId);
    }

    @Test
    public void theImageQuestionIsAnsweredByItsPhoto() throws Exception {
        openADraft(draft -> { });
        InspectionMediaActivity media = photos(1215);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // The camera handler is registered after the media screen opens but before add is clicked,
        // so a handler for the capture intent is known by then.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        media.findViewById(R.id.add_inspection_media).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(media).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's path starts with "/external_files/"; stripping that prefix leaves the
        // file name inside the app's external files directory.
        try (OutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null),
                output.getPath().substring("/external_files/".length())))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result has no data intent: the photo is already in the EXTRA_OUTPUT file.
        shadowOf(media).receiveResult(capture.intent, Activity.RESULT_OK, null);
        name("Main entrance");
        // waitFor retries saved, which reloads from storage, until the image is persisted.
        Backend.waitFor(() -> !saved(1215).attachments.images.isEmpty());
        assertEquals("Main entrance", saved(1215).attachments.images.get(0).attachmentName);
        // Attaching a photo alone marks the image question as answered.
        assertTrue(saved(1215).isAnswered);
    }

    @Test
    public void anAttachmentsQuestionTakesAPictureFromTheGallery() throws Exception {
        openADraft(draft -> { });
        // The documents area of the attachments question starts hidden.
        assertEquals(View.GONE, Backend.question(screen, 1217).findViewById(R.id.inspection_documents).getVisibility());
        InspectionMediaActivity media = photos(1217);
        media.findViewById(R.id.add_inspection_media).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(media).getNextStartedActivityForResult();
        // For this question no capture handler is registered, and the add button starts a chooser.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The picked picture lives in the cache directory and comes back as a file URI in the
        // result's data.
        File picture = new File(context.getCacheDir(), "receipt.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(media).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        name("Receipt");
        Backend.waitFor(() -> !saved(1217).attachments.images.isEmpty());
        assertEquals("Receipt", saved(1217).attachments.images.get(0).attachmentName);
        assertTrue(new File(saved(1217).attachments.images.get(0).localPath).length() > 0); // the picked picture, copied
        assertTrue(saved(1217).isAnswered);
    }

    @Test
    public void aLabelAndAStaticTableAskForNoAnswer() throws Exception {
        openADraft(draft -> { });
        assertEquals("Note: record every finding, even when it was fixed on the spot.",
                ((TextView) Backend.question(screen, 1214).findViewById(R.id.question_label)).getText().toString());
        // The static table shows no add-row button, since its rows are fixed.
        assertEquals(View.GONE, Backend.question(screen, 1221).findViewById(R.id.add_table_row).getVisibility());
    }

    @Test
    public void deletingTheRowWithAPastDateLetsTheReportBeSubmitted() throws Exception {
        openADraft(draft -> {
            // The draft's third category starts with the table question; only its date columns are
            // changed.
            for (TableViewColoumns column : draft.accountQuestionCategories.get(2).accountQuestions.get(0).tableViewColumns) {
                if (column.questionTypeId == QuestionTypes.DATE.getQuestionTypeId()) {
                    column.isDataValidationRequired = true; // no date before today
                    column.dateValidationId = 1;
                }
            }
        });
        // Three other questions are answered before the table row is added, so the submit at the
        // end judges a report where these are filled in.
        EditText observations = Backend.question(screen, 1201).findViewById(R.id.inspection_txt_answer);
        observations.setText("All clear");
        observations.getOnFocusChangeListener().onFocusChange(observations, false);
        ((RadioGroup) Backend.question(screen, 1203).findViewById(R.id.inspection_radio_question_options)).getChildAt(1).performClick();
        EditText contact = Backend.question(screen, 1216).findViewById(R.id.wo_text_answer);
        contact.setText("Mia");
        contact.getOnFocusChangeListener().onFocusChange(contact, false);
        Backend.question(screen, 1220).findViewById(R.id.add_table_row).performClick();
        AddTableRowActivity addRow = Robolectric.buildActivity(AddTableRowActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // The row screen's fields are in column order: child 0 holds the text column and child 4
        // the date column.
        ViewGroup fields = addRow.findViewById(R.id.table_row_fields);
        ((EditText) fields.getChildAt(0).findViewById(R.id.wo_text_answer)).setText("Ladder");
        fields.getChildAt(4).findViewById(R.id.update_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so 15 January 2020 is the past date the column's validation
        // concerns.
        date.updateDate(2020, 0, 15);
        ok(date);
        addRow.findViewById(R.id.save_table_row).performClick();

        ViewGroup table = Backend.question(screen, 1220).findViewById(R.id.inspection_table_question_layout);
        // Only the table's row views carry a TableViewRows tag; header and other children are
        // skipped.
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i).getTag() instanceof TableViewRows) {
                table.getChildAt(i).performLongClick();
            }
        }
        // The long-click's options show in a popup whose content is a ListView of menu items,
        // found by the delete item's id.
        ListView rowMenu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rowMenu.getAdapter().getCount(); i++) {
            if (((MenuItem) rowMenu.getAdapter().getItem(i)).getItemId() == R.id.action_delete_table_row) {
                rowMenu.performItemClick(null, i, i);
            }
        }
        // The delete asks for confirmation through an AlertDialog, confirmed here.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Clearing earlier toasts ensures that the check below sees only what the submit produces.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.action_submit_inspection);
        shadowOf(Looper.getMainLooper()).idle();
        // No toast after submit means no validation message was raised once the row with the past
        // date was gone.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
