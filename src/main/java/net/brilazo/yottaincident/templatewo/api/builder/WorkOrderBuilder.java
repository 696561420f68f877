/*
 * Sends the GET call for the work order templates. executeRequest builds the URL from the service
 * in use, read from the request's context. It adds the authorisation header and passes this
 * builder as the response handler; any other request type sends nothing.
 */
package net.brilazo.yottaincident.templatewo.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Type;

import net.brilazo.yottaincident.api.builder.UrlBuilder;
import net.brilazo.yottaincident.api.builder.YottaBaseBuilder;

/**
 * Sends the work order calls with the bearer token of the stored login.
 */
public class WorkOrderBuilder<T> extends YottaBaseBuilder<T> {

    public enum WorkOrderRequestType {
        // the active templates of the service in use
        GET_WO_TEMPLATES
    }

    public WorkOrderBuilder(OnRequestListener onRequestListener, Type objectClass) {
        super(onRequestListener, objectClass);
    }

    @Override
    public void executeRequest(AbstractDataRequest request, AsyncHttpClient client) {
        if (request.requestType == WorkOrderRequestType.GET_WO_TEMPLATES) {
            // The service is read when the request runs, so the URL follows whatever service the
            // context holds at that moment.
            client.get(request.context, UrlBuilder.getWorkOrderTemplatesUrl(getServiceInUse(request.context)),
                    getAuthorisationHeader(request.context), null, this);
        }
    }
}
