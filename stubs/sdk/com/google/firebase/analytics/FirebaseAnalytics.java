// Stand-in for Firebase Analytics' FirebaseAnalytics (served releases are AndroidX-only): writes events to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;

/**
 * Analytics entry point. Events are written to the Android log (tag "FA"), not sent anywhere.
 * getInstance also initialises the default FirebaseApp.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        FirebaseApp.initializeApp(context);
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "Logging event: name=" + name + ", params=" + params);
    }

    /** Event names. */
    public static class Event {
        public static final String SIGN_UP = "sign_up";
        public static final String LOGIN = "login";
        public static final String ADD_PAYMENT_INFO = "add_payment_info";
    }

    /** Event parameter names. */
    public static class Param {
        public static final String SIGN_UP_METHOD = "sign_up_method";
    }
}
