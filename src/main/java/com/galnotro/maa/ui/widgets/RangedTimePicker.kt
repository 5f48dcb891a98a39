package com.galnotro.maa.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.TimePicker

/**
 * This class extends native TimePicker in order to be able to set min and max time
 */

class RangedTimePicker(context: Context,attrs:AttributeSet): TimePicker(context, attrs),
    TimePicker.OnTimeChangedListener {

    /**
     * The defaults lie outside the 0..23 hours and 0..59 minutes a 24-hour picker yields, so
     * nothing is clamped until a limit is set.
     */
    private var mMinHour = -1
    private var mMinMinute = -1
    private var mMaxHour = 24
    private var mMaxMinute = 60

    init {
        // State is saved only when this view is saved directly, not during its parent's dispatch.
        setSaveFromParentEnabled(false)
        setSaveEnabled(true)
        setIs24HourView(true)
        setOnTimeChangedListener(this)
    }

    /**
     * This functions sets minimum time
     */
    fun setMinTime(minHour: Int, minMinute: Int) {
        mMinHour = minHour
        mMinMinute = minMinute
    }

    /**
     * This functions sets maximum time
     */
    fun setMaxTime(maxHour: Int, maxMinute: Int) {
        mMaxHour = maxHour
        mMaxMinute = maxMinute
    }


    /**
     * Gets triggered whenever the picked time changes and keeps it within the allowed range
     */
    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {

        // check min time
        if (hourOfDay < mMinHour || hourOfDay == mMinHour && minute < mMinMinute) {
            setCurrentHour(mMinHour)
            setCurrentMinute(mMinMinute)
        }

        // check max time
        if (hourOfDay > mMaxHour || hourOfDay == mMaxHour && minute > mMaxMinute) {
            setCurrentHour(mMaxHour)
            setCurrentMinute(mMaxMinute)
        }
    }
}
