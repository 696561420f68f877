/*
 * Exercises ProfileActivity as it is reached from the inspection home's drawer header: viewing,
 * editing, changing the password, switching account and logging out. The @Before step signs in,
 * opens the home, taps the header and builds the profile screen from the intent the home started.
 * Every test therefore shares the home and profile fields set up in that order. Child screens are
 * built from the profile's started intents, and their result codes are fed back with
 * receiveResult, since Robolectric does not return results between activities on its own.
 * Confirmation dialogs are answered through answerYes, and server state is checked either by a
 * direct API call or by signing in again.
 */
package net.brilazo.yottaincident.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.anonymous.activities.IncidentHomeActivity;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.api.result.LoginResult;
import net.brilazo.yottaincident.controller.LoginController;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.controller.ZoneController;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.model.Zone;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;

/** The profile screen, opened from the inspection home's drawer header: view, edit, password, account, log out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * The application context reads and writes the same stored data that the activities use.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private InspectionHomeActivity home;
    private ProfileActivity profile;

    @Before
    public void openProfileFromTheDrawerHeader() throws Exception {
        // Location permission is granted before the inspection home is built, as the home's setup
        // is expected to need it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home = Robolectric.buildActivity(InspectionHomeActivity.class, Backend.logIn("creator@brookside.example", "creator123")).setup().get();
        home.findViewById(R.id.profile_section).performClick();
        profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Presses the positive button of the latest dialog and idles the main looper, so the work
     * started by the click has run before the caller asserts; the latest dialog must be an
     * androidx AlertDialog.
     */
    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the current text of a view on the profile screen by id.
     */
    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSignedInUsersProfileAndAccount() {
        assertEquals("Carla", text(R.id.first_name));
        assertEquals("Reyes", text(R.id.last_name));
        assertEquals("555-0101", text(R.id.phone));
        assertEquals("creator@brookside.example", text(R.id.email));
        // In view mode the fields are expected to be disabled; changes go through the edit screen.
        assertFalse(profile.findViewById(R.id.first_name).isEnabled());
        assertEquals("Account : Brookside School District", text(R.id.account_description));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.change_account).getVisibility());
    }

    @Test
    public void anEditIsStoredByTheServerAndShownOnTheProfileAndTheHome() throws Exception {
        shadowOf(profile).clickMenuItem(R.id.action_editProfile);
        // The same intent is handed back to receiveResult below, so the profile gets the result of
        // the request it made.
        Intent intent = shadowOf(profile).getNextStartedActivity();
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.first_name)).setText("Carol");
        ((EditText) edit.findViewById(R.id.phone)).setText("555-0199");
        edit.findViewById(R.id.save_profile).performClick();
        Backend.waitFor(edit::isFinishing);

        // The edit's result code is delivered to the profile by hand, which is what makes the
        // profile show the new values.
        shadowOf(profile).receiveResult(intent, shadowOf(edit).getResultCode(), null);
        assertEquals("Carol", text(R.id.first_name));
        assertEquals("555-0199", text(R.id.phone));
        // Fetching the profile from the server confirms the edit was stored there, not only on the
        // device.
        assertEquals("Carol", APIUtils.getAPIService().getUserProfile(Utils.getTokenString(context)).execute().body().firstName);

        // Going back sets the profile's result code, which is passed to the home to refresh the
        // drawer header.
        profile.onBackPressed();
        shadowOf(home).receiveResult(new Intent(home, ProfileActivity.class), shadowOf(profile).getResultCode(), null);
        // The drawer joins first and last name with two spaces, which is why the expected text has
        // a double space.
        assertEquals("Carol  Reyes", ((TextView) home.findViewById(R.id.nav_profile_name)).getText().toString());
    }

    @Test
    public void aChangedPasswordSignsOutAndThenSignsIn() throws Exception {
        shadowOf(profile).clickMenuItem(R.id.action_changePassword);
        // Changing the password asks for confirmation first; the change screen is started only
        // after answering yes.
        answerYes();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        ((EditText) change.findViewById(R.id.current_password)).setText("creator123");
        ((EditText) change.findViewById(R.id.new_password)).setText("brook2026");
        ((EditText) change.findViewById(R.id.confirm_new_password)).setText("brook2026");
        change.findViewById(R.id.update_password).performClick();
        Backend.waitFor(change::isFinishing);

        shadowOf(profile).receiveResult(intent, shadowOf(change).getResultCode(), null);
        // After a password change, the next screen is LoginActivity, meaning the user is signed
        // out.
        assertEquals(LoginActivity.class.getName(), Backend.next(profile).getComponent().getClassName());
        // Signing in with the new password reaching the inspection home proves the server changed
        // it.
        assertEquals(InspectionHomeActivity.class.getName(), Backend.logIn("creator@brookside.example", "brook2026").getComponent().getClassName());
    }

    /** Opens the account list from the profile and taps the account at the position. */
    private void pickAccount(int position) throws InterruptedException {
        profile.findViewById(R.id.change_account).performClick();
        // The account picker is a framework DialogFragment tagged "Change Account", so it is
        // looked up on getFragmentManager, not a support manager.
        Backend.waitFor(() -> profile.getFragmentManager().findFragmentByTag("Change Account") != null);
        DialogFragment accounts = (DialogFragment) profile.getFragmentManager().findFragmentByTag("Change Account");
        ListView list = accounts.getDialog().findViewById(R.id.accounts_list);
        // The list is filled once the accounts arrive from the server; its adapter is null until
        // then.
        Backend.waitFor(() -> list.getAdapter() != null);
        // The signed-in user is expected to have exactly two accounts, so positions 0 and 1 are
        // the only valid picks.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(position);
        // Idling lets the click's effects, such as a toast or a confirmation dialog, appear before
        // the caller looks at them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchingAccountCleansTheDataAndLoadsTheOtherAccountsProfile() throws Exception {
        // Position 0 is the current account, so picking it only shows a toast and asks nothing.
        pickAccount(0);
        assertEquals(profile.getString(R.string.same_account_selected), ShadowToast.getTextOfLatestToast());

        // A stored zone shows below whether switching accounts removed the previous account's
        // data.
        new ZoneController(context).saveZones(Collections.singletonList(new Zone()));
        pickAccount(1);
        answerYes();

        assertEquals(InspectionHomeActivity.class.getName(), Backend.next(profile).getComponent().getClassName());
        // The new account id 2 is expected everywhere it is kept: the application's profile, the
        // stored profile, the stored login result and the ACCOUNT_KEY preference, where it is the
        // string "2".
        assertEquals(2, profile.getApp().getProfile().accountId);
        assertEquals(2, new ProfileController(context).getProfile().accountId);
        assertEquals("Harbor Facilities", new LoginController(context).getLoginResult().accountName);
        assertEquals("2", PrefManager.getString(context, "ACCOUNT_KEY", null));
        assertTrue(new ZoneController(context).getAllZones().isEmpty());
    }

    @Test
    public void withoutARefreshTokenTheServerKeepsTheNewAccountForTheNextSignIn() throws Exception {
        LoginController logins = new LoginController(context);
        LoginResult stored = logins.getLoginResult();
        // Storing the login without a refresh token makes the switch end at the sign-in screen
        // instead of the inspection home.
        stored.refresh_token = null;
        logins.saveLogin(stored);
        pickAccount(1);
        answerYes();

        assertEquals(LoginActivity.class.getName(), Backend.next(profile).getComponent().getClassName());
        // After signing in again, the profile belongs to account 2, so the server kept the choice
        // made before the sign-out.
        Backend.logIn("creator@brookside.example", "creator123");
        assertEquals(2, new ProfileController(context).getProfile().accountId);
    }

    @Test
    public void aWrongCurrentPasswordShowsTheServersErrorAndChangesNothing() throws Exception {
        // The change screen is opened on its own, since only the server's reply to a wrong current
        // password matters here.
        ChangePasswordActivity change = Robolectric.setupActivity(ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.current_password)).setText("wrong123");
        ((EditText) change.findViewById(R.id.new_password)).setText("brook2026");
        ((EditText) change.findViewById(R.id.confirm_new_password)).setText("brook2026");
        change.findViewById(R.id.update_password).performClick();
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Incorrect password.", ShadowToast.getTextOfLatestToast());
        // The screen stays open after the error, so the user can try again.
        assertFalse(change.isFinishing());
    }

    @Test
    public void loggingOutCleansTheDataAndReturnsToTheEntryScreen() throws Exception {
        // The zone stored here checks that logging out removes local data too.
        new ZoneController(context).saveZones(Collections.singletonList(new Zone()));
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        answerYes();

        assertEquals(LoginActivity.class.getName(), Backend.next(profile).getComponent().getClassName());
        // The default true means the assertion fails if the flag was removed instead of being set
        // to false.
        assertFalse(PrefManager.getBool(context, "IS_LOGGED_IN", true));
        assertNull(new LoginController(context).getLoginResult());
        assertNull(new ProfileController(context).getProfile());
        assertTrue(new ZoneController(context).getAllZones().isEmpty());
        // A fresh splash screen after logging out leads to the incident home, the entry reached
        // without a sign-in.
        Intent start = Backend.next(Robolectric.setupActivity(SplashActivity.class));
        assertEquals(IncidentHomeActivity.class.getName(), start.getComponent().getClassName());
    }
}
