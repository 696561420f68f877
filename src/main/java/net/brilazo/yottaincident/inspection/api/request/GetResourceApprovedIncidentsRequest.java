/*
 * Pairs a resource id string with a numeric inspection id; unset fields stay null and 0.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetResourceApprovedIncidentsRequest extends AbstractDataRequest {

  public String resourceId;
  public int inspectionId;
}
