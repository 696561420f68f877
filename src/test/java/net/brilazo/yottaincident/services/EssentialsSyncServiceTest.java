/*
 * Runs the inspection home with no active network and checks that it enqueues the unique
 * "SYNC_ESSENTIALS" work instead of storing essentials. It then restores the network, starts
 * EssentialsSyncService's job by hand and compares the stored bucket name with a fresh API answer.
 * Stored essentials are deleted first, so the null check can only pass if nothing was written
 * while offline.
 */
package net.brilazo.yottaincident.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.activities.SplashActivity;
import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.utils.Utils;

/** Offline, the inspection home leaves the essentials to a job that fetches and stores them once online. */
@RunWith(RobolectricTestRunner.class)
public class EssentialsSyncServiceTest {

    @Rule
    public Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void offlineTheHomeSchedulesTheEssentialsJobWhichStoresThemOnline() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ProfileController profiles = new ProfileController(context);
        // Clears what earlier runs stored, so the null assert below is meaningful.
        profiles.deleteEssentials();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept before going offline so that the same network info can be restored when the job
        // runs.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how this test puts the device offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // The home screen is built from the intent that Backend.next returns for a set-up
        // SplashActivity.
        Robolectric.buildActivity(InspectionHomeActivity.class, Backend.next(Robolectric.setupActivity(SplashActivity.class))).setup();
        List<WorkInfo> jobs = WorkManager.getInstance(context).getWorkInfosForUniqueWork("SYNC_ESSENTIALS").get();
        assertEquals(1, jobs.size());
        // The job is still enqueued and not yet run, and nothing has been stored.
        assertEquals(WorkInfo.State.ENQUEUED, jobs.get(0).getState());
        assertNull(profiles.getEssentials());

        // The network is back: the platform runs the job's service.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Calls onStartJob directly with no job parameters, as the platform would once the network
        // is back; the stored result is awaited on the next line.
        Robolectric.buildService(EssentialsSyncService.class).create().get().onStartJob(null);
        Backend.waitFor(() -> profiles.getEssentials() != null);
        // The expected bucket name comes from the API itself with the current bearer token, so the
        // test does not hard-code it.
        String bucket = APIUtils.getAPIService().getApplicationEssentials(Utils.getTokenString(context)).execute().body().bucketName;
        assertEquals(bucket, profiles.getEssentials().bucketName);
    }
}
