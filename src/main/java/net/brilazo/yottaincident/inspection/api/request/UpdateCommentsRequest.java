/*
 * Carries a single IncidentComments object, which is null until the caller sets it.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaincident.inspection.model.IncidentComments;

public class UpdateCommentsRequest extends AbstractDataRequest{
  public IncidentComments incidentComments;
}
