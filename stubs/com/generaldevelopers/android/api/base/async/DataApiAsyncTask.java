/*
 * Small replacement written for this project: stands in for the unavailable
 * com.generaldevelopers.android.api.base library, with only the members the app uses.
 */
package com.generaldevelopers.android.api.base.async;

import android.content.Context;
import android.os.AsyncTask;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.utils.NetworkConnection;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import java.net.ConnectException;

/**
 * Sends each request through its own builder (request.requestDelegate), one after the other, off
 * the main thread. The builder picks URL, verb and headers from request.requestType and tells its
 * listener the outcome on the main thread.
 */
public class DataApiAsyncTask extends AsyncTask<AbstractDataRequest, Void, Void> {

    private final boolean checkConnection;
    private final Context context;
    private final AsyncHttpClient client;

    /**
     * @param checkConnection when true and no network is up, nothing is sent and each builder
     *                        reports a failure instead
     * @param client          the client to send with; null sends each request synchronously on
     *                        this task's thread
     */
    public DataApiAsyncTask(boolean checkConnection, Context context, AsyncHttpClient client) {
        this.checkConnection = checkConnection;
        this.context = context.getApplicationContext();
        this.client = client;
    }

    @Override
    protected Void doInBackground(AbstractDataRequest... requests) {
        AsyncHttpClient httpClient = client != null ? client : new SyncHttpClient();
        boolean offline = checkConnection && !NetworkConnection.isConnectedToNetwork(context);
        for (AbstractDataRequest request : requests) {
            if (offline) {
                request.requestDelegate.sendFailureMessage(0, null, null,
                        new ConnectException("No network connection"));
            } else {
                request.requestDelegate.executeRequest(request, httpClient);
            }
        }
        return null;
    }
}
