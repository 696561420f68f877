/*
 * Holds one model id as a string, null until the caller assigns it.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetAssigneeRequest extends AbstractDataRequest {
  public String accountInspectionModelId;
}
