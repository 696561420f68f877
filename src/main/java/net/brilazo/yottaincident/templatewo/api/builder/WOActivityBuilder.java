package net.brilazo.yottaincident.templatewo.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Type;

import net.brilazo.yottaincident.api.builder.UrlBuilder;
import net.brilazo.yottaincident.api.builder.YottaBaseBuilder;
import net.brilazo.yottaincident.templatewo.api.request.GetWOTechniciansForSiteRequest;

/**
 * Sends the calls made while working on a work order, such as finding who can be assigned.
 */
public class WOActivityBuilder<T> extends YottaBaseBuilder<T> {

    public enum WOActivityType {
        // the technicians of the request's site, for the service in use
        GET_ASSIGNEE_FOR_SITE
    }

    public WOActivityBuilder(OnRequestListener onRequestListener, Type objectClass) {
        super(onRequestListener, objectClass);
    }

    @Override
    public void executeRequest(AbstractDataRequest request, AsyncHttpClient client) {
        if (request.requestType == WOActivityType.GET_ASSIGNEE_FOR_SITE) {
            String siteId = ((GetWOTechniciansForSiteRequest) request).siteId;
            client.get(request.context, UrlBuilder.getTechniciansForSite(siteId, getServiceInUse(request.context)),
                    getAuthorisationHeader(request.context), null, this);
        }
    }
}
