/*
 * Lets the user pick recipients for the current inspection or work order and send it to them by
 * email. onCreate picks the layout path from the stored service index and, for inspection
 * services, loads account emails and/or email groups according to the profile flags. The send menu
 * action gathers the chosen addresses and group ids into fields and opens EmailNotesFragment. The
 * fragment's onActivityChanged callback passes its text back as the comment, and the request is
 * built from those fields. The dialog field is shared by every load and send, and closeProgress
 * dismisses whichever dialog was stored last.
 */
package net.brilazo.yottaincident.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.GroupsListAdapter;
import net.brilazo.yottaincident.adapter.UserSelectionAdapter;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.enums.YottaServicesAvailable;
import net.brilazo.yottaincident.inspection.fragments.EmailNotesFragment;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.SendInspectionEmails;
import net.brilazo.yottaincident.model.Email;
import net.brilazo.yottaincident.model.Error;
import net.brilazo.yottaincident.model.GroupEmailList;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.ui.views.EmailSelectionView;
import net.brilazo.yottaincident.utils.PrefManager;
import net.brilazo.yottaincident.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendEmailActivity extends BaseActivity implements EmailNotesFragment.EmailNotesChangeListener {

    private EmailSelectionView emailSelectionView;
    private ListView groupsList;
    private List<Email> emails;
    /**
     * Filled by sendEmailAlert and read later by sendEmail once the notes fragment calls back, so
     * they must stay untouched between those two calls.
     */
    private ArrayList<String> selectedEmails = new ArrayList<>();
    private ArrayList<String> selectedGroups = new ArrayList<>();
    /**
     * Shared by loadEmails and sendInspectionToUsers; each call overwrites the previous reference,
     * so closeProgress only reaches the most recent dialog.
     */
    private AlertDialog dialog;
    private Inspection inspection;
    private UserProfile profile;
    private GroupsListAdapter groupsAdapter;
    /**
     * Read from preferences with a default of 0 and compared against the YottaServicesAvailable
     * indexes here and again in sendEmailAlert.
     */
    private int serviceInUse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        profile = getApp().getProfile();
        serviceInUse = PrefManager.getInt(this, "SERVICE_IN_USE", 0);

        TextView textEmail = findViewById(R.id.title_email);
        inspection = getApp().getCurrentInspection();

        // Any service other than the two inspection services takes the work order path, which
        // loads only user emails and never creates groupsAdapter.
        if(serviceInUse != YottaServicesAvailable.YOTTA_INSPECTION.getIndex() &&
                serviceInUse != YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
            findViewById(R.id.email_selection_container).setVisibility(View.GONE);
            setTitles(getString(R.string.send_workorder), "");
            setUpEmailsData();
        } else {
            // The "SEND_EMAIL" extra defaults to 1 and picks the heading: 1 gives the normal send
            // text, 2 the failed-PDF text, and any other value leaves the layout's text.
            int resuestCode = getIntent().getIntExtra("SEND_EMAIL", 1);
            setTitles(profile.literals.lbl_send_inspection, "");
            if(resuestCode == 1) {
                textEmail.setText(profile.literals.lbl_send_inspection_email);
            } else if(resuestCode == 2) {
                textEmail.setText(getString(R.string.send_inspection_failed_pdf));
            }
            // Each recipient source loads only when its profile flag equals 1. With neither flag
            // set, both emailSelectionView and groupsAdapter stay null, and sending always shows
            // the "no email selected" toast.
            if(profile.allowGroupEmails == 1) setUpGroupsData();

            if(profile.allowUserEmails == 1) setUpEmailsData();
        }

    }

    private void setUpEmailsData() {
        findViewById(R.id.email_selection_container).setVisibility(View.VISIBLE);
        emailSelectionView = findViewById(R.id.emails_autocomplete_text);
        emailSelectionView.setAllowExternalEmails(profile.allowExternalEmails == 1);
        // Disables best-guess matching before the account emails arrive.
        emailSelectionView.performBestGuess(false);
        loadEmails();
    }

    private void setUpGroupsData() {
        findViewById(R.id.group_selection_container).setVisibility(View.VISIBLE);
        groupsList = findViewById(R.id.email_groups);
        loadGroups();
    }

    private void loadEmails() {
        dialog = getProgressDialog(getString(R.string.loading_emails));
        dialog.show();
        // The token is sent with a "bearer " prefix, and an empty string is used when none is
        // stored.
        APIUtils.getAPIService().getAccountEmails(String.format("bearer %s", PrefManager.getString(SendEmailActivity.this, "TOKEN", "")))
                .enqueue(new Callback<List<Email>>() {
            @Override
            public void onResponse(Call<List<Email>> call, Response<List<Email>> response) {
                closeProgress();
                if (response.isSuccessful()) {
                    // A successful but empty or null body hides the picker and shows the no-data
                    // label instead of an empty adapter.
                    if(response.body() != null && response.body().size() > 0) {
                        emails = response.body();
                        UserSelectionAdapter adapter = new UserSelectionAdapter(SendEmailActivity.this, emails);
                        emailSelectionView.allowDuplicates(false);
                        emailSelectionView.setAdapter(adapter);
                    } else {
                        emailSelectionView.setVisibility(View.GONE);
                        findViewById(R.id.no_email_data).setVisibility(View.VISIBLE);
                    }
                } else {
                    // An error response closes the screen only when it carries a body, which is
                    // parsed as an Error JSON for the toast. Without a body, only the progress
                    // dialog is closed and the screen stays open.
                    if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        Error error = gson.fromJson(response.errorBody().charStream(), Error.class);
                        if (error != null) {
                            longToast(error.message);
                        } else {
                            longToast(R.string.error_connecting_server);
                        }
                        closeProgress();
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Email>> call, Throwable t) {
                longToast(R.string.error_connecting_server);
                closeProgress();
                finish();
            }
        });
    }

    private void loadGroups() {
        // Reads siteId from the app's current inspection at call time rather than from the
        // inspection field. This call opens no progress dialog of its own.
        APIUtils.getAPIService().getEmailGroups(String.format("bearer %s", PrefManager.getString(SendEmailActivity.this, "TOKEN", "")), getApp().getCurrentInspection().siteId)
                .enqueue(new Callback<List<GroupEmailList>>() {
                    @Override
                    public void onResponse(Call<List<GroupEmailList>> call, Response<List<GroupEmailList>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            List<GroupEmailList> groups = response.body();
                            if (groups.size() > 0) {
                                // Runs before the adapter is built, so the list is first shown
                                // with each group's selection matching its default flag.
                                setDefaultGroup(groups);
                                groupsAdapter = new GroupsListAdapter(SendEmailActivity.this, groups);
                                groupsList.setAdapter(groupsAdapter);
                            } else {
                                groupsList.setVisibility(View.GONE);
                                findViewById(R.id.no_groups_data).setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (response.errorBody() != null) {
                                Gson gson = new Gson();
                                Error error = gson.fromJson(response.errorBody().charStream(), Error.class);
                                if (error != null) {
                                    longToast(error.message);
                                } else {
                                    longToast(R.string.error_connecting_server);
                                }
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<GroupEmailList>> call, Throwable t) {
                        longToast(R.string.error_connecting_server);
                        // Dismisses whatever dialog the field holds, which is the email-loading
                        // dialog if loadEmails ran.
                        closeProgress();
                        finish();
                    }
                });
    }

    /**
     * Overwrites every group's current selection with its default flag; a null or empty list
     * leaves nothing to change.
     */
    private void setDefaultGroup(List<GroupEmailList> groups) {
        if(groups != null && groups.size() > 0) {
            for(GroupEmailList atGroup: groups) {
                atGroup.isGroupSelected = atGroup.isDefaultGroup;
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Inflates the send menu each time the menu is prepared, then defers to the base class for
        // the return value.
        getMenuInflater().inflate(R.menu.menu_email_send, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_send_email) {
            sendEmailAlert();

        }
        // Both handled items still fall through to the base implementation.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The local emails list shadows the field and holds only the addresses the user picked in the
     * view.
     */
    private void sendEmailAlert() {
        List<Email> emails = null;
        if(emailSelectionView != null)
            emails = emailSelectionView.getObjects();

        // Group ids are refreshed only when the groups list loaded. Addresses are refreshed only
        // when the picker exists, and each picked Email contributes its email string.
        if(groupsAdapter != null) {
            selectedGroups.clear();
            selectedGroups.addAll(groupsAdapter.getSelectedGroups());
        }

        if(emails != null) {
            selectedEmails.clear();
            for(Email atObj: emails) {
                selectedEmails.add(atObj.email);
            }
        }

        // Sending is refused only when there are no addresses and no selected groups. For example,
        // zero addresses with two groups ticked still goes on to the notes dialog.
        if(selectedEmails.size() <= 0 && (groupsAdapter == null || selectedGroups.size() <= 0)) {
            shortToast(R.string.no_email_selected);
        } else if(serviceInUse == YottaServicesAvailable.YOTTA_INSPECTION.getIndex() ||
                serviceInUse == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex()) {
            // Inspection services pass the profile's group flag to the notes fragment, while the
            // work order path always passes 0.
            EmailNotesFragment emailNotesFragment = EmailNotesFragment.newInstance(profile.allowGroupEmails);
            emailNotesFragment.setEmailNotesChangeListener(this);
            emailNotesFragment.show(getFragmentManager(), "EmailNotesFragment");
        } else {
            EmailNotesFragment emailNotesFragment = EmailNotesFragment.newInstance(0);
            emailNotesFragment.setEmailNotesChangeListener(this);
            emailNotesFragment.show(getFragmentManager(), "EmailNotesFragment");
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_send_email;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }


    /**
     * Without a network connection, nothing is sent and the selections stay in place for another
     * attempt.
     */
    private void sendEmail(String comment) {
        if(NetworkConnection.isConnectedToNetwork(this)) {
            sendInspectionToUsers(selectedEmails, selectedGroups, comment);
        } else {
            shortToast(R.string.no_connection);
        }
    }

    /**
     * Reads inspection, which onCreate assigns for every service.
     */
    private void sendInspectionToUsers(ArrayList<String> emailIds, ArrayList<String> groupIds, String comment) {
        dialog = getProgressDialog(getString(R.string.loading));
        dialog.show();
        // The payload takes the field lists themselves plus the inspection id and the comment from
        // the notes fragment.
        SendInspectionEmails sendInspectionEmail = new SendInspectionEmails();
        sendInspectionEmail.emailIds = emailIds;
        sendInspectionEmail.groupIds = groupIds;
        sendInspectionEmail.inspectionId = inspection.inspectionId;
        sendInspectionEmail.comments = comment;

        // The token comes from Utils.getTokenString here, not from the "bearer %s" format used by
        // the loaders. The body is declared as JSON.
        APIUtils.getAPIService().sendIncidentAsEmail(Utils.getTokenString(this), "application/json", sendInspectionEmail)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        closeProgress();
                        // Only a successful send closes the screen. Errors close the dialog and
                        // leave the screen open so the user can retry.
                        if (response.isSuccessful()) {
                            finish();
                        } else {
                            if (response.errorBody() != null) {
                                showErrorMessage(response.errorBody().charStream());
                            } else {
                                shortToast(R.string.unknown_error_retry);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        closeProgress();
                        shortToast(R.string.unknown_error_retry);
                    }
                });
    }

    private void closeProgress() {
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void onActivityChanged(int requestCode, String data) {
        sendEmail(data);
    }
}
