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
        // The current state is applied here because the observer only reports later changes.
        isEnabled = Utils.isOnline()
        // This registers each time a view is created; the matching removal is in
        // onPrepareForRemoval.
        NetworkSchedulerService.addObserver(this)

        return super.onCreateView(parent)
    }

    override fun onPrepareForRemoval() {

        // Unregistering lets the service stop calling back into a removed preference.
        NetworkSchedulerService.deleteObserver(this)
        super.onPrepareForRemoval()
    }

    override fun onConnectionStateChanged(connected: Boolean) {
        isEnabled = connected
    }
}
