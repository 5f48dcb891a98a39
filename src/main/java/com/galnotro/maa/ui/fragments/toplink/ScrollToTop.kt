/*
 * Smoothly scrolls a NestedScrollView back to its top-left corner, and ignores null.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.core.widget.NestedScrollView

internal fun scrollToTop(nestedScrollView: NestedScrollView?) {
    nestedScrollView?.smoothScrollTo(0, 0)
}
