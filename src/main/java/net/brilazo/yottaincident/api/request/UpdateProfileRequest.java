/*
 * Request that sends a UserProfile model in its public userProfile field for the profile update
 * call.
 */
package net.brilazo.yottaincident.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaincident.model.UserProfile;

public class UpdateProfileRequest extends AbstractDataRequest {
    public UserProfile userProfile;
}
