/*
 * Supplies inspection models to an adapter-backed list, with one row per model showing its
 * description. The first constructor loads the controller's models for inspections. The second
 * loads the project-inspection models and keeps only those whose `accountInspectionModelId`
 * matches one of the given projects, ignoring case. `getPosition` maps a model back to its row so
 * a caller can preselect it.
 */
package net.brilazo.yottaincident.inspection.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.adapter.YottaBaseAdapter;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.inspection.model.InspectionModel;
import net.brilazo.yottaincident.projectInspections.model.ProjectModel;

public class InspectionsModelAdapter extends YottaBaseAdapter{

    private List<InspectionModel> list;
    private InspectionController controller;

    public InspectionsModelAdapter(Context context) {
        super(context);
        controller = new InspectionController(context);
        list = new ArrayList<>();
        // A null result from the controller leaves the list empty.
        List<InspectionModel> models = controller.getModelsforInspections();
        if(models != null)
        list.addAll(models);
    }

    public InspectionsModelAdapter(Context context, List<ProjectModel> projectModels){
        super(context);
        controller = new InspectionController(context);
        list = new ArrayList<>();
        // `getModelsFilter` always returns a list, at worst an empty one.
        list.addAll(getModelsFilter(projectModels));
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public InspectionModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates only when there is no recycled view. A recycled view just gets its text replaced.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.zone_list_adapter_item,
                    parent, false);

        }

        TextView inspection = (TextView) view
                .findViewById(R.id.zone_name);
        InspectionModel zone = getItem(position);
        inspection.setText(zone.description);

        return view;
    }

    /**
     * Uses `equals` through `indexOf`, so it returns -1 when the model is not in the list.
     */
    public int getPosition(InspectionModel zone){
        return list.indexOf(zone);
    }

    /**
     * Null models or projects give an empty list. The inner loop stops at the first matching
     * project, so each model is added at most once, in controller order. For example, models A, B
     * and C with projects holding B's and C's ids give [B, C].
     */
    public ArrayList<InspectionModel> getModelsFilter(List<ProjectModel> projectModels){
        List<InspectionModel> models = controller.getModelsforProjectInspections();
        ArrayList<InspectionModel> modelList = new ArrayList<>();

        if(models != null && projectModels != null){
            for(InspectionModel inspection : models){
                for(ProjectModel project : projectModels){
                    // The model's own id must be non-null here. A null project id makes
                    // `equalsIgnoreCase` return false.
                    if(inspection.accountInspectionModelId.equalsIgnoreCase(project.accountInspectionModelId)){
                        modelList.add(inspection);
                        break;
                    }
                }
            }
        }
        return modelList;
    }
}
