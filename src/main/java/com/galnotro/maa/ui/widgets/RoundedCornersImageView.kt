/*
 * Clips everything the image view draws in onDraw to a rounded rectangle covering its full bounds,
 * using radius as both corner radii. The radius comes from the RoundedCornersImageView styleable
 * when attributes are given and can be changed later with setRadius.
 */
package com.galnotro.maa.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils

/**
 * ImageView whose content is clipped to a rectangle with rounded corners of [radius].
 */
class RoundedCornersImageView : AppCompatImageView {

    private var radius = 0F

    /**
     * Without attributes radius stays 0, so corners are square until setRadius is called.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    fun init(attrs: AttributeSet) {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.RoundedCornersImageView,
            0, 0
        )
        try {
            // Read as a pixel dimension; on failure the exception is logged and radius keeps its
            // previous value.
            radius = typedArray.getDimension(R.styleable.RoundedCornersImageView_radius, 0f)
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        } finally {
            typedArray.recycle()
        }
    }

    fun getRadius(): Float {
        return radius
    }

    fun setRadius(radius: Float) {
        // Does not invalidate, so the new radius shows on the next draw.
        this.radius = radius
    }

    /**
     * Reused on every draw so no objects are allocated in onDraw.
     */
    private val rect = RectF()
    private val clipPath = Path()

    override fun onDraw(canvas: Canvas) {
        // The path is rebuilt each time because size and radius can change between draws.
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.reset()
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW)
        // Clipping before super.onDraw clips the image content; the background is drawn by View
        // before onDraw and is not clipped.
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
    }
}
