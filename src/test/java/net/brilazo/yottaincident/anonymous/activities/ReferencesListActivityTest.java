/*
 * Checks that a report made anonymously can be found again on the device and opened read-only.
 * reportAnonymously builds and submits a report straight through the API and stores its reference
 * on the device. That stored reference is what the list behind the entry screen's
 * previous-incidents button shows. The test then goes from that list to the report, into its
 * comments to post one, and into its details to see the history, building each screen from the
 * intent the one before it started. AnonymousIncidentFragmentTest reuses reportAnonymously to put
 * a report in the approver's pending list.
 */
package net.brilazo.yottaincident.anonymous.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.anonymous.api.result.GetAnonymousModelResult;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.inspection.activities.CommentsActivity;
import net.brilazo.yottaincident.inspection.activities.InspectionDetailsActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.model.AnonymousReference;

/** A past anonymous report opened from the entry screen's references, read-only, with its comments and details. */
@RunWith(RobolectricTestRunner.class)
public class ReferencesListActivityTest {

    /**
     * A new test instance, and so a new Backend rule, for each test method.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void aStoredReferenceOpensItsReportReadOnlyWithCommentsAndDetails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String number = reportAnonymously("The gate is broken");

        IncidentHomeActivity home = Robolectric.setupActivity(IncidentHomeActivity.class);
        home.findViewById(R.id.previous_incidents).performClick();
        ReferencesListActivity list = Robolectric.buildActivity(ReferencesListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView references = list.findViewById(R.id.reference_list);
        // getView builds the first row straight from the adapter, so the row can be checked and
        // clicked without laying out the list; its label is the stored number after a "Ref: "
        // prefix.
        View item = references.getAdapter().getView(0, null, references);
        assertEquals("Ref: " + number, ((TextView) item.findViewById(R.id.reference_number)).getText().toString());
        // A click on position 0 opens the report for that reference.
        references.performItemClick(item, 0, 0);

        AnonymousIncidentActivity report = Robolectric.buildActivity(AnonymousIncidentActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        Backend.waitFor(() -> report.findViewById(R.id.inspection).getVisibility() == View.VISIBLE);
        EditText answer = report.findViewById(R.id.inspection_txt_answer);
        assertEquals("The gate is broken", answer.getText().toString());
        // Opened from a reference, the answer field is disabled and the approve action hidden,
        // while comments and details are still offered.
        assertFalse(answer.isEnabled());
        assertFalse(shadowOf(report).getOptionsMenu().findItem(R.id.action_approve_incident).isVisible());

        assertTrue(shadowOf(report).getOptionsMenu().findItem(R.id.action_inspection_comments).isVisible());
        shadowOf(report).clickMenuItem(R.id.action_inspection_comments);
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                shadowOf(report).getNextStartedActivity()).setup().get();
        ((EditText) comments.findViewById(R.id.comments_text)).setText("Any news?");
        comments.findViewById(R.id.send_comments).performClick();
        RecyclerView commentList = comments.findViewById(R.id.incident_comments_list);
        // The new report has no comments yet, so after sending one the list must hold exactly one.
        Backend.waitFor(() -> commentList.getAdapter() != null && commentList.getAdapter().getItemCount() == 1);

        assertTrue(shadowOf(report).getOptionsMenu().findItem(R.id.action_incident_details).isVisible());
        shadowOf(report).clickMenuItem(R.id.action_incident_details);
        InspectionDetailsActivity details = Robolectric.buildActivity(InspectionDetailsActivity.class,
                shadowOf(report).getNextStartedActivity()).setup().get();
        RecyclerView history = details.findViewById(R.id.workorder_activity_list);
        Backend.waitFor(() -> history.getAdapter() != null);
        // A report just submitted has one history entry; the approver test's full history shows
        // that first entry as Submitted.
        assertEquals(1, history.getAdapter().getItemCount());
    }

    /** A report made with the access code, its reference kept on the device as the form keeps it. */
    public static String reportAnonymously(String answer) throws Exception {
        // The anonymous form model and its sites are fetched with the access code alone, with no
        // login.
        GetAnonymousModelResult form = APIUtils.getAPIService().getAnonymousModel("SAFE2026").execute().body();
        Inspection inspection = Inspection.getNewAnonymousIncident(form.model, "SAFE2026");
        // The first site and the first question are used; the submitted response's data is the
        // reference whose number is returned.
        inspection.siteId = form.sites.get(0).siteId;
        inspection.accountQuestionCategories.get(0).accountQuestions.get(0).answer = answer;
        AnonymousReference reference = APIUtils.getAPIService().submitAnonymousIncident("application/json", inspection).execute().body().data;
        // Saving the reference on the device is what puts it in the references list.
        new InspectionController(RuntimeEnvironment.getApplication()).saveReference(reference);
        return reference.referenceNumber;
    }
}
