/*
 * Callback that reports a filter switch's new state along with the filter's key.
 */
package com.galnotro.maa.ui.fragments.toplink

interface ChangeSwitchValueFilter {
    fun didChangeSwitchToValue(activated: Boolean, filterKey: String?)
}
