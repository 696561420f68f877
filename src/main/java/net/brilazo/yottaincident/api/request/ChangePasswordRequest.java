/*
 * Request carrying the current password, the new password and its confirmation as three public
 * strings.
 */
package net.brilazo.yottaincident.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class ChangePasswordRequest extends AbstractDataRequest {
    public String currentPassword, newPassword, confirmPassword;
}
