/*
 * Observes ConnectionChangeReceiver only while attached to a window: attaching adds it as an
 * observer and detaching removes it. A connection change redraws the visible rows.
 * SmartArrayAdapter reads Utils.isOnline at that moment to decide each row's enabled state.
 */
package com.galnotro.maa.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.galnotro.maa.common.ConnectionChangeReceiver
import com.galnotro.maa.common.Utils

/**
 * A list whose rows work only while the device is online, like SmartPreference: rows of a
 * SmartArrayAdapter are disabled offline, and the list redraws them when the connection changes.
 */
class SmartListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ListView(context, attrs, defStyleAttr), ConnectionChangeReceiver.ConnectionStateObserver {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ConnectionChangeReceiver.addObserver(this)
    }

    override fun onDetachedFromWindow() {
        ConnectionChangeReceiver.deleteObserver(this)
        super.onDetachedFromWindow()
    }

    override fun onConnectionStateChanged(isConnected: Boolean) {
        // post runs the redraw on the view's UI thread, whatever thread reports the change.
        post { invalidateViews() }
    }

    class SmartArrayAdapter<T>(context: Context, resource: Int, objects: Array<T>) :
        ArrayAdapter<T>(context, resource, objects) {

        /**
         * Both checks return the live connection state, so whether rows can be tapped follows the
         * network on every redraw.
         */
        override fun areAllItemsEnabled(): Boolean = Utils.isOnline()

        override fun isEnabled(position: Int): Boolean = Utils.isOnline()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            // Sets the row view's own enabled state so its look matches whether it can be tapped.
            view.isEnabled = isEnabled(position)
            return view
        }
    }
}
