// Stands in for Firebase Performance's FirebasePerfUrlConnection (com.google.firebase.perf.network), which is not
// served: it hands the connection back as it is and measures nothing.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
