/*
 * Carries a single incident id as text; it is null if never set.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetInfoQuestionRequest extends AbstractDataRequest {

  public String incidentId;
}
