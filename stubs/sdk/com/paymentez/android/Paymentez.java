// Stand-in for the Paymentez Android SDK's Paymentez: keeps the environment the app sets.
package com.paymentez.android;

/**
 * Holds the Paymentez environment: test mode and the client app code and key.
 */
public class Paymentez {
    private static boolean testMode;
    private static String clientAppCode;
    private static String clientAppKey;

    /** Sets the environment used for later Paymentez calls. */
    public static synchronized void setEnvironment(boolean isTestMode, String appCode, String appKey) {
        testMode = isTestMode;
        clientAppCode = appCode;
        clientAppKey = appKey;
    }
}
