/*
 * Takes a new inspection through the metadata screen and back. On the home screen's first start,
 * the loading screen downloads models, zones and sites. The add button then opens the metadata
 * screen, where choosing a name, model, zone and site saves a draft and moves on to the inspection
 * screen. The test next adds a signature answer to that draft and reopens the metadata from the
 * inspection's edit menu. It switches the model after confirming and checks that the draft keeps
 * its site, takes the new model's questions and loses the old answer file. Drafts are read back
 * through InspectionController with state 0.
 */
package net.brilazo.yottaincident.inspection.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;



import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import net.brilazo.yottaincident.Backend;
import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.activities.LoadingActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.PossibleAnswer;

/** A new inspection from the home's add button (zone, site, model), then its metadata edited. */
@RunWith(RobolectricTestRunner.class)
public class InspectionMetaDataActivityTest {

    @Rule
    public Backend backend = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Selects the entry whose text equals item and idles the main looper so selection listeners
     * run. An item that is not offered fails the test.
     */
    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /**
     * Builds the metadata screen from the given intent and waits until its main container is
     * VISIBLE before anyone reads or fills its fields.
     */
    private static InspectionMetaDataActivity open(Intent intent) throws Exception {
        InspectionMetaDataActivity meta = Robolectric.buildActivity(InspectionMetaDataActivity.class, intent).setup().get();
        Backend.waitFor(() -> meta.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        return meta;
    }

    @Test
    public void aNewInspectionIsSavedWithItsModelAndSiteThenItsModelChanged() throws Exception {
        Backend.logIn("creator@brookside.example", "creator123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        InspectionHomeActivity home = Robolectric.buildActivity(InspectionHomeActivity.class).setup().get();
        // The first start downloads the models, zones and sites.
        Intent load = shadowOf(home).getNextStartedActivityForResult().intent;
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, load).setup().get();
        Backend.waitFor(loading::isFinishing);
        shadowOf(home).receiveResult(load, 1006, null);

        home.findViewById(R.id.inspection_add).performClick();
        InspectionMetaDataActivity meta = open(shadowOf(home).getNextStartedActivity());
        ((EditText) meta.findViewById(R.id.inspection_name)).setText("Gym check");
        select(meta.findViewById(R.id.inspection_type), "Site Safety Inspection");
        select(meta.findViewById(R.id.inspection_zone), "South Zone");
        select(meta.findViewById(R.id.inspection_site), "Brookside High School");
        meta.findViewById(R.id.inspection_meta_data_edit_ok).performClick();
        Intent next = Backend.next(meta);
        assertEquals(NewInspectionActivity.class.getName(), next.getComponent().getClassName());

        // After the first save, exactly one inspection comes back for state 0.
        List<Inspection> drafts = new InspectionController(context).getInspectionsForState(0);
        assertEquals(1, drafts.size());
        Inspection saved = drafts.get(0);
        assertEquals("Gym check", saved.inspectionName);
        // The model and site ids are stored as strings, so they are compared with "11" and "3".
        assertEquals("11", saved.accountInspectionModelId);
        assertEquals("Site Safety Inspection", saved.accountInspectionModel);
        assertEquals("3", saved.siteId);
        assertEquals("South Zone", saved.zone);
        // The draft holds the chosen model's three question categories.
        assertEquals(3, saved.accountQuestionCategories.size());
        // Signed (as SignatureQuestionView keeps it: the file in signatureLocalUrl, the name in temperatureAnswer).
        File signature = File.createTempFile("sign", ".png");
        PossibleAnswer signed = new PossibleAnswer();
        signed.signatureLocalUrl = signature.getPath();
        signed.temperatureAnswer = "Carla Reyes";
        // The answer goes on the third question of the third category and is saved, so the later
        // model change has an answer file to discard.
        saved.accountQuestionCategories.get(2).accountQuestions.get(2).accountPossibleAnswers.add(signed);
        new InspectionController(context).saveInspection(saved);

        // The inspection's own screen offers its metadata for editing; a model change asks first.
        NewInspectionActivity inspection = Robolectric.buildActivity(NewInspectionActivity.class, next).setup().get();
        // The edit item is clicked inside the wait, repeating until the inspection screen is
        // finishing, which shows the click took effect.
        Backend.waitFor(() -> {
            shadowOf(inspection).clickMenuItem(R.id.action_edit_inspection);
            return inspection.isFinishing();
        });
        meta = open(shadowOf(inspection).getNextStartedActivity());
        assertEquals("Gym check", ((EditText) meta.findViewById(R.id.inspection_name)).getText().toString());
        // The reopened screen shows the saved name and site.
        assertEquals("Brookside High School", ((Spinner) meta.findViewById(R.id.inspection_site)).getSelectedItem().toString());
        select(meta.findViewById(R.id.inspection_type), "Incident Report");
        meta.findViewById(R.id.inspection_meta_data_edit_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.next(meta);

        drafts = new InspectionController(context).getInspectionsForState(0);
        // There is still one draft, so the change updated the same inspection instead of adding
        // one.
        assertEquals(1, drafts.size());
        assertEquals("12", drafts.get(0).accountInspectionModelId);
        // The site survives the model change.
        assertEquals("3", drafts.get(0).siteId);
        // The first question now comes from the new model's categories.
        assertEquals("What happened?", drafts.get(0).accountQuestionCategories.get(0).accountQuestions.get(0).description);
        // The old model's answer files go with it.
        assertFalse(signature.exists());
    }
}
