/*
 * Request for a group email call, scoped by the single siteId string.
 */
package net.brilazo.yottaincident.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GroupEmailRequest extends AbstractDataRequest {
    public String siteId;
}
