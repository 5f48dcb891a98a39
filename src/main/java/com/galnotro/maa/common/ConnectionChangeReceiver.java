/*
 * Checks whether the device is online each time a connectivity broadcast arrives, then passes that
 * boolean to every registered ConnectionStateObserver. Outside production builds it also shows a
 * toast. The observer list is static, so registrations are shared by all receiver instances and
 * stay until they are deleted.
 */
package com.galnotro.maa.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galnotro.maa.App;

import java.util.ArrayList;
import java.util.List;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * Static and guarded by the class lock in the static methods; addObserver keeps it free of
     * duplicates.
     */
    private static List<ConnectionStateObserver> observers
            = new ArrayList<ConnectionStateObserver>();

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = Utils.isOnline();
        if (Utils.buildType != Utils.BuildType.PRODUCTION) {
            Toast.makeText(App.getContext(), connected ? "Connected!" : "Disconnected!", Toast.LENGTH_LONG).show();
        }
        notifyObservers(connected);
    }


    public static synchronized void addObserver(ConnectionStateObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static synchronized void deleteObserver(ConnectionStateObserver observer) {
        observers.remove(observer);
    }

    public synchronized void deleteAllObservers() {
        observers.clear();
    }

    public static synchronized void notifyObservers(boolean state) {
        // The list is copied to an array first, so an observer that adds or removes itself inside
        // its callback does not disturb this loop.
        ConnectionStateObserver[] arrays = new ConnectionStateObserver[observers.size()];
        observers.toArray(arrays);
        for (ConnectionStateObserver observer : arrays) {
            observer.onConnectionStateChanged(state);
        }
    }

    public static interface ConnectionStateObserver {
        void onConnectionStateChanged(boolean states);
    }

}
