/*
 * Small replacement written for this project: stands in for the unavailable
 * com.generaldevelopers.android.api.base library, with only the members the app uses.
 */
package com.generaldevelopers.android.api.base.builders.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Reads JSON text into model objects with Gson.
 */
public class CommonJsonBuilder {

    private final Gson gson = new Gson();

    /**
     * Returns null when the text is not JSON of that shape (for example an HTML error page).
     */
    public <E> E getEntityForJson(String json, Class<E> entityClass) {
        try {
            return gson.fromJson(json, entityClass);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
