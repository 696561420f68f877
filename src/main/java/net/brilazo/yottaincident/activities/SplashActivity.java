package net.brilazo.yottaincident.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.brilazo.yottaincident.anonymous.activities.IncidentHomeActivity;
import net.brilazo.yottaincident.asynctasks.SetupAsyncTask;
import net.brilazo.yottaincident.inspection.activities.InspectionHomeActivity;
import net.brilazo.yottaincident.utils.PrefManager;

/**
 * Launcher: runs the setup task, then opens the inspection home for a stored login, else the entry screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SetupAsyncTask(this).execute();
    }

    public void goToNextScreen() {
        boolean loggedIn = PrefManager.getBool(this, "IS_LOGGED_IN", false);
        startActivity(new Intent(this, loggedIn ? InspectionHomeActivity.class : IncidentHomeActivity.class));
        finish();
    }
}
