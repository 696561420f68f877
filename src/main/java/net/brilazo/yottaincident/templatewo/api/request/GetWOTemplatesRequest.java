/*
 * Declares no fields or methods, so all its behaviour comes from AbstractDataRequest.
 */
package net.brilazo.yottaincident.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetWOTemplatesRequest extends AbstractDataRequest {
}
