/*
 * Bundles an inspection object with a free-form data string; both are public and null until set.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaincident.inspection.model.Inspection;

public class MakeMyInprogressRequest extends AbstractDataRequest {

  public String data;
  public Inspection inspection;

}
