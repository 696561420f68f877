/*
 * Stores, looks up and removes Site records through the inherited dbService, either by siteId or
 * grouped by zoneId.
 */
package net.brilazo.yottaincident.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.model.Site;

public class SiteController extends DbController {
   public SiteController(Context context) {
      super(context);
   }

   public void saveSite(Site site) {
      dbService.save(site);
   }

   public Site getSite(String id) {
      return dbService.getResultById(Site.class, "siteId", id);
   }

   public List<Site> getAllSites() {
      return dbService.getResults(Site.class);
   }

   public void deleteSite(Site site) {
      dbService.deleteObject(site);
   }

   public void saveSites(List<Site> sites) {
      dbService.save(sites);
   }

   public void deleteAllSites() {
      dbService.delete(Site.class);
   }

   /**
    * Never returns null: a null or empty lookup yields a new empty list, so a zone without sites
    * iterates as empty.
    */
   public List<Site> getSitesByZone(String zoneId) {
      @SuppressWarnings("unchecked")
      List<Site> sites = (List<Site>) dbService.getResultsById(Site.class, "zoneId", zoneId);
      return (sites != null && sites.size() > 0) ? sites : new ArrayList<Site>();
   }
}
