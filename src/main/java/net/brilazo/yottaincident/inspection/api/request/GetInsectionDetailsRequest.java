/*
 * Holds an inspection id as a string, unlike the int id GetInspectionRequest uses.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetInsectionDetailsRequest extends AbstractDataRequest {
  public String inspectionId;
}
