/*
 * Reads, saves and clears stored WorkOrderCategories through the dbService inherited from
 * DbController. Single rows are looked up by workOrderCategoryId and lists are filtered by
 * departmentId.
 */
package net.brilazo.yottaincident.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.templatewo.model.WorkOrderCategories;

public class CategoryController extends DbController {
   public CategoryController(Context context) {
      super(context);
   }

   public WorkOrderCategories getCaterogy(String id) {
      return dbService.getResultById(WorkOrderCategories.class, "workOrderCategoryId", id);
   }

   public List<WorkOrderCategories> getAllCategories() {
      return dbService.getResults(WorkOrderCategories.class);
   }

   public void saveCategories(List<WorkOrderCategories> captions) {
      dbService.save(captions);
   }

   public void deleteAllCategories() {
      dbService.delete(WorkOrderCategories.class);
   }

   /**
    * Never returns null: a null or empty result becomes a new empty ArrayList, so callers can
    * iterate without a check.
    */
   public ArrayList<WorkOrderCategories> getCateogiesByDepartment(int id) {
      ArrayList<WorkOrderCategories> data =
         (ArrayList<WorkOrderCategories>)dbService.getResultsById(WorkOrderCategories.class, "departmentId", id);
      return (data != null && data.size() > 0) ? data : new ArrayList<>();
   }
}
