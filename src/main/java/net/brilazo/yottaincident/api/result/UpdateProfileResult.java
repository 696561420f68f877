/*
 * Result for a profile update that carries only the base status code, flag and message.
 */
package net.brilazo.yottaincident.api.result;

public class UpdateProfileResult extends BaseResult {
}
