/*
 * Pairs a device token string with an integer platform id.
 */
package net.brilazo.yottaincident.model;

public class DeviceTokenModel {
    public int platformId;
    public String deviceToken;
}
