/*
 * Plain stand-in written for this project for Google Play services (tasks), which is a host program
 * on the phone that this build does not have. Only the members the app uses.
 */
package com.google.android.gms.tasks;

/**
 * Hears the result of a Task that succeeded.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
