/*
 * Carries only an InspectionActivity state, unlike ApproveInspectionRequest, which also holds the
 * inspection and a data string.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaincident.inspection.model.InspectionActivity;

public class RejectInspectionRequest extends AbstractDataRequest {

  public InspectionActivity inspectionState;
}
