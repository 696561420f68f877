/*
 * Stores and reads the UserProfile and ApplicationEssentials through the inherited dbService; each
 * getter returns the first stored row, or null when there is none. YottaStorageService calls
 * getEssentials at construction. A null result there makes it fall back to the resource
 * credentials and its default bucket.
 */
package net.brilazo.yottaincident.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.model.ApplicationEssentials;
import net.brilazo.yottaincident.model.UserProfile;

public class ProfileController extends DbController {

   public ProfileController(Context context) {
      super(context);
   }

   public void saveProfile(UserProfile profile) {
      dbService.save(profile);
   }

   public UserProfile getProfile() {
      List<UserProfile> profiles = dbService.getResults(UserProfile.class);
      if (profiles != null && profiles.size() > 0)
         return profiles.get(0);
      else
         return null;
   }

   public void saveEssentials(ApplicationEssentials essentials) {
      dbService.save(essentials);
   }

   /**
    * Returns null, not an empty object, when no rows exist.
    */
   public ApplicationEssentials getEssentials() {
      List<ApplicationEssentials> essentials = dbService.getResults(ApplicationEssentials.class);
      if (essentials != null && essentials.size() > 0)
         return essentials.get(0);
      else
         return null;
   }

   public void deleteAllProfiles() {
      dbService.delete(UserProfile.class);
   }

   public void deleteProfile(UserProfile up) {
      dbService.deleteObject(up);
   }

   public void deleteEssentials() {
      dbService.delete(ApplicationEssentials.class);
   }
}
