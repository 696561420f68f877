/*
 * Wraps one SendInspectionEmails object in the emailUsers field, null until the caller assigns it.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaincident.inspection.model.SendInspectionEmails;

public class SendInspectionEmailRequest extends AbstractDataRequest {

  public SendInspectionEmails emailUsers;
}
