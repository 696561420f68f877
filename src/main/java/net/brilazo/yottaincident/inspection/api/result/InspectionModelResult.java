/*
 * Wraps a list of inspections in a public data field without extending BaseResult.
 */
package net.brilazo.yottaincident.inspection.api.result;

import java.util.List;

import net.brilazo.yottaincident.inspection.model.Inspection;

public class InspectionModelResult {

    public List<Inspection> data;

}
