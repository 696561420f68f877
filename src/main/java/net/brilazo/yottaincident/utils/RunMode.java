/*
 * Holds one process-wide run mode that the is* checks compare with the four constants.
 */
package net.brilazo.yottaincident.utils;

public class RunMode {
    public static int TEST = 1;
    public static int DEVELOPMENT = 2;
    public static int STAGING = 3;
    public static int PRODUCTION = 4;

    /**
     * Starts at 0, which matches no constant, until setMode is called or a RunMode is constructed.
     * The constructor resets it to PRODUCTION, overriding any earlier setMode.
     */
    private static int mode;

    public RunMode() {
        mode = PRODUCTION;
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        RunMode.mode = mode;
    }

    public static boolean isProduction() {
        return mode == PRODUCTION;
    }

    public static boolean isDevelopment() {
        return mode == DEVELOPMENT;
    }

    public static boolean isStaging() {
        return mode == STAGING;
    }

    public static boolean isTest() {
        return mode == TEST;
    }
}
