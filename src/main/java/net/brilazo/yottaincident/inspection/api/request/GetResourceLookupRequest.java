/*
 * Carries a resource string, a site id and an inspection id; unset values stay null, null and 0.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetResourceLookupRequest extends AbstractDataRequest {

  public String resource;
  public int inspectionId;
  public String siteId;
}
