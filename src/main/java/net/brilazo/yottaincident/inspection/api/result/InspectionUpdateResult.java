/*
 * Extends BaseResult with a single inspection carried in the public data field.
 */
package net.brilazo.yottaincident.inspection.api.result;

import net.brilazo.yottaincident.api.result.BaseResult;
import net.brilazo.yottaincident.inspection.model.Inspection;

public class InspectionUpdateResult extends BaseResult{

    public Inspection data;
}
