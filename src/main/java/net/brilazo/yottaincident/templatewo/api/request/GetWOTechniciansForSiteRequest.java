package net.brilazo.yottaincident.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

/**
 * Identifies the site whose technicians are asked for; siteId goes into the path as given.
 */
public class GetWOTechniciansForSiteRequest extends AbstractDataRequest {
    public String siteId;
}
