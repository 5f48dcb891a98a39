package com.galnotro.maa.ui.widgets

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Draws the spanned text in the given typeface, keeping the bold or italic style the text already
 * has where the typeface lacks it.
 */
class CustomTypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {

    override fun updateDrawState(ds: TextPaint) {
        apply(ds)
    }

    override fun updateMeasureState(paint: TextPaint) {
        apply(paint)
    }

    private fun apply(paint: Paint) {
        val oldStyle = paint.typeface?.style ?: 0
        val missing = oldStyle and (typeface?.style ?: 0).inv()
        if (missing and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (missing and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }
}
