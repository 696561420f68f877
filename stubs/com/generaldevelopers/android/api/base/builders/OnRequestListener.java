/*
 * Small replacement written for this project: stands in for the unavailable
 * com.generaldevelopers.android.api.base library, with only the members the app uses.
 */
package com.generaldevelopers.android.api.base.builders;

import com.generaldevelopers.android.api.base.result.DataResult;

/**
 * Told about one request, always on the main thread.
 */
public interface OnRequestListener {

    /** The request is about to be sent. */
    <T> void onRequestStart();

    /** A 2xx answer, its body parsed into the builder's type. */
    <T> void onRequestResult(DataResult<T> dataResult);

    /** A non-2xx answer other than 401, with the server's error body parsed. */
    <T> void onRequestFail(DataResult<T> dataResult);

    /** No usable answer: no connection, a transport error, or a body that could not be parsed. */
    <T> void onRequestFail(String error);

    /** A 401 answer: the access token was refused. */
    <T> void onRequestUnAuthorized(DataResult<T> dataResult);
}
