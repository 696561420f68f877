/*
 * Manages two groups of stored data through the inherited dbService: item categories with their
 * list items, and measurement types.
 */
package net.brilazo.yottaincident.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.model.ItemCategory;
import net.brilazo.yottaincident.model.ListItem;
import net.brilazo.yottaincident.templatewo.model.MeasurementTypes;

public class ItemsController extends DbController {
   public ItemsController(Context context) {
      super(context);
   }

   public ItemCategory getListItemById(String id) {
      return dbService.getResultById(ItemCategory.class, "itemCategoryId", id);
   }

   public List<ItemCategory> getAllListItems() {
      return dbService.getResults(ItemCategory.class);
   }

   public void saveItems(List<ItemCategory> captions) {
      dbService.save(captions);
   }

   /**
    * Clears ListItem rows as well as ItemCategory rows, so a later saveItems starts with neither
    * kind stored.
    */
   public void deleteAllItems() {
      dbService.delete(ItemCategory.class);
      dbService.delete(ListItem.class);
   }

   /**
    * Leaves item categories and list items in place.
    */
   public void deleteAllMeasurements() {
      dbService.delete(MeasurementTypes.class);
   }

   public void saveMeasurementTypes(List<MeasurementTypes> measurements) {
      dbService.save(measurements);
   }

   public List<MeasurementTypes> getMeasurements() {
      return dbService.getResults(MeasurementTypes.class);
   }
}
