/*
 * Result whose data field carries the Profile returned alongside the base status fields.
 */
package net.brilazo.yottaincident.api.result;

import net.brilazo.yottaincident.model.Profile;

public class ProfileResult extends BaseResult {
    public Profile data;
}
