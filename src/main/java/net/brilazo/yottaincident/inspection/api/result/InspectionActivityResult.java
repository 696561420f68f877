/*
 * Adds nothing to BaseResult and only gives the base result its own type.
 */
package net.brilazo.yottaincident.inspection.api.result;

import net.brilazo.yottaincident.api.result.BaseResult;

public class InspectionActivityResult extends BaseResult {

}
