/*
 * Preference that is enabled only while the device is online. Its enabled state is read from
 * Utils.isOnline when the view is created and again on each attach. After that it follows
 * NetworkSchedulerService through onConnectionStateChanged, which arrives only while this instance
 * is registered as an observer.
 */
package com.galnotro.maa.ui.preferences

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.galnotro.maa.common.NetworkSchedulerService
import com.galnotro.maa.common.Utils

class SmartPreference : CustomStylePreference, NetworkSchedulerService.ConnectionStateObserver {


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)


    override fun onCreateView(parent: ViewGroup): View {
        isEnabled = Utils.isOnline()
        // The observer is registered while the created view is attached to a window and
        // removed when it is detached, or in onPrepareForRemoval.
        val view = super.onCreateView(parent)
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Connection changes made while detached were not delivered, so the state is read
                // again before observing resumes.
                isEnabled = Utils.isOnline()
                NetworkSchedulerService.addObserver(this@SmartPreference)
            }

            override fun onViewDetachedFromWindow(v: View) {
                NetworkSchedulerService.deleteObserver(this@SmartPreference)
            }
        })

        return view
    }

    override fun onPrepareForRemoval() {

        // Also unregisters when the preference is removed without its view being detached.
        NetworkSchedulerService.deleteObserver(this)
        super.onPrepareForRemoval()
    }

    override fun onConnectionStateChanged(connected: Boolean) {
        isEnabled = connected
    }
}
