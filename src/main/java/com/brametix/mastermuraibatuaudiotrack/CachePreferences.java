package com.brametix.mastermuraibatuaudiotrack;

/**
 * The cache settings, in their plainest form: caching is on and queued items are requested again.
 */
public class CachePreferences {

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isQueueEnabled() {
        return true;
    }
}
