// Stands in for the Salesforce Service SDK's Async (com.salesforce.android.service.common), which is not served:
// an operation whose result is handed to each result handler on the main thread.
package com.salesforce.android.service.common.utilities.control;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Async<T> {

    public interface ResultHandler<T> {
        void handleResult(Async<?> operation, T result);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ResultHandler<T>> handlers = new ArrayList<>();
    private boolean complete;
    private T result;

    public synchronized Async<T> onResult(ResultHandler<T> handler) {
        if (complete) {
            deliver(handler, result);
        } else {
            handlers.add(handler);
        }
        return this;
    }

    public synchronized void setResult(T value) {
        if (complete) return;
        complete = true;
        result = value;
        for (ResultHandler<T> handler : handlers) {
            deliver(handler, value);
        }
        handlers.clear();
    }

    private void deliver(final ResultHandler<T> handler, final T value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.handleResult(Async.this, value);
            }
        });
    }
}
