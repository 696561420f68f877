/*
 * Task with no background work whose onPostExecute calls the splash screen's goToNextScreen on the
 * main thread once the task has run.
 */
package net.brilazo.yottaincident.asynctasks;

import android.os.AsyncTask;

import net.brilazo.yottaincident.activities.SplashActivity;

public class SetupAsyncTask extends AsyncTask<Void, Void, Void> {

    private SplashActivity mSplashScreen;

    public SetupAsyncTask(SplashActivity splashScreen) {
        mSplashScreen = splashScreen;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Nothing happens off the main thread; returning null simply leads straight to
        // onPostExecute.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        mSplashScreen.goToNextScreen();
    }
}
