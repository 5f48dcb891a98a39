/*
 * Draws a circular loading spinner. It paints a filled background disc, a small filled centre dot
 * and two opposite 90° arcs that rotate and pulse in size. Two infinite animators write mRotation
 * and mScale and call invalidateSelf, and draw reads those fields on each frame. animate starts or
 * stops both animators together. The alpha of 0 applies to the ShapeDrawable's own paint, which is
 * separate from the two paints used for the spinner.
 */
package com.galnotro.maa.ui.widgets

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.annotation.ColorInt
import kotlin.math.min

class LoadingCircularDrawable @JvmOverloads constructor(foregroundColor: Int = Color.WHITE, backgroundColor: Int = Color.TRANSPARENT) : ShapeDrawable() {

    /**
     * Draws both the centre dot (FILL) and the arcs (STROKE); draw switches its style before each
     * use, so the order of steps there matters.
     */
    private val mForegroundPaint: Paint
    private val mBackgroundPaint: Paint

    private val mRotateAnimator: ValueAnimator
    /**
     * Degrees in 0..360, written by mRotateAnimator and added to both arc start angles.
     */
    private var mRotation = 0f

    private val mScaleAnimator: ValueAnimator
    /**
     * Pulses 1 → 0.7 → 1 each second and scales the dot, the stroke width and the arc rectangle
     * together.
     */
    private var mScale = 1f


    init {
        // Makes the super.draw call paint an oval with the drawable's own paint.
        shape = OvalShape()

        mForegroundPaint = Paint()
        mBackgroundPaint = Paint().apply {
            style = Paint.Style.FILL
        }
        setColors(foregroundColor, backgroundColor)

        mRotateAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            addUpdateListener {
                mRotation = it.animatedValue as Float
                invalidateSelf()
            }
            interpolator = AccelerateDecelerateInterpolator()
            repeatCount = ValueAnimator.INFINITE
            duration = 1000
        }

        mScaleAnimator = ValueAnimator.ofFloat(1f, .7f, 1f).apply {
            addUpdateListener {
                mScale = it.animatedValue as Float
                invalidateSelf()
            }
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            duration = 1000
        }

        alpha = 0
    }

    fun setColors(@ColorInt foregroundColor: Int, @ColorInt backgroundColor: Int) {
        mForegroundPaint.color = foregroundColor
        mBackgroundPaint.color = backgroundColor
    }

    /**
     * Sizes from the canvas dimensions, not from getBounds. Example: a 200×100 canvas gives r=50,
     * cx=100, cy=50; at mScale 0.7, bg=35, the dot radius is about 11.7, the stroke is 7 and the
     * arc square spans 72..128 by 22..78.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        val r = min(canvas.width, canvas.height) / 2f
        val cx = canvas.width / 2f
        val cy = canvas.height / 2f

        canvas.drawCircle(cx, cy, r, mBackgroundPaint)

        val bg = r * mScale

        mForegroundPaint.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, bg / 3, mForegroundPaint)

        mForegroundPaint.style = Paint.Style.STROKE
        mForegroundPaint.strokeWidth = bg / 5

        // Each side is inset by the full stroke width from radius bg, so the outer edge of the
        // stroke stays inside bg.
        val rc = RectF(
            canvas.width / 2 - bg + mForegroundPaint.strokeWidth,
            canvas.height / 2 - bg + mForegroundPaint.strokeWidth,
            canvas.width / 2 + bg - mForegroundPaint.strokeWidth,
            canvas.height / 2 + bg - mForegroundPaint.strokeWidth
        )
        canvas.drawArc(
            rc, (mRotation - 135).toFloat(), 90f,
            false, mForegroundPaint
        )
        // Starts 180° after the first arc, so the two 90° sweeps cover opposite quadrants.
        canvas.drawArc(
            rc, (mRotation + 45).toFloat(), 90f,
            false, mForegroundPaint
        )
    }

    /**
     * Stopping resets rotation and scale but does not call invalidateSelf, so the reset pose
     * appears only on the next draw.
     */
    fun animate(animate: Boolean) {
        if (animate) {
            mRotateAnimator.start()
            mScaleAnimator.start()
        } else {
            mRotateAnimator.cancel()
            mRotation = 0f

            mScaleAnimator.cancel()
            mScale = 1f
        }
    }
}
