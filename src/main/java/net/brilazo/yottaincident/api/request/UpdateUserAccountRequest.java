/*
 * Request selecting an account by its integer accountId for the account update call.
 */
package net.brilazo.yottaincident.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class UpdateUserAccountRequest extends AbstractDataRequest {
    public int accountId;
}
