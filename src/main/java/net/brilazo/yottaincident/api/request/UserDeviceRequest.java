/*
 * Request carrying a DeviceTokenModel in data; the constructor creates an empty model so callers
 * can fill its fields without first assigning one.
 */
package net.brilazo.yottaincident.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaincident.model.DeviceTokenModel;

public class UserDeviceRequest extends AbstractDataRequest{
    public DeviceTokenModel data;

    public UserDeviceRequest(){
        data = new DeviceTokenModel();
    }
}
