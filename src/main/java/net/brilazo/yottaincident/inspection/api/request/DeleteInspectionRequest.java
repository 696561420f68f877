/*
 * Names one inspection by its numeric id, which stays 0 until set.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class DeleteInspectionRequest extends AbstractDataRequest {

  public int inspectionId;
}
