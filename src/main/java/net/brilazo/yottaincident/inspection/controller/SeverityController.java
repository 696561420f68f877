/*
 * Reads and writes Severity records through the inherited dbService, finding single records by the
 * severityId column. Lists are saved in one call, and clearing passes the class rather than an
 * object.
 */
package net.brilazo.yottaincident.inspection.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaincident.db.DbController;
import net.brilazo.yottaincident.inspection.model.Severity;

public class SeverityController extends DbController {

    public SeverityController(Context mContext) {
        super(mContext);
    }

    public Severity getSeverity(int severityId) {
        return dbService.getResultById(Severity.class, "severityId", severityId);
    }

    public List<Severity> getAllSeverities() {
        return dbService.getResults(Severity.class);
    }

    public void saveSeverities(List<Severity> severities) {
        dbService.save(severities);
    }

    /**
     * Passes Severity.class to delete, the same call the other controllers use to clear a whole
     * type.
     */
    public void deleteSeverities() {
        dbService.delete(Severity.class);
    }

}
