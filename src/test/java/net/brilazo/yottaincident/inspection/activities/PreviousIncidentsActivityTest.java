/*
 * Checks, against the test backend, that a report about a student lists that student's earlier
 * closed report and opens it read-only. The helper sends two closed reports through the API
 * service, each with its resource question set to the student found by the lookup. The newest
 * report is then opened from the home intent, its previous-incidents button leads to the list
 * activity, and the row's click leaves a view-only inspection on the application.
 */
package net.brilazo.yottaincident.inspection.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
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
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.Resource;
import net.brilazo.yottaincident.inspection.model.ResourceDetails;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.QuestionCategory;
import net.brilazo.yottaincident.utils.Utils;

/** A report about a student offers the student's earlier approved reports, and opens them read-only. */
@RunWith(RobolectricTestRunner.class)
public class PreviousIncidentsActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void theEarlierApprovedReportOfTheStudentIsListedAndOpensReadOnly() throws Exception {
        // The returned home intent is kept because openNewest needs it once both reports exist.
        Intent home = Backend.logIn("creator@brookside.example", "creator123");
        closedReportAbout("Maya", "Fall in the playground");
        closedReportAbout("Maya", "Fall on the stairs");
        // Opened only after both sends, so the newest is the stairs report; one row holding the
        // playground title is then expected, even though two reports were sent.
        NewInspectionActivity report = Backend.openNewest(home);

        report.findViewById(R.id.id_previous).performClick();
        // A click only records the intent in Robolectric, so the list activity is built by hand
        // from the next started intent.
        PreviousIncidentsActivity previous = Robolectric.buildActivity(PreviousIncidentsActivity.class,
                shadowOf(report).getNextStartedActivity()).setup().get();
        RecyclerView list = previous.findViewById(R.id.inspections_list);
        // The adapter is set once the list's data arrives, so this wait has to come before
        // measuring or reading the rows.
        Backend.waitFor(() -> list.getAdapter() != null);
        // Robolectric runs no layout pass by itself; without measure and layout,
        // findViewByPosition(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Fall in the playground", ((TextView) row.findViewById(R.id.inspection_name)).getText().toString());

        row.findViewById(R.id.details_layout).performClick();
        // Read after the click, because the row's click puts the chosen inspection on the
        // application before starting the screen.
        Inspection opened = ((YottaApplication) previous.getApplication()).getCurrentInspection();
        assertEquals(NewInspectionActivity.class.getName(),
                shadowOf(previous).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("Fall in the playground", opened.inspectionName);
        assertTrue(opened.viewOnly);
    }

    /** Sends a closed report, named title, whose resource question holds the student found by the app's search, as a pick there leaves it. */
    private static void closedReportAbout(String name, String title) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Inspection report = Backend.newReport();
        // Looks the student up by name at the report's site, page 0, and takes the first match; an
        // empty result throws IndexOutOfBoundsException and a null body throws
        // NullPointerException.
        Resource student = APIUtils.getAPIService().getStudentListWithLookup(Utils.getTokenString(app), report.siteId, name, 0)
                .execute().body().get(0);
        // Every resource question in every category gets the same student, so a model with several
        // of them ties all of them to this one student.
        for (QuestionCategory category : report.accountQuestionCategories) {
            for (Question question : category.accountQuestions) {
                if (question.questionTypeId == QuestionTypes.RESOURCE.getQuestionTypeId()) {
                    question.resourceDetails = new ResourceDetails();
                    // ResourceDetails holds this id as a String, so the student's value goes
                    // through String.valueOf.
                    question.resourceDetails.resourceInformationId = String.valueOf(student.resourceInformationId);
                    question.resourceDetails.resourceId = student.resourceId;
                    question.resourceDetails.firstName = student.firstName;
                    question.resourceDetails.inspectionCount = student.inspectionCount;
                }
            }
        }
        report.inspectionName = title;
        // With closeIncident set, the report is sent as closed rather than left for approval.
        report.closeIncident = true;
        // The reply is not read; the list assertions in the test are what show that both sends
        // reached the server.
        APIUtils.getAPIService().submitIncident(Utils.getTokenString(app), "application/json", report).execute();
    }
}
