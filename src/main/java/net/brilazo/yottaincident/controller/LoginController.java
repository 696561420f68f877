/*
 * Keeps the stored LoginResult and reads its access token through the inherited dbService.
 */
package net.brilazo.yottaincident.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaincident.api.result.LoginResult;
import net.brilazo.yottaincident.db.DbController;

public class LoginController extends DbController {

   public LoginController(Context context) {
      super(context);
   }

   /**
    * Deletes any existing LoginResult rows before saving, so getLoginResult, which reads the first
    * row, sees this one.
    */
   public void saveLogin(LoginResult loginResult) {
      if (dbService.getResults(LoginResult.class).size() > 0)
         dbService.delete(LoginResult.class);
      dbService.save(loginResult);
   }

   public LoginResult getLoginResult() {
      List<LoginResult> logins = dbService.getResults(LoginResult.class);
      if (logins != null && logins.size() > 0)
         return logins.get(0);
      else
         return null;
   }

   public String getAccessToken() {
      // Returns an empty string when nothing is stored; otherwise it queries a second time and
      // reads access_token.
      return (getLoginResult() == null) ? "" : getLoginResult().access_token;
   }

   /**
    * Saves without clearing earlier rows, unlike saveLogin.
    */
   public void saveTokenDetails(LoginResult result) {
      dbService.save(result);
   }

   public void cleanLoginDetails() {
      dbService.delete(LoginResult.class);
   }
}
