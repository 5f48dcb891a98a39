/*
 * Single-method callback that receives an integer position whenever the snap position changes.
 */
package com.galnotro.maa.ui.widgets

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int)
}
