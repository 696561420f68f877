/*
 * Result that adds an ApplicationEssentials payload in data to the base status fields.
 */
package net.brilazo.yottaincident.api.result;

import net.brilazo.yottaincident.model.ApplicationEssentials;

public class EssentialsResult extends BaseResult {
    public ApplicationEssentials data;
}
