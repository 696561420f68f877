/*
 * Saves and deletes work order templates and work orders through the inherited dbService.
 * Templates can be deleted for the whole table or for one templateType only. Deleting by type
 * fetches the rows with a field query and removes them one by one, so the maintenance and project
 * lists can be refreshed apart.
 */
package net.brilazo.yottaincident.templatewo.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.templatewo.model.WorkOrder;
import net.brilazo.yottaincident.templatewo.model.WorkOrderTemplate;

/**
 * Stores work order templates and work orders through the inherited dbService. Templates carry
 * the templateType they were downloaded for: 0 maintenance, 1 projects.
 */
public class WOController extends DbController {

    private static final int TEMPLATE_TYPE_MAINTENANCE = 0;
    private static final int TEMPLATE_TYPE_PROJECTS = 1;

    public WOController(Context context) {
        super(context);
    }

    public void saveWOTemplates(List<WorkOrderTemplate> templates) {
        dbService.save(templates);
    }

    public void deleteAllWOTemplates() {
        dbService.delete(WorkOrderTemplate.class);
    }

    public void deleteAllWorkOrders() {
        dbService.delete(WorkOrder.class);
    }

    public void deleteTemplatesForMaintenance() {
        deleteTemplates(TEMPLATE_TYPE_MAINTENANCE);
    }

    public void deleteTemplatesForProjects() {
        deleteTemplates(TEMPLATE_TYPE_PROJECTS);
    }

    /**
     * Queries the rows whose templateType field equals the value, for example 1 for projects, and
     * deletes each one; a null result counts as nothing to delete.
     */
    private void deleteTemplates(int templateType) {
        List<WorkOrderTemplate> templates = dbService.getResultsById(WorkOrderTemplate.class, "templateType", templateType);
        if (templates != null) {
            for (WorkOrderTemplate template : templates) {
                dbService.deleteObject(template);
            }
        }
    }
}
