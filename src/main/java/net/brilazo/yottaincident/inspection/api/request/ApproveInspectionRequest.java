/*
 * Carries an inspection, its activity state and a free-form data string; all three are public and
 * null until the caller fills them.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaincident.inspection.model.Inspection;
import net.brilazo.yottaincident.inspection.model.InspectionActivity;

public class ApproveInspectionRequest extends AbstractDataRequest {

  public String data;
  public Inspection inspection;
  public InspectionActivity inspectionState;
}
