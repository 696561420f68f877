/*
 * Drives adding a row to a table question from start to finish. It logs in, starts a new
 * inspection, taps the table's add button and builds the row screen from the intent that the
 * inspection screen recorded. It then checks that saving needs the item column, and that a saved
 * row reaches both the live question and the inspection kept in the local store.
 */
package net.brilazo.yottaincident.inspection.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.views.BaseQuestionView;

/** A row added to a table question. */
@RunWith(RobolectricTestRunner.class)
public class AddTableRowActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void aSavedRowJoinsTheTableAndTheStoredReport() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        NewInspectionActivity screen = Backend.newInspection("Site Safety Inspection");
        BaseQuestionView table = Backend.question(screen, 1220);
        table.findViewById(R.id.add_table_row).performClick();
        // Robolectric only records started activities, so the row screen is built by hand from the
        // intent that the click left behind.
        AddTableRowActivity addRow = Robolectric.buildActivity(AddTableRowActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ViewGroup fields = addRow.findViewById(R.id.table_row_fields);

        // The item column is required.
        addRow.findViewById(R.id.save_table_row).performClick();
        // The first save, with the item field empty, is expected to be refused with the
        // column_required toast, filled in with the column's label.
        assertEquals(addRow.getString(R.string.column_required, "Item"), ShadowToast.getTextOfLatestToast());

        ((EditText) fields.getChildAt(0).findViewById(R.id.wo_text_answer)).setText("Extinguisher");
        addRow.findViewById(R.id.save_table_row).performClick();
        // Once the item is filled in, saving finishes the row screen.
        assertEquals(true, addRow.isFinishing());
        assertEquals(1, table.getQuestion().tableViewRows.size());
        // A fresh controller reads the stored report, so the row must have been persisted: third
        // category, first question, first row, first answer.
        assertEquals("Extinguisher", new InspectionController(RuntimeEnvironment.getApplication())
                .getAllInspections().get(0).accountQuestionCategories.get(2).accountQuestions.get(0).tableViewRows.get(0).tableViewAnswers.get(0).answer);
    }
}
