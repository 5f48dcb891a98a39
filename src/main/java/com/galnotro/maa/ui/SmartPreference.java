/*
 * Keeps a preference enabled only while the device has a network connection. It reads the state
 * from Utils.isOnline when its view is created or reattached, and registers with
 * ConnectionChangeReceiver so that later changes reach onConnectionStateChanged. It unregisters
 * when its view leaves the window or the preference is removed from its hierarchy.
 */
package com.galnotro.maa.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galnotro.maa.common.ConnectionChangeReceiver;
import com.galnotro.maa.common.Utils;

public class SmartPreference extends Preference implements ConnectionChangeReceiver.ConnectionStateObserver {

    public SmartPreference(Context context) {
        super(context);
    }

    public SmartPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The state is read before registering, so the preference starts in step with the
        // connection instead of waiting for the next change.
        setEnabled(Utils.isOnline());
        ConnectionChangeReceiver.addObserver(this);
        View view = super.onCreateView(parent);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Changes while detached were not heard, so the state is read again.
                setEnabled(Utils.isOnline());
                ConnectionChangeReceiver.addObserver(SmartPreference.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                ConnectionChangeReceiver.deleteObserver(SmartPreference.this);
            }
        });
        return view;
    }

    @Override
    protected void onPrepareForRemoval() {
        // This unregisters even while the view is still attached, so a removed preference stops
        // reacting to connection changes.
        ConnectionChangeReceiver.deleteObserver(this);
        super.onPrepareForRemoval();
    }

    @Override
    public void onConnectionStateChanged(boolean isConnected) {
        setEnabled(isConnected);
    }
}
