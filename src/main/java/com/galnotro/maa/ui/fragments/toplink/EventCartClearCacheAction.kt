/*
 * Opens the cache-clearing dialog on the fragment manager of the given newsfeed fragment each time
 * run is called.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.ui.fragments.dialogs.ClearCacheDialogFragment

internal class EventCartClearCacheAction(private val fragment: BaseNewsfeedFragment) {

    fun run() {
        ClearCacheDialogFragment().show(fragment.fragmentManager)
    }
}
