/*
 * Carries a single InspectionModelId string, which is null unless the caller sets it.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class NewInspectionRequest extends AbstractDataRequest{

  public String InspectionModelId;
}
