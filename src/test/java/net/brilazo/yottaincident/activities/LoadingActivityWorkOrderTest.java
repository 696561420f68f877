package net.brilazo.yottaincident.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.brilazo.yottaincident.api.APIUtils;
import net.brilazo.yottaincident.api.result.LoginResult;
import net.brilazo.yottaincident.controller.CategoryController;
import net.brilazo.yottaincident.controller.DepartmentsController;
import net.brilazo.yottaincident.controller.ItemsController;
import net.brilazo.yottaincident.controller.LoginController;
import net.brilazo.yottaincident.controller.SiteController;
import net.brilazo.yottaincident.controller.ZoneController;
import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.enums.YottaServicesAvailable;
import net.brilazo.yottaincident.templatewo.controller.WOController;
import net.brilazo.yottaincident.templatewo.model.WorkOrderCategories;
import net.brilazo.yottaincident.templatewo.model.WorkOrderDepartments;
import net.brilazo.yottaincident.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaincident.utils.PrefManager;

import stubserver.StubServer;

/** LoadingActivity's work order setup (1005) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityWorkOrderTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start(0);
        System.setProperty("yotta.backend.url", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("yotta.backend.url");
        server.stop();
    }

    private static WorkOrderTemplate template(String name, int type) {
        WorkOrderTemplate template = new WorkOrderTemplate();
        template.templateName = name;
        template.templateType = type;
        return template;
    }

    private static List<String> templateNames(Context context) {
        List<String> names = new ArrayList<>();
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
        Context context = RuntimeEnvironment.getApplication();
        LoginResult login = APIUtils.getAPIService().generateToken("creator@brookside.example", "creator123",
                "password", "application/x-www-form-urlencoded", "utf-8").execute().body();
        new LoginController(context).saveLogin(login);
        PrefManager.saveString(context, "TOKEN", login.access_token);
        PrefManager.saveInt(context, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex());
        // Templates of the service in use are replaced; those of projects stay.
        new WOController(context).saveWOTemplates(Arrays.asList(template("Old maintenance", 0), template("Kept project", 1)));

        Intent intent = new Intent(context, LoadingActivity.class).putExtra(LoadingActivity.API_LOAD_TYPE, 1005);
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        long deadline = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(activity.isFinishing());
        assertEquals(1005, shadowOf(activity).getResultCode());
        assertEquals(2, new ZoneController(context).getAllZones().size());
        assertTrue(new SiteController(context).getAllSites().size() > 0);
        List<String> departments = new ArrayList<>();
        for (WorkOrderDepartments department : new DepartmentsController(context).getAllDepartments()) {
            departments.add(department.departmentName);
        }
        assertEquals(Arrays.asList("Facilities", "IT"), departments);
        List<WorkOrderCategories> facilities = new CategoryController(context).getCateogiesByDepartment(1);
        assertEquals(2, facilities.size());
        assertEquals("Facilities", new DepartmentsController(context).getDepartment("1").departmentName);
        List<String> templates = templateNames(context);
        assertEquals(2, templates.size());
        assertTrue(templates.containsAll(Arrays.asList("Kept project", "Routine maintenance")));
        assertTrue(new ItemsController(context).getAllListItems().size() > 0);
        assertEquals(2, new ItemsController(context).getMeasurements().size());
    }
}
