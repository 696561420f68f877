/*
 * Drives LoadingActivity under Robolectric with a load type passed as an intent extra, then checks
 * what the load stored by reading it back through the app's controllers. Each test starts signed
 * in through the @Before step. The load helper builds the activity, waits for it to finish and
 * returns its result code. A load that succeeds is expected to return the type it was asked for,
 * and one whose token is rejected is expected to return 0. Some records are awaited rather than
 * asserted at once, because they are expected to arrive after the activity has finished.
 */
package net.brilazo.yottaincident.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.controller.CategoryController;
import net.brilazo.yottaincident.controller.DepartmentsController;
import net.brilazo.yottaincident.controller.GeoFenceController;
import net.brilazo.yottaincident.controller.ItemsController;
import net.brilazo.yottaincident.controller.ProfileController;
import net.brilazo.yottaincident.controller.SiteController;
import net.brilazo.yottaincident.controller.ZoneController;
import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.enums.YottaServicesAvailable;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.controller.SeverityController;
import net.brilazo.yottaincident.templatewo.controller.WOController;
import net.brilazo.yottaincident.templatewo.model.WorkOrderCategories;
import net.brilazo.yottaincident.templatewo.model.WorkOrderDepartments;
import net.brilazo.yottaincident.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaincident.utils.PrefManager;

/** The reference data downloads (profile, inspection essentials, models, work order setup). */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    /**
     * The rule instance serves every test in this class; its static helpers logIn and waitFor are
     * called from the tests below.
     */
    @Rule
    public Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        // Signing in first gives each load a stored token to call the server with.
        Backend.logIn("creator@brookside.example", "creator123");
    }

    /**
     * Returns the result code the activity set before finishing, so callers can compare it with
     * the requested type, for example 1006 in and 1006 out on success.
     */
    private int load(int loadingType) throws Exception {
        Intent intent = new Intent(context, LoadingActivity.class).putExtra(LoadingActivity.API_LOAD_TYPE, loadingType);
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        // The result code is only final once the activity is finishing, so it is read after this
        // wait and not straight after setup.
        Backend.waitFor(activity::isFinishing);
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void profileLoadStoresTheProfileAndSeverities() throws Exception {
        // With every profile deleted, the email check below can pass only if this load stored the
        // profile again, not the earlier sign-in.
        new ProfileController(context).deleteAllProfiles();
        assertEquals(1001, load(1001));
        assertEquals("creator@brookside.example", new ProfileController(context).getProfile().email);
        // Severities are awaited instead of asserted, because the test expects them to be stored
        // after the activity has already finished.
        Backend.waitFor(() -> !new SeverityController(context).getAllSeverities().isEmpty());
    }

    @Test
    public void inspectionEssentialsStoreTheSetupAndTheSitesGeofences() throws Exception {
        // Location permission is granted before the load, because this test expects a geofence to
        // be stored for each site.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(1006, load(1006));
        assertFalse(new SeverityController(context).getAllSeverities().isEmpty());
        assertFalse(new ZoneController(context).getAllZones().isEmpty());
        int sites = new SiteController(context).getAllSites().size();
        assertTrue(sites > 0);
        // One stored geofence per stored site: with 3 sites, exactly 3 geofences are expected.
        assertEquals(sites, new GeoFenceController(context).getAllGeoLocations().size());
        assertFalse(new InspectionController(context).getModelsforInspections().isEmpty());
        assertFalse(new ItemsController(context).getAllListItems().isEmpty());
        assertFalse(new ItemsController(context).getMeasurements().isEmpty());
    }

    @Test
    public void aTokenTheServerNoLongerAcceptsEndsTheLoadAsFailed() throws Exception {
        // Replacing the stored token with a value the server refuses makes the load end with
        // result code 0 instead of the requested type.
        PrefManager.saveString(context, "TOKEN", "revoked");
        assertEquals(0, load(1006));
    }

    @Test
    public void modelsLoadStoresTheModelsAndTheEssentials() throws Exception {
        assertEquals(1007, load(1007));
        assertFalse(new InspectionController(context).getModelsforInspections().isEmpty());
        // Essentials are awaited, since they are expected to arrive after the models load has
        // finished, and are then expected to carry a bucketName.
        Backend.waitFor(() -> new ProfileController(context).getEssentials() != null);
        assertNotNull(new ProfileController(context).getEssentials().bucketName);
    }

    /**
     * Builds an unsaved template that has only a name and a type, which is enough to check below
     * which stored templates the load keeps.
     */
    private static WorkOrderTemplate template(String name, int type) {
        WorkOrderTemplate template = new WorkOrderTemplate();
        template.templateName = name;
        template.templateType = type;
        return template;
    }

    private static List<String> templateNames(Context context) {
        List<String> names = new ArrayList<>();
        // The anonymous DbController subclass exposes a query over the inherited dbService, so
        // every stored WorkOrderTemplate can be listed whatever its type.
        for (WorkOrderTemplate template : new DbController(context) {
            List<WorkOrderTemplate> all() {
                return dbService.getResults(WorkOrderTemplate.class);
            }
        }.all()) {
            names.add(template.templateName);
        }
        return names;
    }

    @Test
    public void workOrderSetupStoresEverythingAndFinishesWithItsCode() throws Exception {
        // Selects the template work order service, whose templates the load replaces, as the
        // following comment states.
        PrefManager.saveInt(context, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex());
        // Templates of the service in use are replaced; those of projects stay.
        new WOController(context).saveWOTemplates(Arrays.asList(template("Old maintenance", 0), template("Kept project", 1)));

        // Of the two seeded templates, "Old maintenance" (type 0) is expected to be swapped for
        // the server's "Routine maintenance", and "Kept project" (type 1) to survive, so there are
        // still 2.
        assertEquals(1005, load(1005));
        assertEquals(2, new ZoneController(context).getAllZones().size());
        assertTrue(new SiteController(context).getAllSites().size() > 0);
        List<String> departments = new ArrayList<>();
        for (WorkOrderDepartments department : new DepartmentsController(context).getAllDepartments()) {
            departments.add(department.departmentName);
        }
        // The departments are expected in this exact order, not only as a set.
        assertEquals(Arrays.asList("Facilities", "IT"), departments);
        // Categories are looked up by the int id 1, while getDepartment below takes the same id as
        // the string "1".
        List<WorkOrderCategories> facilities = new CategoryController(context).getCateogiesByDepartment(1);
        assertEquals(2, facilities.size());
        assertEquals("Facilities", new DepartmentsController(context).getDepartment("1").departmentName);
        List<String> templates = templateNames(context);
        assertEquals(2, templates.size());
        assertTrue(templates.containsAll(Arrays.asList("Kept project", "Routine maintenance")));
        assertTrue(new ItemsController(context).getAllListItems().size() > 0);
        // Exactly two measurements are expected, unlike the list items, which are only checked to
        // be non-empty.
        assertEquals(2, new ItemsController(context).getMeasurements().size());
    }
}
