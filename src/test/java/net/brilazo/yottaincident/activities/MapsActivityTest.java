/*
 * Exercises MapsActivity in two uses, both reached from a report that the tests create on the
 * server and then open. For picking a location, the map view is given a fixed 800 by 800 size so a
 * tap can be placed at a known offset from its centre. Select is then pressed, and the result is
 * checked both in the report's text and in the stored answer of the location question. The second
 * test attaches three located photos to a question, opens the map from the media screen, and
 * counts the map's markers once the map is ready.
 */
package net.brilazo.yottaincident.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.enums.QuestionTypes;
import net.brilazo.yottaincident.inspection.activities.InspectionMediaActivity;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.model.Image;
import net.brilazo.yottaincident.model.Question;
import net.brilazo.yottaincident.model.QuestionCategory;
import net.brilazo.yottaincident.utils.Utils;

/** Picking a location for a report's location question: a tap on the map, then Select, answers the question and the report is kept with it; and the markers of a question's photos. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void thePointTappedOnTheMapAnswersTheLocationQuestion() throws Exception {
        // The returned intent opens the inspection home, which Backend.openNewest uses to reach
        // the report saved just below.
        Intent home = Backend.logIn("creator@brookside.example", "creator123");
        // Saves a new report on the server with the stored token and a JSON content type; execute
        // runs the call synchronously, so the report exists before it is opened.
        APIUtils.getAPIService().updateIncident(Utils.getTokenString(RuntimeEnvironment.getApplication()),
                "application/json", Backend.newReport()).execute();
        NewInspectionActivity report = Backend.openNewest(home);

        report.findViewById(R.id.choose_location_action).performClick();
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, shadowOf(report).getNextStartedActivity()).setup().get();
        View map = maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Measuring and laying out the map view at exactly 800 by 800 puts its centre at (400,
        // 400), where the map starts at longitude 0.
        map.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 800, 800);
        // A quarter of the world's width (256 dp at the first zoom of 2, 1024 dp) east of the centre (0, 0).
        float x = 400 + 256 * maps.getResources().getDisplayMetrics().density;
        // Down and up at the same point, 50 ms apart, count as a tap, not a drag.
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 400, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 400, 0));
        // Select returns the tapped point to the report screen.
        shadowOf(maps).clickMenuItem(R.id.select_location);

        Backend.waitFor(maps::isFinishing);
        // The report shows the point as latitude then longitude with six decimals: a tap on the
        // equator a quarter of the world east gives "0.000000, 90.000000".
        assertEquals("0.000000, 90.000000", ((TextView) report.findViewById(R.id.location_answer)).getText().toString());
        // The stored report is found through the application's current inspection, so the check
        // reads what was kept and not only what the screen shows.
        int id = ((YottaApplication) report.getApplication()).getCurrentInspection().inspectionId;
        for (QuestionCategory category : new InspectionController(report).getInspection(id).accountQuestionCategories) {
            for (Question question : category.accountQuestions) {
                if (question.questionTypeId == QuestionTypes.GEO_LOCATION.getQuestionTypeId()) {
                    // The location question's first possible answer is expected to hold "90.0",
                    // written differently from the text shown on screen.
                    assertEquals("90.0", question.accountPossibleAnswers.get(0).answer);
                }
            }
        }
    }

    @Test
    public void eachPhotoOfAQuestionWithALocationHasAMarker() throws Exception {
        Intent home = Backend.logIn("creator@brookside.example", "creator123");
        Inspection report = Backend.newReport();
        // Three photos at distinct points in three parts of the world, so the assertion expects
        // exactly three markers.
        for (double[] at : new double[][]{{37.78, -122.41}, {-33.86, 151.21}, {48.86, 2.29}}) {
            Image photo = new Image();
            photo.latitude = at[0];
            photo.longitude = at[1];
            // Each photo gets a path as well as a position, so it stands as a complete attachment
            // on the question.
            photo.awsPath = "photos/site.jpg";
            // All three photos are attached to the first question of the first category, which
            // this test treats as a question with a location.
            report.accountQuestionCategories.get(0).accountQuestions.get(0).attachments.images.add(photo);
        }
        APIUtils.getAPIService().updateIncident(Utils.getTokenString(RuntimeEnvironment.getApplication()),
                "application/json", report).execute();
        NewInspectionActivity screen = Backend.openNewest(home);
        // Storage permissions are granted before the picture action, since that action opens the
        // media screen the test relies on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.inspection_picture_action).performClick();
        InspectionMediaActivity media = Robolectric.buildActivity(InspectionMediaActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(media).clickMenuItem(R.id.show_locations);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, shadowOf(media).getNextStartedActivity()).setup().get();
        // A one-element array lets the lambda below store the map, because a lambda cannot assign
        // a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Idling the main looper runs the pending getMapAsync callback, so map[0] is set before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The plain map keeps its markers to itself.
        List<?> markers = ReflectionHelpers.callInstanceMethod(map[0], "getMarkers");
        assertEquals(3, markers.size());
    }
}
