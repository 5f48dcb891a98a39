/*
 * Shows a notification dialog with the Toplink-disabled message, owned by the fragment's child
 * fragment manager rather than the activity's.
 */
package com.galnotro.maa.ui.fragments.events

import com.galnotro.maa.R
import com.galnotro.maa.ui.fragments.dialogs.NotificationDialogFragment

internal class ToplinkDisabledNotifier(private val baseFragment: BaseMoreFragment) {

    fun show() {
        val notificationDialog = NotificationDialogFragment()
        notificationDialog.message(baseFragment.getString(R.string.toplink_disabled_message))
                .show(baseFragment.childFragmentManager)
    }

}
