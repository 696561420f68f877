/*
 * Carries one inspection id as an int, which is 0 unless assigned.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetInspectionRequest extends AbstractDataRequest {
  public int inspectionId;
}
