/*
 * Smoothly scrolls a nested scroll view to its top; a null view does nothing.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.core.widget.NestedScrollView

class ScrollToTopRunnable(private val nestedScrollView: NestedScrollView?) : Runnable {
    override fun run() {
        nestedScrollView?.smoothScrollTo(0, 0)
    }
}
