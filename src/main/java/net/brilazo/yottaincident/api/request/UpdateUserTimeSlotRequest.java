/*
 * Request wrapping one UserTimeSlotsModel in its model field for the time-slot update call; it is
 * null until set.
 */
package net.brilazo.yottaincident.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaincident.model.UserTimeSlotsModel;

public class UpdateUserTimeSlotRequest extends AbstractDataRequest {
    public UserTimeSlotsModel model;
}
