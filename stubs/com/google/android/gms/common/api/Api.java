/*
 * Plain stand-in written for this project for Google Play services (base), which is a host program
 * on the phone that this build does not have. Only the members the app uses.
 */
package com.google.android.gms.common.api;

/**
 * Names an API a GoogleApiClient is built for.
 */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
