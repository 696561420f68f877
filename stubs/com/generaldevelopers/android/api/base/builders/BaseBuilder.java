/*
 * Small replacement written for this project: stands in for the unavailable
 * com.generaldevelopers.android.api.base library, with only the members the app uses.
 * The HTTP goes through android-async-http (com.loopj.android), whose response handler this extends.
 */
package com.generaldevelopers.android.api.base.builders;

import android.os.Handler;
import android.os.Looper;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * Sends the calls of one family (a subclass per family) and turns each answer into a DataResult
 * of the type given at construction, parsed with Gson. Its listener hears about the call on the
 * main thread: onRequestStart, then onRequestResult for a 2xx, onRequestUnAuthorized for a 401,
 * onRequestFail otherwise.
 */
public abstract class BaseBuilder<T> extends AsyncHttpResponseHandler {

    private final OnRequestListener listener;
    private final Type entityType;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseBuilder(OnRequestListener listener, Class<T> entityClass) {
        this(listener, (Type) entityClass);
    }

    public BaseBuilder(OnRequestListener listener, Type entityType) {
        this.listener = listener;
        this.entityType = entityType;
    }

    /**
     * Sends the call that request.requestType names through client, with this builder as the
     * response handler, e.g. client.get(request.context, url, headers, null, this).
     * DataApiAsyncTask calls it off the main thread.
     */
    public abstract void executeRequest(AbstractDataRequest request, AsyncHttpClient client);

    @Override
    public void onStart() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestStart();
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        final DataResult<T> result = new DataResult<>();
        result.statusCode = statusCode;
        result.successful = isResultOk(statusCode);
        String json = responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
        if (!json.trim().isEmpty()) {
            Object parsed;
            try {
                parsed = new Gson().fromJson(json, entityType);
            } catch (JsonParseException e) {
                sendOnFailMessage(String.valueOf(e.getMessage()));
                return;
            }
            if (parsed instanceof List) {
                result.entities = (List<T>) parsed;
            } else {
                result.entity = (T) parsed;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestResult(result);
            }
        });
    }

    /**
     * Handles an answer without a body (and any transport error): a 401 goes to
     * onRequestUnAuthorized, the rest to onRequestFail(String). An error body is left to
     * subclasses, which know the server's error format.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        if (responseBody != null) {
            return;
        }
        if (statusCode == 401) {
            DataResult<T> result = new DataResult<>();
            result.statusCode = statusCode;
            sendOnAuthorizationFailMessage(result);
        } else if (error != null && error.getMessage() != null) {
            sendOnFailMessage(error.getMessage());
        } else {
            sendOnFailMessage("Request failed (HTTP " + statusCode + ")");
        }
    }

    protected boolean isResultOk(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    protected void sendOnFailMessage(final DataResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFail(result);
            }
        });
    }

    protected void sendOnAuthorizationFailMessage(final DataResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestUnAuthorized(result);
            }
        });
    }

    private void sendOnFailMessage(final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFail(error);
            }
        });
    }

    /**
     * Each argument is one header written "Name =value" (or "Name=value"); the name and the value
     * are trimmed.
     */
    protected Header[] getRequestHeaders(String... headers) {
        Header[] result = new Header[headers.length];
        for (int i = 0; i < headers.length; i++) {
            int split = headers[i].indexOf('=');
            String name = split < 0 ? headers[i] : headers[i].substring(0, split);
            String value = split < 0 ? "" : headers[i].substring(split + 1);
            result[i] = new BasicHeader(name.trim(), value.trim());
        }
        return result;
    }
}
