/*
 * Login request holding the user name and password as plain public strings.
 */
package net.brilazo.yottaincident.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class LoginRequest extends AbstractDataRequest {
    public String userName, password;
}
