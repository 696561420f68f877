/*
 * Keeps the signed-in user's state in plain fields of the Application object: profile, access
 * token, user name, the current inspection and its models, the project inspection, whether the
 * inspection belongs to a project, and the current work order. Screens reach it through
 * BaseActivity.getApp(), and BaseActivity.cleanUpAndRelogin sets the profile, token and current
 * inspection back to null on sign out. Nothing here is written to storage, so every field is empty
 * again after the process restarts. onCreate also registers the notification channel that
 * inspection submission posts to, on Android O and newer.
 */
package net.brilazo.yottaincident;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import java.util.List;

import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionModel;
import net.brilazo.yottaincident.model.UserProfile;
import net.brilazo.yottaincident.projectInspections.model.ProjectInspection;
import net.brilazo.yottaincident.templatewo.model.WorkOrder;

/**
 * Holds the signed-in session in memory: profile, token and the inspection being worked on.
 */
public class YottaApplication extends Application {

    private UserProfile profile;
    private String accessToken;
    private String userName;
    private Inspection currentInspection;
    private List<InspectionModel> models;
    private ProjectInspection projectInspection;
    /**
     * True when the current inspection is run for the project held in projectInspection rather
     * than on its own.
     */
    private boolean inspectionForProject;
    private WorkOrder currentWO;

    @Override
    public void onCreate() {
        super.onCreate();
        // SubmitInspectionService posts its progress to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getSystemService can return null, and the channel is then skipped instead of
            // throwing.
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                // Creating a channel whose id already exists does not add a second one, so doing
                // this on every process start is harmless; IMPORTANCE_LOW shows progress without a
                // sound.
                manager.createNotificationChannel(new NotificationChannel("submit_inspection",
                        getString(R.string.submit_channel_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    public UserProfile getProfile() {
        return profile;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Inspection getCurrentInspection() {
        return currentInspection;
    }

    public void setCurrentInspection(Inspection currentInspection) {
        this.currentInspection = currentInspection;
    }

    public void setModels(List<InspectionModel> models) {
        this.models = models;
    }

    public ProjectInspection getProjectInspection() {
        return projectInspection;
    }

    public void setProjectInspection(ProjectInspection projectInspection) {
        this.projectInspection = projectInspection;
    }

    public boolean isInspectionForProject() {
        return inspectionForProject;
    }

    public void setInspectionForProject(boolean inspectionForProject) {
        this.inspectionForProject = inspectionForProject;
    }

    public WorkOrder getCurrentWO() {
        return currentWO;
    }
}
