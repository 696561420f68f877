package net.brilazo.yottaincident.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.brilazo.yottaincident.anonymous.activities.IncidentHomeActivity;
import net.brilazo.yottaincident.asynctasks.SetupAsyncTask;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.utils.PrefManager;

/**
 * Launcher: runs the setup task, notes an app update (APP_UPDATED) when the installed version code differs from
 * the stored one, then opens the inspection home for a stored login, else the entry screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SetupAsyncTask(this).execute();
    }

    public void goToNextScreen() {
        try {
            int installedCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            int savedCode = PrefManager.getInt(this, "VERSION_CODE", 0);
            if (savedCode != 0 && savedCode != installedCode)
                PrefManager.saveBool(this, "APP_UPDATED", true);
            PrefManager.saveInt(this, "VERSION_CODE", installedCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean loggedIn = PrefManager.getBool(this, "IS_LOGGED_IN", false);
        startActivity(new Intent(this, loggedIn ? InspectionHomeActivity.class : IncidentHomeActivity.class));
        finish();
    }
}
