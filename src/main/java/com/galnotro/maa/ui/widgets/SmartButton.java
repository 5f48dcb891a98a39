package com.galnotro.maa.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.galnotro.maa.common.ConnectionChangeReceiver;
import com.galnotro.maa.common.Utils;

/**
 * A button that is enabled only while the device is online.
 */
public class SmartButton extends AppCompatButton implements ConnectionChangeReceiver.ConnectionStateObserver {

    public SmartButton(Context context) {
        super(context);
    }

    public SmartButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The current state is applied first, so the button is right even if no change is reported.
        setEnabled(Utils.isOnline());
        ConnectionChangeReceiver.addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        ConnectionChangeReceiver.deleteObserver(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onConnectionStateChanged(boolean isConnected) {
        setEnabled(isConnected);
    }
}
