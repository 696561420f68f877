/*
 * Request for the forgotten-password call, carrying only the address in emailId.
 */
package net.brilazo.yottaincident.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class ForgotPasswordRequest extends AbstractDataRequest {
    public String emailId;
}
