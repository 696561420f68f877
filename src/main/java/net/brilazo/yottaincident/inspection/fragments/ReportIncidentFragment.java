/*
 * Lets the user pick an inspection model from a spinner and starts a new generic-form inspection
 * from it. onCreateView loads the models from an InspectionController into the spinner. Pressing
 * the update_site button builds an Inspection from the selected model, makes it the application's
 * current inspection, saves it through the controller and opens NewInspectionActivity. The cancel
 * button only closes the dialog. The spinner adapter is filled from modelsList in the same order,
 * so a spinner position indexes straight into that list.
 */
package net.brilazo.yottaincident.inspection.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.List;
import java.util.Locale;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.YottaApplication;
import net.brilazo.yottaincident.inspection.InspectionUtils;
import net.brilazo.yottaincident.inspection.activities.NewInspectionActivity;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionModel;

public class ReportIncidentFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Spinner modelsSpinner;
    private List<InspectionModel> modelsList;
    private ArrayAdapter<InspectionModel> modelsAdapter;
    private Inspection currentInspection;
    private InspectionUtils inspectionUtils;
    /**
     * Found in onCreateView; showProgress switches it between visible and gone.
     */
    private ProgressBar pb;

    public ReportIncidentFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    public static ReportIncidentFragment newInstance() {
        return new ReportIncidentFragment();
    }

    private boolean loadData = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        // The no-title feature is requested before the view is returned, since a window feature
        // has to be requested before the dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Only the two buttons close the dialog; a touch outside it is ignored.
        getDialog().setCanceledOnTouchOutside(false);
        pb = view.findViewById(R.id.progress);
        modelsSpinner = view.findViewById(R.id.inspection_model);
        view.findViewById(R.id.update_site).setOnClickListener(this);
        view.findViewById(R.id.cancel_update_site).setOnClickListener(this);
        // Created once per fragment instance and kept if onCreateView runs again.
        if (inspectionUtils == null)
            inspectionUtils = new InspectionUtils();
        getIncidentModels();
        return view;
    }

    private void getIncidentModels() {
        modelsList = new InspectionController(getActivity()).getInspectionModels();
        // With a null or empty list the spinner gets no adapter, so its selected position stays
        // invalid and createReport shows the not-valid message.
        if (modelsList != null && modelsList.size() > 0) {
            modelsAdapter = new ArrayAdapter<InspectionModel>(requireActivity(), android.R.layout.simple_list_item_1);
            modelsAdapter.addAll(modelsList);
            modelsSpinner.setAdapter(modelsAdapter);
            modelsSpinner.setOnItemSelectedListener(this);
        }
    }


    private void failAssigment(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        dismiss();
    }

    private void showProgress(boolean visibility) {
        if (visibility) {
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_site) {
            createReport();
        } else if (v.getId() == R.id.cancel_update_site) {
            dismiss();
        }
    }

    private void createReport() {
        // AdapterView reports -1 when nothing is selected; the check below turns that into a null
        // model.
        int position = modelsSpinner.getSelectedItemPosition();
        InspectionModel model = modelsList != null && position >= 0 ? modelsList.get(position) : null;
        if (model != null) {

            Toast.makeText(getActivity(), model.description, Toast.LENGTH_SHORT).show();
            currentInspection = new Inspection();
            currentInspection.setInspectionModel(model, 0);
            // Builds a unique description from the model description and the current time in
            // milliseconds, for example "Fire_123456" for a model described "Fire". Locale.ENGLISH
            // keeps the digits ASCII whatever the device locale is.
            currentInspection.description = String.format(Locale.ENGLISH, "%s_%d", model.description, System.currentTimeMillis());
            // The inspection name reuses the same generated string.
            currentInspection.inspectionName = currentInspection.description;
            // Every inspection created here gets the same fixed site id, site name and zone, and
            // is marked as a generic form.
            currentInspection.siteId = "5528";
            currentInspection.site = "Site 1";
            currentInspection.zone = "Zone 1";
            currentInspection.isGenericForm = true;
            ((YottaApplication) getActivity().getApplication()).setCurrentInspection(currentInspection);
            // The inspection is set as the application's current inspection just above, then
            // persisted, before NewInspectionActivity starts.
            new InspectionController(getActivity()).saveInspection(currentInspection);
            Intent intent = new Intent(getActivity(), NewInspectionActivity.class);
            startActivity(intent);
            dismiss();
        } else {
            Toast.makeText(getActivity(), R.string.not_valid, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Selection changes need no handling, because createReport reads the spinner position only
     * when the button is pressed.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
