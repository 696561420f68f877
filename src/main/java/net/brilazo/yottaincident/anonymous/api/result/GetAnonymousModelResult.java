/*
 * Response type that carries an integer result code, an InspectionModel and a list of Site objects
 * in addition to the base result fields.
 */
package net.brilazo.yottaincident.anonymous.api.result;

import java.util.List;

import net.brilazo.yottaincident.api.result.BaseResult;
import net.brilazo.yottaincident.inspection.model.InspectionModel;
import net.brilazo.yottaincident.model.Site;

public class GetAnonymousModelResult extends BaseResult {
    public int result;
    public InspectionModel model;
    public List<Site> sites;
}
