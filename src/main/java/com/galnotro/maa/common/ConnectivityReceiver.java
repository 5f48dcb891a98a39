/*
 * Each broadcast becomes one listener call with the online state as Utils.isOnline() reports it
 * when the broadcast arrives.
 */
package com.galnotro.maa.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener the online state, read from Utils.isOnline(), on each connectivity broadcast.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }

    private final ConnectivityReceiverListener mListener;

    public ConnectivityReceiver(ConnectivityReceiverListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is ignored and no previous state is kept, so a repeated broadcast calls the
        // listener again with the same value.
        mListener.onNetworkConnectionChanged(Utils.isOnline());
    }
}
