/*
 * Adds app-specific failure handling and request helpers on top of BaseBuilder. On a failed HTTP
 * response it parses the body into the app's Error model. It then routes that result to the
 * authorization-failure callback for status 401, or to the ordinary failure callback for any other
 * status. Subclasses use getAuthorisationHeader to attach the stored access token and
 * getServiceInUse to turn the saved service selection into the number the API expects.
 */
package net.brilazo.yottaincident.api.builder;

import android.content.Context;

import com.generaldevelopers.android.api.base.builders.BaseBuilder;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.builders.json.CommonJsonBuilder;
import com.generaldevelopers.android.api.base.result.DataResult;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;

import net.brilazo.yottaincident.controller.LoginController;
import net.brilazo.yottaincident.enums.YottaServicesAvailable;
import net.brilazo.yottaincident.utils.PrefManager;

/**
 * T is the type a successful response is parsed into. Both constructors hand it straight to
 * BaseBuilder, either as a Class or as a reflective Type for parameterized types.
 */
public abstract class YottaBaseBuilder<T> extends BaseBuilder<T> {

    public YottaBaseBuilder(OnRequestListener onRequestListener, Class<T> objectClass) {
        super(onRequestListener, objectClass);
    }

    public YottaBaseBuilder(OnRequestListener onRequestListener, Type objectClass) {
        super(onRequestListener, objectClass);
    }

    @Override
    public void onFailure(int statusCode,Header[] headers, byte[] responseBody, Throwable error) {
        // The parent handler runs first, and the parsed error is sent in addition to it. This only
        // happens when a body exists, so a failure with a null body sends nothing extra from here.
        super.onFailure(statusCode,headers, responseBody, error);

        if(responseBody != null) {
            DataResult result = new DataResult<>();
            result.statusCode = statusCode;
            result.successful = isResultOk(statusCode);
            // The body is decoded with the platform default charset and parsed as the app's Error
            // model, not as T.
            String jString = new String(responseBody);
            CommonJsonBuilder jsonBuilder = new CommonJsonBuilder();
            result.entity = jsonBuilder.getEntityForJson(jString, net.brilazo.yottaincident.model.Error.class);
            // 401 means the access token was rejected
            if (statusCode != 401) {
                sendOnFailMessage(result);
            }else{
                sendOnAuthorizationFailMessage(result);
            }
        }
    }

    protected Header[] getAuthorisationHeader(Context context) {
        LoginController loginController = new LoginController(context);
        // The token is read fresh from a new LoginController on every call and joined into one
        // string, "Authorization =bearer " followed by the token. getRequestHeaders turns that
        // string into the header array.
        Header[] headers = this.getRequestHeaders("Authorization =bearer " + loginController.getAccessToken());
        return headers;
    }

    // Maps the stored service selection to the service type sent to the API
    public int getServiceInUse(Context context) {
        // The stored selection defaults to 0 when nothing is saved. The checks run in order and
        // the first match wins: template work orders and inspections map to 1, and projects and
        // project inspections map to 2. Any other stored value maps to 0. For example, a stored
        // value equal to YOTTA_PROJECTS.getIndex() returns 2.
        int serviceType = PrefManager.getInt(context, "SERVICE_IN_USE", 0);
        if (serviceType == YottaServicesAvailable.YOTTA_TEMPLATEWORKORDER.getIndex())
            return 1;
        if (serviceType == YottaServicesAvailable.YOTTA_PROJECTS.getIndex())
            return 2;
        if (serviceType == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex())
            return 2;
        if (serviceType == YottaServicesAvailable.YOTTA_INSPECTION.getIndex())
            return 1;

         return 0;
    }

}
