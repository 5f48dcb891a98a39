// Stands in for Firebase Crashlytics' FirebaseCrashlytics (com.google.firebase.crashlytics), which is not served.
// Nothing is sent anywhere: the user id, custom keys and log lines are kept in memory and written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new ConcurrentHashMap<>();
    private volatile String userId;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value == null ? "" : value);
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }

    public void log(String message) {
        Log.d(TAG, "[" + userId + "] " + message);
    }
}
