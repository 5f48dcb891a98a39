package com.galnotro.maa.ui.widgets

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable

/**
 * Wraps a compound drawable so it is drawn level with the first line of a multi-line text view
 * instead of centred on the whole text.
 */
class GravityCompoundDrawable(private val drawable: Drawable) : Drawable() {

    override fun getIntrinsicWidth(): Int = drawable.intrinsicWidth

    override fun getIntrinsicHeight(): Int = drawable.intrinsicHeight

    override fun draw(canvas: Canvas) {
        // The text view centres the compound drawable on its height; move it up to the top.
        val halfCanvas = canvas.height / 2
        val halfDrawable = drawable.intrinsicHeight / 2
        canvas.save()
        canvas.translate(0f, (-halfCanvas + halfDrawable).toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable.colorFilter = colorFilter
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = drawable.opacity
}
