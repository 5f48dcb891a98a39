/*
 * Observes exceptions and ignores each value it is given.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.Observer

object InitViewModelObserver8 : Observer<Exception> {
    override fun onChanged(exception: Exception?) {}
}
