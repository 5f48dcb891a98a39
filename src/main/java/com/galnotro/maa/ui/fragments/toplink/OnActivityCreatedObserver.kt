/*
 * Observes a Boolean flag and does nothing with any value.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.Observer

object OnActivityCreatedObserver : Observer<Boolean> {
    override fun onChanged(enabled: Boolean?) {}
}
