/*
 * Drives GeofenceTransitionsIntentService through the PendingIntent the app registered, runs the
 * UserDataSyncService an exit starts, and reads what the test server stored under "timeSlots". The
 * fixture loads geofences before each test and keeps the first site's id. The helpers chain: cross
 * handles one transition, visit does an enter plus an exit, and sync runs the started upload. The
 * tests cover when closed slots are sent, overlapping visits at two sites, and offline visits that
 * go out through a WorkManager job started from an alarm.
 */
package net.brilazo.yottaincident.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.activities.LoadingActivity;
import net.brilazo.yottaincident.controller.GeoFenceController;
import net.brilazo.yottaincident.inspection.controller.UserTimeSlotsController;
import net.brilazo.yottaincident.utils.YottaConstants;

/** Visits to a site's geofence become time slots, which the app sends to the server and then drops. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTimeSlotsTest {

    @Rule
    public Backend backend = new Backend();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to switch the active network off and back on in the offline test.
     */
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Id of the first stored geofence, set before each test.
     */
    private String site;

    /** The user needs geofences: the inspection essentials load puts one around each site. */
    @Before
    public void loadTheFences() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(app, LoadingActivity.class).putExtra(LoadingActivity.API_LOAD_TYPE, 1006);
        // Waits until the loading screen is finishing; the geofences are read only after that.
        Backend.waitFor(Robolectric.buildActivity(LoadingActivity.class, intent).setup().get()::isFinishing);
        site = new GeoFenceController(app).getAllGeoLocations().get(0).siteId;
    }

    /** Play services reports a transition through the app's PendingIntent; the service it starts records it. */
    private Intent cross(int transition, String siteId) {
        // FLAG_NO_CREATE returns the existing PendingIntent for this service and request code 0,
        // or null if there is none, so the assert proves the app registered one. It is mutable
        // because Android applies the extras that send fills in only to a mutable PendingIntent.
        PendingIntent fences = PendingIntent.getService(app, 0, new Intent(app, GeofenceTransitionsIntentService.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(fences);
        try {
            fences.send(app, 0, new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{siteId}));
        } catch (PendingIntent.CanceledException e) {
            // A canceled PendingIntent fails the test instead of being skipped.
            throw new AssertionError(e);
        }
        // Robolectric only records the started service; handleIntent runs its work on the test
        // thread.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
        // Returns the service this transition started, or null when it started none, as after an
        // enter.
        return shadowOf(app).getNextStartedService();
    }

    /** An enter and an exit; the exit starts the user data sync, which is run. */
    private void visit() throws Exception {
        assertNull(cross(Geofence.GEOFENCE_TRANSITION_ENTER, site));
        sync(cross(Geofence.GEOFENCE_TRANSITION_EXIT, site));
    }

    /** Runs the user data sync an exit started, until it stops itself. */
    private void sync(Intent started) throws Exception {
        assertEquals(UserDataSyncService.class.getName(), started.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 delivers the exit's intent to the sync.
        UserDataSyncService service = Robolectric.buildService(UserDataSyncService.class, started).create().startCommand(0, 1).get();
        Backend.waitFor(shadowOf(service)::isStoppedBySelf);
    }

    private void assertTwoVisitsStored() throws Exception {
        // Waits for the first upload, then requires exactly two slots, each for this site with
        // both ends set, and finally requires that the local store is emptied after sending.
        Backend.waitFor(() -> backend.server.stored("timeSlots").size() > 0);
        JsonArray slots = backend.server.stored("timeSlots");
        assertEquals(2, slots.size());
        for (JsonElement slot : slots) {
            JsonObject o = slot.getAsJsonObject();
            assertEquals(site, o.get("siteId").getAsString());
            assertTrue(o.has("timeIn") && o.has("timeOut"));
        }
        Backend.waitFor(() -> new UserTimeSlotsController(app).getAllTimeSlots().isEmpty());
    }

    @Test
    public void theSlotsOfTwoVisitsAreSentAtTheSecondExit() throws Exception {
        visit();
        // One closed slot waits for the next.
        assertEquals(0, backend.server.stored("timeSlots").size());
        // The second exit sends both closed slots together.
        visit();
        assertTwoVisitsStored();
    }

    @Test
    public void aVisitInsideAnotherSitesVisitKeepsItsExit() throws Exception {
        // A second site, so that two fences can be open at once.
        String other = new GeoFenceController(app).getAllGeoLocations().get(1).siteId;
        assertNull(cross(Geofence.GEOFENCE_TRANSITION_ENTER, site));
        assertNull(cross(Geofence.GEOFENCE_TRANSITION_ENTER, other));
        // Exiting the inner site runs a sync while the first site's slot is still open.
        sync(cross(Geofence.GEOFENCE_TRANSITION_EXIT, other));
        // Only the other site's closed slot is sent; the first site's open one waits for its exit.
        assertEquals(1, backend.server.stored("timeSlots").size());
        sync(cross(Geofence.GEOFENCE_TRANSITION_EXIT, site));
        // After the first site's exit, one more full visit follows; all three stored slots then
        // carry timeIn and timeOut, so no open slot was ever sent.
        visit();
        JsonArray slots = backend.server.stored("timeSlots");
        assertEquals(3, slots.size());
        for (JsonElement slot : slots) {
            assertTrue(slot.getAsJsonObject().has("timeIn") && slot.getAsJsonObject().has("timeOut"));
        }
    }

    @Test
    public void visitsRecordedOfflineAreSentByTheAlarmsJobOnceOnline() throws Exception {
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Both visits run offline; the assert below shows that neither sync uploaded and both
        // slots remain unsynced.
        visit();
        visit();
        assertEquals(2, new UserTimeSlotsController(app).getUnSyncedTimeSlots().size());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the app's next scheduled alarm through its PendingIntent.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // Idling the main looper delivers the alarm, after which the DATA_SYNC_ID unique work must
        // be enqueued.
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> jobs = WorkManager.getInstance(app).getWorkInfosForUniqueWork(YottaConstants.DATA_SYNC_ID).get();
        assertEquals(WorkInfo.State.ENQUEUED, jobs.get(0).getState());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network restored, the job is started by hand with no parameters, and the shared
        // check expects both offline slots on the server.
        Robolectric.buildService(DataSyncJobService.class).create().get().onStartJob(null);
        assertTwoVisitsStored();
    }
}
