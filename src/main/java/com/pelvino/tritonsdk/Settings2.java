/*
 * Process-wide settings kept in static fields. maxRetries starts at 10 and is public, so
 * getMaxRetries returns whatever value was assigned last.
 */
package com.pelvino.tritonsdk;

/**
 * Used to keep various static flags.
 */

public class Settings2 {
    public static boolean enableLogging;
    public static boolean enableDebug;
    public static boolean enableTrace;

    public static int maxRetries = 10;

    private static boolean secure;
    private static boolean forceTls;
    private static boolean keepAlive;
    private static boolean offlineMode;

    public static int getMaxRetries() {
        return maxRetries;
    }
}
