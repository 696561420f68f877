/*
 * Request type for an email call that adds no fields of its own.
 */
package net.brilazo.yottaincident.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class EmailRequest extends AbstractDataRequest {
}
