/*
 * Background WorkManager job that wipes locally stored zones, sites, inspection models and
 * inspections, work-order templates and work orders, departments and categories, then posts a
 * CleanStorage event on the default EventBus. Each controller is built from the stored context and
 * asked to delete everything it holds, one after another on the worker thread. The job reports
 * success unconditionally, because no delete call's outcome is checked.
 */
package net.brilazo.yottaincident.asynctasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import net.brilazo.yottaincident.controller.CategoryController;
import net.brilazo.yottaincident.controller.DepartmentsController;
import net.brilazo.yottaincident.controller.SiteController;
import net.brilazo.yottaincident.controller.ZoneController;
import net.brilazo.yottaincident.events.CleanStorage;
import net.brilazo.yottaincident.inspection.controller.InspectionController;
import net.brilazo.yottaincident.templatewo.controller.WOController;
import net.brilazo.yottaincident.utils.YLog;

import org.greenrobot.eventbus.EventBus;

public class DataCleaner extends Worker {

    /**
     * Context from the constructor, used to build each controller inside doWork.
     */
    private Context mContext;

    public DataCleaner(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        ZoneController zoneController = new ZoneController(mContext);
        zoneController.deleteAllZones();

        SiteController siteController = new SiteController(mContext);
        siteController.deleteAllSites();

        InspectionController inspectionController = new InspectionController(mContext);
        inspectionController.deleteAllModels();
        inspectionController.deleteAllInspections();

        WOController woController = new WOController(mContext);
        woController.deleteAllWOTemplates();
        woController.deleteAllWorkOrders();

        YLog.d("Work in progress", "Clearing Data");

        DepartmentsController departmentsController = new DepartmentsController(mContext);
        departmentsController.deleteAllDepartments();

        CategoryController categoryController = new CategoryController(mContext);
        categoryController.deleteAllCategories();

        // Posted only after every delete call has returned, so subscribers are notified once all
        // of them have run.
        CleanStorage cleanStorage = new CleanStorage();
        EventBus.getDefault().post(cleanStorage);

        return Result.success();
    }
}
