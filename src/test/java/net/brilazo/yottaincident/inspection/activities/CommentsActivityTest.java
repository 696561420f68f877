/*
 * Exercises the comments screen of a submitted report. A shared helper logs in, submits a report,
 * opens the newest one and builds the comments screen from the intent its menu item started,
 * waiting until loading ends. One test sends a comment and expects the empty view to give way to a
 * one-row list showing the writer and the text prefixed with "Notes: ". The other stops the server
 * before sending and expects the typed text to end up in the input again.
 */
package net.brilazo.yottaincident.inspection.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;

/** Comments on a report: the thread opens empty from the report's menu, and a comment sent is listed under its writer. */
@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {

    @Rule
    public Backend backend = new Backend();

    /** Opens the comments of a report just submitted, from the report's menu, once they are loaded. */
    private static CommentsActivity openComments() throws Exception {
        android.content.Intent home = Backend.logIn("creator@brookside.example", "creator123");
        Backend.submitNewReport();
        NewInspectionActivity report = Backend.openNewest(home);
        shadowOf(report).clickMenuItem(R.id.action_inspection_comments);
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                shadowOf(report).getNextStartedActivity()).setup().get();
        // Waiting for the progress view to be GONE keeps each test from reading the thread before
        // it has loaded.
        Backend.waitFor(() -> comments.findViewById(R.id.progress).getVisibility() == View.GONE);
        return comments;
    }

    @Test
    public void aCommentSentIsListedUnderItsWriter() throws Exception {
        CommentsActivity comments = openComments();
        RecyclerView list = comments.findViewById(R.id.incident_comments_list);
        // Before anything is sent, the no-data view is visible, so the thread starts empty.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.nodata_view).getVisibility());

        ((EditText) comments.findViewById(R.id.comments_text)).setText("The gate latch is broken");
        comments.findViewById(R.id.send_comments).performClick();
        // The send is asynchronous, so the list is read only once it has an adapter.
        Backend.waitFor(() -> list.getAdapter() != null);
        // Robolectric draws nothing by itself, so measuring and laying out by hand is what gives
        // the RecyclerView child views for findViewByPosition to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Carla Reyes", ((TextView) row.findViewById(R.id.inspection_recorded_by_name)).getText().toString());
        assertEquals("Notes: The gate latch is broken", ((TextView) row.findViewById(R.id.inspection_status_notes)).getText().toString());
        assertEquals(View.GONE, comments.findViewById(R.id.nodata_view).getVisibility());
    }

    @Test
    public void aCommentThatCannotBeSentIsPutBack() throws Exception {
        CommentsActivity comments = openComments();
        // With the server stopped, the send cannot reach it.
        backend.server.stop();
        EditText text = comments.findViewById(R.id.comments_text);
        text.setText("The gate latch is broken");
        comments.findViewById(R.id.send_comments).performClick();
        // The wait succeeds once the field holds the sent text again.
        Backend.waitFor(() -> text.getText().toString().equals("The gate latch is broken"));
    }
}
