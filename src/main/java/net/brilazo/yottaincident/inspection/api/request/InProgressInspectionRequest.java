/*
 * Empty subclass of AbstractDataRequest with no fields of its own.
 */
package net.brilazo.yottaincident.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class InProgressInspectionRequest extends AbstractDataRequest {

}
