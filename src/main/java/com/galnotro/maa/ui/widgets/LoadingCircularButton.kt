package com.galnotro.maa.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View

class LoadingCircularButton @JvmOverloads constructor(context: Context?,
                                                      attrs: AttributeSet? = null)
    : View(context, attrs) {

    private val mLoadingBackground = LoadingCircularDrawable()

    /**
     * The same drawable is reused on every call, so the colors from the latest call replace
     * earlier ones.
     */
    fun showLoading(foregroundColor: Int, backgroundColor: Int) {
        mLoadingBackground.setColors(foregroundColor, backgroundColor)
        background = mLoadingBackground
        mLoadingBackground.animate(true)
    }
}
