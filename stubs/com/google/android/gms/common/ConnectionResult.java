/*
 * Plain stand-in written for this project for Google Play services (base), which is a host program
 * on the phone that this build does not have. Only the members the app uses.
 */
package com.google.android.gms.common;

/**
 * Why a connection failed. The stand-in client never fails to connect, so none is ever made.
 */
public final class ConnectionResult {
    private ConnectionResult() {
    }
}
