/*
 * Covers signing in and the forgotten-password request through LoginActivity and
 * ForgotPasswordActivity, with the server side provided by the Backend rule. Backend.logIn returns
 * the intent that follows a successful sign-in. The other tests type into the screens themselves,
 * click, and wait on a visible change before reading toasts, dialogs and stored data. The check
 * for a different user confirms that stored data is removed only after the dialog's positive
 * button is pressed.
 */
package net.brilazo.yottaincident.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.controller.ZoneController;
import net.brilazo.yottaincident.enums.YottaServicesAvailable;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.model.Zone;
import net.brilazo.yottaincident.utils.PrefManager;

/** Signing in, and asking for a new password, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void goodCredentialsStoreTheLoginAndOpenTheInspectionHome() throws Exception {
        // Backend.logIn returns the intent started after the sign-in, so its component shows which
        // screen comes next.
        Intent next = Backend.logIn("creator@brookside.example", "creator123");

        assertEquals(InspectionHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PrefManager.getBool(context, "IS_LOGGED_IN", false));
        assertFalse(PrefManager.getString(context, "TOKEN", "").isEmpty());
        // After a plain sign-in, the inspection service is the one expected to be in use.
        assertEquals(YottaServicesAvailable.YOTTA_INSPECTION.getIndex(), PrefManager.getInt(context, "SERVICE_IN_USE", 0));
        assertEquals("creator@brookside.example", new ProfileController(context).getProfile().email);
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndStoresNothing() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_layout_login_txt)).setText("creator@brookside.example");
        ((EditText) login.findViewById(R.id.login_layout_password_txt)).setText("wrong");
        // The click starts the request; the assertions wait below until the button is enabled
        // again, which marks the end of the attempt.
        login.findViewById(R.id.login_layout_login_btn).performClick();

        Backend.waitFor(() -> login.findViewById(R.id.login_layout_login_btn).isEnabled());
        // The toast is expected to show the server's message word for word, not a local string
        // resource.
        assertEquals("The user name or password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(PrefManager.getBool(context, "IS_LOGGED_IN", false));
    }

    @Test
    public void anotherUserCleansTheStoredDataOnlyOnceConfirmed() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        // A zone is stored under the first user, so the test can tell whether signing in as
        // someone else removes it.
        new ZoneController(context).saveZone(new Zone());
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_layout_login_txt)).setText("approver@brookside.example");
        ((EditText) login.findViewById(R.id.login_layout_password_txt)).setText("approver123");
        login.findViewById(R.id.login_layout_login_btn).performClick();

        // Waits until the latest dialog shows the different-user warning; messageOf returns ""
        // while no such dialog exists, so polling starts safely before one appears.
        Backend.waitFor(() -> messageOf(ShadowDialog.getLatestDialog()).equals(login.getString(R.string.sign_diff_user)));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // While the dialog is still unanswered, the zone is still there: nothing is removed before
        // confirmation.
        assertEquals(1, new ZoneController(context).getAllZones().size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Only after confirming does the activity finish, with the zone gone and the new user's
        // profile stored.
        Backend.waitFor(login::isFinishing);
        assertTrue(new ZoneController(context).getAllZones().isEmpty());
        assertEquals("approver@brookside.example", new ProfileController(context).getProfile().email);
    }

    /**
     * Reads the standard message view of a dialog and returns "" when the dialog or its message
     * view is null, so callers can compare with equals without a null check.
     */
    private static String messageOf(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void forgotPasswordSendsTheMailOrShowsTheServersError() throws Exception {
        ForgotPasswordActivity forgot = Robolectric.setupActivity(ForgotPasswordActivity.class);
        EditText email = forgot.findViewById(R.id.forgot_password_login_txt);
        // An unknown address is tried first, so the server's error shows while the screen stays
        // open; then a known address completes the request on the same screen.
        email.setText("nobody@brookside.example");
        forgot.findViewById(R.id.forgot_password_send).performClick();
        // Any toast ends the wait, because no toast has been shown in this test before this point.
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No user is registered with this e-mail.", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());

        email.setText("creator@brookside.example");
        forgot.findViewById(R.id.forgot_password_send).performClick();
        // A successful request finishes the screen and shows the app's own success string rather
        // than a server message.
        Backend.waitFor(forgot::isFinishing);
        assertEquals(forgot.getString(R.string.successful_changed_pasword), ShadowToast.getTextOfLatestToast());
    }
}
