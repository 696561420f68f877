/*
 * Checks in one test how InspectionController saves, updates, queries and deletes records in its
 * local store. Inspections and models are saved through one controller and read back both through
 * it and through fresh controllers built on the same application context, so rows must outlast a
 * single controller instance. The steps run in a fixed order, and each assertion depends on the
 * rows that the earlier steps left behind.
 */
package net.brilazo.yottaincident.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local store behind every controller, through InspectionController. */
@RunWith(RobolectricTestRunner.class)
public class DbControllerTest {

    /**
     * Builds an inspection that has never been stored and carries only an id and a name, so the
     * test can make objects the store has never seen.
     */
    private static Inspection inspection(int id, String name) {
        Inspection inspection = new Inspection();
        inspection.inspectionId = id;
        inspection.inspectionName = name;
        return inspection;
    }

    /**
     * Builds an unsaved model with only its id and its string modelType set.
     */
    private static InspectionModel model(String id, String type) {
        InspectionModel model = new InspectionModel();
        model.accountInspectionModelId = id;
        model.modelType = type;
        return model;
    }

    @Test
    public void saveUpdateQueryDelete() {
        Context context = RuntimeEnvironment.getApplication();
        InspectionController controller = new InspectionController(context);

        // Saving the same object again updates its row instead of adding one.
        Inspection draft = inspection(7, "draft");
        controller.saveInspection(draft);
        draft.notes = "edited";
        controller.saveInspection(draft);
        controller.saveInspection(inspection(8, "other"));
        // A fresh controller counts 2, not 3, because the second save of draft replaced its row,
        // and reading through a new instance shows the change reached the store.
        assertEquals(2, new InspectionController(context).getAllInspections().size());
        assertEquals("edited", new InspectionController(context).getInspection(7).notes);
        // assertSame requires the name lookup, through the controller that saved it, to return the
        // very instance that was saved.
        assertSame(draft, controller.getInspectionByName("draft"));
        // An id that was never saved yields null.
        assertNull(controller.getInspection(9));

        // Field matches are typed: modelType is a String, so "0" matches and 0 would not.
        controller.saveInspectionModels(Arrays.asList(model("m1", "0"), model("m2", "1"), model("m3", "0")));
        // Two of the three models have modelType "0", so this query is expected to return 2, and
        // m2 is the only "1" model.
        assertEquals(2, controller.getModelsforInspections().size());
        assertEquals("m2", controller.getModelsforProjectInspections().get(0).accountInspectionModelId);
        assertEquals("1", controller.getInspectionMode("m2").modelType);

        // deleteObject removes only a stored object; an unsaved one deletes nothing.
        controller.deleteInspection(inspection(7, "draft"));
        assertEquals(2, controller.getAllInspections().size());
        // Deleting the object read back from the store does remove it, which leaves only
        // inspection 7.
        controller.deleteInspection(controller.getInspection(8));
        assertEquals(1, controller.getAllInspections().size());

        // Deleting by class leaves other classes alone.
        controller.deleteAllInspections();
        assertEquals(0, controller.getAllInspections().size());
        // All three models remain, so deleteAllInspections removed rows of the inspection class
        // only.
        assertEquals(3, controller.getInspectionModels().size());
    }
}
