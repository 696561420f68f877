/*
 * Sends the GET calls for the account's work order categories and departments. executeRequest maps
 * the request type to a fixed URL and sends it with the authorisation header and this builder as
 * the response handler. Unlike the template and technician calls, these URLs take no service.
 */
package net.brilazo.yottaincident.templatewo.api.builder;

import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Type;

import net.brilazo.yottaincident.api.builder.UrlBuilder;
import net.brilazo.yottaincident.api.builder.YottaBaseBuilder;

/**
 * Sends the calls for the account's work order reference data: departments and categories.
 */
public class WODataBuilder<T> extends YottaBaseBuilder<T> {

    public enum WODataType {
        GET_CATEGORIES,
        GET_DEPARTMENTS
    }

    public WODataBuilder(OnRequestListener onRequestListener, Type objectClass) {
        super(onRequestListener, objectClass);
    }

    @Override
    public void executeRequest(AbstractDataRequest request, AsyncHttpClient client) {
        String url;
        if (request.requestType == WODataType.GET_CATEGORIES) {
            url = UrlBuilder.getAllCategoriesUrl();
        } else if (request.requestType == WODataType.GET_DEPARTMENTS) {
            url = UrlBuilder.getAllDepartmentsUrl();
        } else {
            // A request type this builder does not know sends no call at all.
            return;
        }
        client.get(request.context, url, getAuthorisationHeader(request.context), null, this);
    }
}
