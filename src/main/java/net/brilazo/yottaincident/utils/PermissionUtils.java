/*
 * Wraps ContextCompat's self-permission check, so callers get PERMISSION_GRANTED or
 * PERMISSION_DENIED for one permission string.
 */
package net.brilazo.yottaincident.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
