/*
 * Uses a LoadingCircularDrawable as this view's background and runs its animation, pausing it
 * while the view is detached from the window. showLoading sets the drawable and starts it.
 * onDetachedFromWindow stops it once and records the pause. onAttachedToWindow resumes it only if
 * the view is still visible and the drawable is still its background.
 */
package com.galnotro.maa.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View

class LoadingCircularButton @JvmOverloads constructor(context: Context?,
                                                      attrs: AttributeSet? = null)
    : View(context, attrs) {

    private val mLoadingBackground = LoadingCircularDrawable()
    private var mLoading = false
    /**
     * True only between a pause on detach and the next attach.
     */
    private var mPausedOnDetach = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (mPausedOnDetach) {
            mPausedOnDetach = false
            // Only a spinner still shown is restarted; a rebound row (GONE) or a replaced
            // background means the load has ended.
            if (visibility == View.VISIBLE && background === mLoadingBackground) {
                mLoadingBackground.animate(true)
            }
        }
    }

    override fun onDetachedFromWindow() {
        if (mLoading && !mPausedOnDetach) {
            mLoadingBackground.animate(false)
            mPausedOnDetach = true
        }
        super.onDetachedFromWindow()
    }

    /**
     * The colors are set before the drawable becomes the background and starts animating.
     */
    fun showLoading(foregroundColor: Int, backgroundColor: Int) {
        mLoadingBackground.setColors(foregroundColor, backgroundColor)
        background = mLoadingBackground
        mLoadingBackground.animate(true)
        mLoading = true
    }
}
