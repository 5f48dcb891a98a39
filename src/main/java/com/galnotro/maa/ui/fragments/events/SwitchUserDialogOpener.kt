/*
 * Shows a new switch-user dialog on the host activity's fragment manager, passing null when the
 * fragment has no activity.
 */
package com.galnotro.maa.ui.fragments.events

import com.galnotro.maa.ui.fragments.dialogs.SwitchUserDialogFragment

internal class SwitchUserDialogOpener(private val baseFragment: BaseMoreFragment) {

    fun show() {
        val switchUserDialogFragment = SwitchUserDialogFragment()
        switchUserDialogFragment.show(baseFragment.activity?.supportFragmentManager)
    }

}
