/*
 * Exercises SendEmailActivity, opened from the menu of a report that the helper creates and opens.
 * The helper waits until both the address field and the group list have adapters. It then lays out
 * the group list so its rows exist as child views. The first test checks the default ticks, turns
 * a typed address into a recipient, sends, and fills in the notes dialog, after which the screen
 * finishes. The second unticks the only default group and expects a toast and no notes dialog.
 */
package net.brilazo.yottaincident.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.ui.views.EmailSelectionView;

/** Sending a report by e-mail: the default group comes ticked, an address typed becomes a recipient, the server takes the mail; with no recipient nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class SendEmailActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void theReportIsSentToATypedAddressAndTheDefaultGroup() throws Exception {
        SendEmailActivity send = openFromANewReport();
        EmailSelectionView to = send.findViewById(R.id.emails_autocomplete_text);
        ListView groups = send.findViewById(R.id.email_groups);
        // Each row of the group list is a CheckBox; the first, "Principals", is expected ticked by
        // default and the second unticked.
        CheckBox principals = (CheckBox) groups.getChildAt(0);
        assertEquals("Principals", principals.getText().toString());
        assertTrue(principals.isChecked());
        assertFalse(((CheckBox) groups.getChildAt(1)).isChecked());

        to.requestFocus();
        to.append("approver@brookside.example");
        // The IME Done action turns the typed text into a recipient object, whose email is read
        // back just below.
        to.onEditorAction(to, EditorInfo.IME_ACTION_DONE, null);
        assertEquals("approver@brookside.example", to.getObjects().get(0).email);

        send.findViewById(R.id.action_send_email).performClick();
        // Sending first opens a notes dialog; the mail goes out only after its positive button.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) notes.findViewById(R.id.inspection_notes)).setText("Please see the hazard");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishing after the dialog is the sign that the server accepted the mail.
        Backend.waitFor(send::isFinishing);
    }

    @Test
    public void withTheDefaultGroupUntickedAndNoAddressNothingIsSent() throws Exception {
        SendEmailActivity send = openFromANewReport();
        ((ListView) send.findViewById(R.id.email_groups)).getChildAt(0).performClick();

        send.findViewById(R.id.action_send_email).performClick();
        assertEquals("Please select at least one recipient", ShadowToast.getTextOfLatestToast());
        // No notes dialog appears, so the check for recipients runs before anything is sent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Opens a new report from the home list and its send screen from the report's menu, once its lists are loaded. */
    private static SendEmailActivity openFromANewReport() throws Exception {
        Intent home = Backend.logIn("creator@brookside.example", "creator123");
        // A report is saved on the server first, so the home list has a newest report to open.
        Backend.submitNewReport();
        NewInspectionActivity report = Backend.openNewest(home);
        shadowOf(report).clickMenuItem(R.id.action_inspection_email);
        SendEmailActivity send = Robolectric.buildActivity(SendEmailActivity.class,
                shadowOf(report).getNextStartedActivity()).setup().get();
        EmailSelectionView to = send.findViewById(R.id.emails_autocomplete_text);
        ListView groups = send.findViewById(R.id.email_groups);
        // Both lists get their adapters only once their data has loaded, so the test waits for
        // both.
        Backend.waitFor(() -> to.getAdapter() != null && groups.getAdapter() != null);
        // A ListView creates its rows only during layout, so without these two calls getChildAt
        // would return null.
        groups.measure(0, 0);
        groups.layout(0, 0, 1000, 1000);
        return send;
    }
}
