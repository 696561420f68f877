/*
 * Small replacement written for this project: stands in for the unavailable
 * com.generaldevelopers.android.api.base library, with only the members the app uses.
 */
package com.generaldevelopers.android.api.base.requests;

import android.content.Context;

import com.generaldevelopers.android.api.base.builders.BaseBuilder;

/**
 * One call for DataApiAsyncTask. The builder in requestDelegate sends it; requestType is one of
 * that builder's own enum constants and names which call it sends. Subclasses add the values the
 * call needs (ids, bodies) as public fields.
 */
public abstract class AbstractDataRequest {
    public BaseBuilder<?> requestDelegate;
    public Enum<?> requestType;
    public Context context;
}
