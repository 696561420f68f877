/*
 * Wraps a list of UserTimeSlot entries that starts empty rather than null.
 */
package net.brilazo.yottaincident.model;

import java.util.ArrayList;

public class UserTimeSlotsModel {
    public ArrayList<UserTimeSlot> timeSlots = new ArrayList<>();
}
