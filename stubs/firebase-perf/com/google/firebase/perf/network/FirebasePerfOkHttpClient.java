// Stands in for Firebase Performance's FirebasePerfOkHttpClient (com.google.firebase.perf.network), which is not
// served: it runs the call and measures nothing.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {
    private FirebasePerfOkHttpClient() {
    }

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
