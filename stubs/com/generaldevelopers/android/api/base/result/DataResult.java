/*
 * Small replacement written for this project: stands in for the unavailable
 * com.generaldevelopers.android.api.base library, with only the members the app uses.
 */
package com.generaldevelopers.android.api.base.result;

import java.util.List;

/**
 * What a builder hands its listener: the HTTP status, whether it was a 2xx, and the parsed body.
 * A JSON array lands in entities, anything else in entity.
 */
public class DataResult<T> {
    public int statusCode;
    public boolean successful;
    public T entity;
    public List<T> entities;
    public String message;

    @Override
    public String toString() {
        return message != null ? message : "HTTP " + statusCode;
    }
}
