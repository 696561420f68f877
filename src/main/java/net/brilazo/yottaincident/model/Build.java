/*
 * Holds version strings and force-update flags for Android and iOS.
 */
package net.brilazo.yottaincident.model;

public class Build {
    public String androidVersion;
    /**
     * These are Boolean wrappers, so each flag may be null when unset.
     */
    public Boolean isAndroidForceUpdate;
    public String iOSVersion;
    public Boolean isIOSForceUpdate;
}
