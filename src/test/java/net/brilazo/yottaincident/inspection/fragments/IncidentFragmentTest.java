/*
 * Drives a draft inspection through its question views in Robolectric and checks what the local
 * SQLite store keeps. openADraft logs in, runs the loading screen, builds a draft from model 11,
 * saves it and makes it the application's current inspection before starting
 * NewInspectionActivity. views() then walks the window's view tree and maps each question view by
 * its question id. The tests answer through widgets, dialogs and action menus, read the single
 * Inspection row back with Gson, and reopen the screen from that copy. The signature test goes
 * through SignatureActivity twice and checks which files remain.
 */
package net.brilazo.yottaincident.inspection.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.activities.LoadingActivity;
import net.brilazo.yottaincident.activities.SignatureActivity;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionModel;
import net.brilazo.yottaincident.inspection.views.BaseQuestionView;
import net.brilazo.yottaincident.model.Question;

/** An inspection opened and answered through its question views, saved locally. */
@RunWith(RobolectricTestRunner.class)
public class IncidentFragmentTest {

    @Rule
    public Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openADraft and replaced when a test reopens the screen; views() and sign() read it,
     * so they work only after openADraft.
     */
    private NewInspectionActivity screen;

    private Map<Integer, BaseQuestionView> views() {
        // Idling the main looper first runs queued UI work, so question views added by posted
        // tasks are in the tree before it is walked.
        shadowOf(Looper.getMainLooper()).idle();
        Map<Integer, BaseQuestionView> views = new HashMap<>();
        collect(screen.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, Map<Integer, BaseQuestionView> views) {
        if (view instanceof BaseQuestionView) {
            // Keyed by accountQuestionId; a second view with the same id replaces the first, so
            // each id maps to the last view found in depth-first order.
            views.put(((BaseQuestionView) view).getQuestion().accountQuestionId, (BaseQuestionView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** The inspection as the local store holds it (its row, read back). */
    private Inspection stored() {
        // Flags 0 is SQLiteDatabase.OPEN_READWRITE; the path is the app's own database file,
        // opened directly rather than through the app's controllers.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("yotta_store.db").getPath(), null, 0);
        try (Cursor row = db.rawQuery("SELECT json FROM objects WHERE class = ?", new String[]{Inspection.class.getName()})) {
            // Exactly one Inspection row is expected; a second saved inspection fails here instead
            // of one of them being returned silently.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            return new Gson().fromJson(row.getString(0), Inspection.class);
        }
    }

    /**
     * Searches every category in order and returns the first question with the id.
     */
    private static Question question(Inspection inspection, int id) {
        for (net.brilazo.yottaincident.model.QuestionCategory category : inspection.accountQuestionCategories) {
            for (Question question : category.accountQuestions) {
                if (question.accountQuestionId == id) {
                    return question;
                }
            }
        }
        // A missing id fails with the id in the message, rather than with a NullPointerException
        // in a later assertion.
        throw new AssertionError("no question " + id);
    }

    private static void type(View view, String text) {
        EditText edit = view.findViewById(R.id.inspection_txt_answer);
        edit.setText(text);
        // Robolectric moves no focus on setText, so the field's focus listener is called by hand
        // with false, as if focus had left the field.
        edit.getOnFocusChangeListener().onFocusChange(edit, false);
    }

    private static void pickAction(View question, int item) {
        question.findViewById(R.id.inspection_add_content).performClick();
        // The add-content button opens a popup whose content view is a ListView of MenuItems; the
        // application shadow hands back the newest popup window.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == item) {
                // The item is found by its menu id rather than its row, so the order of the menu's
                // rows does not matter.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no action " + item);
    }

    /**
     * Each row index is clicked in the given order before the positive button confirms; tag(view,
     * 0, 1) picks the first two rows.
     */
    private static void tag(View question, int... rows) {
        question.findViewById(R.id.question_tags).performClick();
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        ListView tagList = shadowOf(tags).getView().findViewById(R.id.codes_listView);
        for (int row : rows) {
            tagList.getAdapter().getView(row, null, tagList).performClick();
        }
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A draft of the model with one question of each type, opened as the metadata screen opens it. */
    private Map<Integer, BaseQuestionView> openADraft() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                new Intent(context, LoadingActivity.class).putExtra("loading_type", 1006)).setup().get();
        Backend.waitFor(loading::isFinishing);
        InspectionModel model = new InspectionController(context).getInspectionMode("11");
        Inspection draft = new Inspection();
        draft.setInspectionModel(model, new ProfileController(context).getProfile().userId);
        draft.inspectionName = "Gym check";
        draft.siteId = "1";
        draft.site = "Lincoln Elementary";
        // Saved before it is made current, so the store holds the one row that stored() expects.
        new InspectionController(context).saveInspection(draft);
        ((YottaApplication) context).setCurrentInspection(draft);
        screen = Robolectric.buildActivity(NewInspectionActivity.class).setup().get();
        // The question views appear only after the screen loads; more than 10 mapped views is
        // taken as the form being built.
        Backend.waitFor(() -> views().size() > 10);
        return views();
    }

    @Test
    public void theSimpleTypesAreAnsweredThroughTheirViews() throws Exception {
        Map<Integer, BaseQuestionView> views = openADraft();
        // The question shows its title; a tap on it shows its help text.
        TextView title = views.get(1201).findViewById(R.id.inspection_question);
        assertEquals("Inspector's observations", title.getText().toString());
        title.performClick();
        assertEquals("Summarise what you saw on site.", ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getView().findViewById(R.id.question_help_content)).getText().toString());
        type(views.get(1201), "Loose tiles by the gym door");
        type(views.get(1202), "Gym and corridors");
        ((CheckBox) ((ViewGroup) views.get(1205).findViewById(R.id.inspection_checkbox_question_options)).getChildAt(1)).performClick();
        ((Spinner) views.get(1206).findViewById(R.id.inspection_dropdown_options)).setSelection(2);
        ((SeekBar) views.get(1207).findViewById(R.id.inspection_scale_answer)).setProgress(7); // from 1
        RatingBar rating = views.get(1208).findViewById(R.id.rating_answer);
        // Called directly with fromUser true, as a touch would report it, instead of going through
        // setRating.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4, true);
        ((Spinner) views.get(1212).findViewById(R.id.inspection_dropdown_options)).setSelection(1);
        EditText firstName = views.get(1216).findViewById(R.id.wo_text_answer);
        firstName.setText("Mia");
        // The multi-text field is committed the same way as type() commits a field, by a simulated
        // loss of focus.
        firstName.getOnFocusChangeListener().onFocusChange(firstName, false);
        EditText key = views.get(1211).findViewById(R.id.temperature_key);
        key.setText("Fridge 1");
        EditText value = views.get(1211).findViewById(R.id.temperature_value);
        value.setText("4");
        // The temperature pair is committed by the Done action on the value field, not by a change
        // of focus.
        value.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        views.get(1218).findViewById(R.id.add_log).performClick();
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(log).getView().findViewById(R.id.activity_text)).setText("Called the caretaker");
        log.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Notes on the first question.
        views.get(1201).findViewById(R.id.inspection_comments_action).performClick();
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(notes).getView().findViewById(R.id.question_comment_content)).setText("Seen at 9am");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tagged "Maintenance" (the model tags its questions), the next question with both first tags.
        tag(views.get(1201), 1);
        tag(views.get(1202), 0, 1);
        // Failed, with a code, through the question's action menu.
        pickAction(views.get(1203), R.id.fail_question);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickAction(views.get(1203), R.id.show_question_quotes);
        AlertDialog codes = ShadowAlertDialog.getLatestAlertDialog();
        ListView codeList = shadowOf(codes).getView().findViewById(R.id.codes_listView);
        // Row 1's checkbox is ticked; the assertion on accountQuestionCodeReviews.get(1) reads the
        // same index back.
        codeList.getAdapter().getView(1, null, codeList).findViewById(R.id.code_selected).performClick();
        codes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "Yes" shows its follow-up question, and the whole form is built again.
        ((RadioButton) ((RadioGroup) views.get(1203).findViewById(R.id.inspection_radio_question_options)).getChildAt(0)).performClick();
        // The radio click rebuilds the whole form, so the old map holds detached views; it is read
        // again to find the follow-up 1204.
        views = views();
        assertTrue(views.containsKey(1204));
        type(views.get(1204), "Cracked tiles");

        // No explicit save happens in the test: every answer above is expected to be in the store
        // already.
        Inspection saved = stored();
        assertEquals("Loose tiles by the gym door", question(saved, 1201).answer);
        assertEquals("Seen at 9am", question(saved, 1201).notes);
        assertTrue(question(saved, 1203).isFailedQuestion);
        assertTrue(question(saved, 1203).accountQuestionCodeReviews.get(1).value);
        assertEquals("Maintenance", question(saved, 1201).questionTags.get(0).description);
        // A tag records its question's id as a String, so 1201 is compared as "1201".
        assertEquals("1201", question(saved, 1201).questionTags.get(0).inspectionQuestionId);
        assertEquals("1202", question(saved, 1202).questionTags.get(1).inspectionQuestionId);
        assertEquals("Gym and corridors", question(saved, 1202).answer);
        assertEquals("Yes", question(saved, 1203).answer);
        assertEquals("Cracked tiles", question(saved, 1204).answer);
        assertTrue(question(saved, 1205).accountPossibleAnswers.get(1).value);
        assertEquals("Poor", question(saved, 1206).answer);
        // The seek bar's progress 7 is stored with the scale starting at 1, so the saved answer is
        // "8".
        assertEquals("8", question(saved, 1207).accountPossibleAnswers.get(0).answer);
        assertEquals("4", question(saved, 1208).accountPossibleAnswers.get(0).answer);
        assertEquals("Fridge 1", question(saved, 1211).accountPossibleAnswers.get(0).temperatureAnswer);
        // After the dropdown choice, the stored question is expected to keep one possible answer.
        assertEquals(1, question(saved, 1212).accountPossibleAnswers.size());
        assertEquals("Mia", question(saved, 1216).multiTextBoxes.get(0).value);
        assertEquals("Called the caretaker", question(saved, 1218).accountPossibleAnswers.get(0).answer);

        // Opened again from the stored copy, the answers and the follow-up are shown.
        ((YottaApplication) context).setCurrentInspection(saved);
        screen = Robolectric.buildActivity(NewInspectionActivity.class).setup().get();
        Backend.waitFor(() -> views().containsKey(1204));
        views = views();
        assertEquals("Cracked tiles", ((EditText) views.get(1204).findViewById(R.id.inspection_txt_answer)).getText().toString());
        assertEquals("Poor", ((Spinner) views.get(1206).findViewById(R.id.inspection_dropdown_options)).getSelectedItem().toString());
        // Delta 0 means the stored rating must come back as exactly 4.
        assertEquals(4f, ((RatingBar) views.get(1208).findViewById(R.id.rating_answer)).getRating(), 0);
    }

    private String sign() throws Exception {
        // Tapping the signature area starts SignatureActivity; the pad is built from that recorded
        // intent.
        views().get(1222).findViewById(R.id.question_signature).performClick();
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        View drawing = pad.findViewById(R.id.drawing_view);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN is 0, ACTION_MOVE is 2 and ACTION_UP is 1, so x = 10 + action * 20 gives
            // 10, 50 and 30 at y 20: a short stroke, not a single point.
            drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + action * 20, 20, 0));
        }
        pad.findViewById(R.id.drawing_save).performClick();
        // A successful save finishes the pad.
        assertTrue(pad.isFinishing());
        // The file path is read from the store, not from the activity's result.
        return question(stored(), 1222).accountPossibleAnswers.get(0).signatureLocalUrl;
    }

    @Test
    public void aNewSignatureReplacesTheFileAndKeepsTheSignersName() throws Exception {
        EditText name = openADraft().get(1222).findViewById(R.id.inspection_signature_name);
        // The signer's name is typed before the first signature and must survive both of them.
        name.setText("Carla Reyes");
        String first = sign();
        assertTrue(new File(first).exists());
        String second = sign();
        // After the second signature, the first file no longer exists and only the new one does.
        assertFalse(new File(first).exists());
        assertTrue(new File(second).exists());
        // The signer's name is kept in the temperatureAnswer field of the signature question's
        // first possible answer.
        assertEquals("Carla Reyes", question(stored(), 1222).accountPossibleAnswers.get(0).temperatureAnswer);
    }
}
