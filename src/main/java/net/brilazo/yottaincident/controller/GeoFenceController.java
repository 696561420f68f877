/*
 * Stores, looks up and removes GeoLocation records through the inherited dbService, either one at
 * a time or as a whole set.
 */
package net.brilazo.yottaincident.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.model.GeoLocation;

public class GeoFenceController extends DbController{

   public GeoFenceController(Context context) {
      super(context);
   }

   public void saveGeoFence(GeoLocation geoFence) {
      dbService.save(geoFence);
   }

   /**
    * Returns a single GeoLocation for the given siteId.
    */
   public GeoLocation getGeoLocationBySite(String siteId) {
      return dbService.getResultById(GeoLocation.class, "siteId", siteId);
   }

   public List<GeoLocation> getAllGeoLocations() {
      return dbService.getResults(GeoLocation.class);
   }

   public void deleteGeoLocation(GeoLocation geo) {
      dbService.deleteObject(geo);
   }

   public void saveGeoLocations(List<GeoLocation> captions) {
      dbService.save(captions);
   }

   public void deleteAllGeoLocations() {
      dbService.delete(GeoLocation.class);
   }
}
