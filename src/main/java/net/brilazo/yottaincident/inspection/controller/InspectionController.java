/*
 * Gives the app one place to read and write inspections, inspection models and anonymous
 * references in the local database, passing every call to the dbService inherited from
 * DbController. Single lookups pass a column name and a value to dbService. The list queries load
 * all inspections and filter them in memory by projectInspectionId, flag and anonymity: standalone
 * inspections have a null projectInspectionId and project inspections carry one.
 */
package net.brilazo.yottaincident.inspection.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionModel;
import net.brilazo.yottaincident.model.AnonymousReference;
import net.brilazo.yottaincident.utils.YLog;

public class InspectionController extends DbController {

    public InspectionController(Context mContext) {
        super(mContext);
    }


    public void saveInspection(Inspection inspection) {
        dbService.save(inspection);
    }

    public Inspection getInspection(int inspectionId) {
        return dbService.getResultById(Inspection.class, "inspectionId", inspectionId);
    }

    /**
     * Reuses the id lookup with the inspectionName column, so here the name serves as the key.
     */
    public Inspection getInspectionByName(String inspectionName) {
        return dbService.getResultById(Inspection.class, "inspectionName", inspectionName);
    }

    public List<Inspection> getAllInspections() {
        return dbService.getResults(Inspection.class);
    }

    public void deleteInspection(Inspection inspection) {
        dbService.deleteObject(inspection);
    }

    /**
     * The identifier is matched against inspectionName through getInspectionByName. When that
     * lookup gives null, nothing is deleted or logged.
     */
    public void deleteInspectionWithId(String identifier){
        Inspection inspection = getInspectionByName(identifier);
        if(inspection != null) {
            dbService.deleteObject(inspection);
            YLog.d("Inspection", "deleted"+ inspection.inspectionName);
        }
    }

    public List<InspectionModel>  getInspectionModels(){
        return dbService.getResults(InspectionModel.class);
    }

    public void saveInspectionModels(List<InspectionModel> models) {
        dbService.save(models);
    }

    public InspectionModel getInspectionMode(String modelId) {
        return dbService.getResultById(InspectionModel.class, "accountInspectionModelId", modelId);
    }

    public void deleteAllModels(){
        dbService.delete(InspectionModel.class);
    }

    public void deleteAllInspections(){
        dbService.delete(Inspection.class);
    }


    /**
     * Keeps only inspections with no projectInspectionId, a flag equal to inspectionState and
     * isAnonymousIncident false. With inspectionState 2, an inspection with flag 2 and a null
     * projectInspectionId is returned, but the same record marked anonymous is skipped. Returns an
     * empty list when nothing matches.
     */
    public List<Inspection> getInspectionsForState(int inspectionState){
            ArrayList<Inspection> inspections = new ArrayList<Inspection>();
        List<Inspection> allInspections = getAllInspections();
        for(Inspection inspection : allInspections){
            if(inspection.projectInspectionId == null && inspection.flag==inspectionState && !inspection.isAnonymousIncident ){
                inspections.add(inspection);
            }
        }
        return inspections;
    }

    /**
     * Project counterpart of getInspectionsForState: it needs a non-null projectInspectionId and
     * the given flag, and it does not exclude anonymous incidents.
     */
    public List<Inspection> getInspectionsForProject(int inspectionState){
        ArrayList<Inspection> inspections = new ArrayList<Inspection>();
        List<Inspection> allInspections = getAllInspections();
        for(Inspection inspection : allInspections){
            if(inspection.projectInspectionId != null && inspection.flag==inspectionState){
                inspections.add(inspection);
            }
        }
        return inspections;
    }

    /**
     * Project ids are compared ignoring case. A null or empty stored list gives an empty result
     * rather than null.
     */
    public List<Inspection> getDraftsForProject(String projectId){
        ArrayList<Inspection> inspections = new ArrayList<Inspection>();
        List<Inspection> allInspections = getAllInspections();
        if(allInspections!= null) {
            if (allInspections.size() > 0) {
                for (Inspection inspection : allInspections) {
                    if (inspection.projectInspectionId != null && inspection.projectInspectionId.equalsIgnoreCase(projectId)) {
                        // draft (0) or retake (5) states
                        if (inspection.flag == 0 ||
                                inspection.flag == 5)
                            inspections.add(inspection);
                    }
                }
            }
        }
        return inspections;
    }

    /**
     * This method differs from getModelsforProjectInspections only in the modelType value it
     * passes, "0" here and "1" there, both as strings.
     */
    public List<InspectionModel> getModelsforInspections(){
        return dbService.getResultsById(InspectionModel.class, "modelType", "0");
    }

    public List<InspectionModel> getModelsforProjectInspections(){
        return dbService.getResultsById(InspectionModel.class, "modelType", "1");
    }

    public List<AnonymousReference> getAllReferences() {
        return dbService.getResults(AnonymousReference.class);
    }

    public void saveReference(AnonymousReference reference) {
        dbService.save(reference);
    }

    public void deleteReference(AnonymousReference reference) {
        dbService.deleteObject(reference);
    }

    public void deleteAllReferences(){
        dbService.delete(AnonymousReference.class);
    }



}
