/*
 * Stores, looks up by zoneId and removes Zone records through the inherited dbService. Sites are
 * linked to zones through SiteController.getSitesByZone.
 */
package net.brilazo.yottaincident.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.model.Zone;

public class ZoneController extends DbController {

   public ZoneController(Context context) {
      super(context);
   }

   public void saveZone(Zone zone) {
      dbService.save(zone);
   }

   /**
    * Looks the zone up by its zoneId field.
    */
   public Zone getZone(String id) {
      return dbService.getResultById(Zone.class, "zoneId", id);
   }

   public List<Zone> getAllZones() {
      return dbService.getResults(Zone.class);
   }

   public void deleteZone(Zone zone) {
      dbService.deleteObject(zone);
   }

   public void saveZones(List<Zone> zones) {
      dbService.save(zones);
   }

   public void deleteAllZones() {
      dbService.delete(Zone.class);
   }
}
