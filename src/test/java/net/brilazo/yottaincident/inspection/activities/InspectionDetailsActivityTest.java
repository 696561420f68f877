/*
 * Checks the history screen of a report that was just submitted. After logging in and submitting,
 * it opens the newest report, taps the details menu item, builds the history screen from the
 * intent that started, and waits for the list adapter. The single row must name the writer and
 * show the status as Submitted.
 */
package net.brilazo.yottaincident.inspection.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;

/** The history of a report, opened from its menu, lists what the server recorded. */
@RunWith(RobolectricTestRunner.class)
public class InspectionDetailsActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void theHistoryShowsTheSubmission() throws Exception {
        android.content.Intent home = Backend.logIn("creator@brookside.example", "creator123");
        Backend.submitNewReport();
        NewInspectionActivity report = Backend.openNewest(home);

        shadowOf(report).clickMenuItem(R.id.action_inspection_details);
        InspectionDetailsActivity history = Robolectric.buildActivity(InspectionDetailsActivity.class,
                shadowOf(report).getNextStartedActivity()).setup().get();
        RecyclerView list = history.findViewById(R.id.workorder_activity_list);
        // The list has an adapter only once the history has arrived, so waiting for it keeps the
        // checks after the fetch.
        Backend.waitFor(() -> list.getAdapter() != null);
        // Manual measure and layout give the RecyclerView a laid-out row for findViewByPosition to
        // return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        View row = list.getLayoutManager().findViewByPosition(0);
        // Exactly one entry is expected for a report submitted once.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Carla Reyes", ((TextView) row.findViewById(R.id.inspection_recorded_by_name)).getText().toString());
        assertEquals("Current status: Submitted", ((TextView) row.findViewById(R.id.inspection_current_status)).getText().toString());
    }
}
