/*
 * Reads, saves and clears stored WorkOrderDepartments through the inherited dbService.
 * getDepartment looks a row up by departmentId, the same field CategoryController filters
 * categories on.
 */
package net.brilazo.yottaincident.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.templatewo.model.WorkOrderDepartments;

public class DepartmentsController extends DbController {
   public DepartmentsController(Context context) {
      super(context);
   }

   public WorkOrderDepartments getDepartment(String id) {
      return dbService.getResultById(WorkOrderDepartments.class, "departmentId", id);
   }

   public List<WorkOrderDepartments> getAllDepartments() {
      return dbService.getResults(WorkOrderDepartments.class);
   }

   public void saveDepartments(List<WorkOrderDepartments> captions) {
      dbService.save(captions);
   }

   /**
    * Removes every stored department; stored categories are left untouched.
    */
   public void deleteAllDepartments() {
      dbService.delete(WorkOrderDepartments.class);
   }
}
