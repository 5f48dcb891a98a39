/*
 * Builds a composite avatar drawable that tiles up to four bitmaps inside its bounds. Whenever the
 * bounds change, each bitmap is center-cropped to the bounds size and paired with a destination
 * rectangle in a list of PhotoItems. draw() then paints each item into its rectangle using one
 * shared Paint, so setAlpha and setColorFilter apply to every tile at once. The tile list stays
 * empty until bounds are first set, so drawing before that paints nothing.
 */
package com.galnotro.maa.sendbird.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils

import java.util.ArrayList

/**
 * The bitmaps are read only when the bounds change, so later changes to this list appear only
 * after the next bounds change.
 */
class MultiDrawable(private val bitmaps: ArrayList<Bitmap>) : Drawable() {

    private val paint : Paint
    /**
     * Cleared and refilled on every bounds change. draw() walks it in order, so later items paint
     * over earlier ones where they overlap.
     */
    private val items : ArrayList<PhotoItem>

    init {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        items = ArrayList()
    }

    /**
     * Picks the layout from the bitmap count: one fills the bounds, two split it into left and
     * right halves, three give a full-height left half plus stacked right quarters, and four give
     * quadrants. Any other count, including zero, leaves no items. Splits use integer division, so
     * bounds of 101x80 with three bitmaps yield (0,0,50,80), (50,0,101,40) and (50,40,101,80).
     */
    private fun init() {
        items.clear()
        if (bitmaps.size == 1) {
            val upLeft = scaleCenterCrop(bitmaps.get(0), bounds.width(), bounds.height())
            items.add(PhotoItem(upLeft, Rect(0, 0, bounds.width(), bounds.height())))
        } else if (bitmaps.size == 2) {
            val upLeft = scaleCenterCrop(bitmaps.get(0), bounds.width(), bounds.height())
            val upRight = scaleCenterCrop(bitmaps.get(1), bounds.width(), bounds.height())
            items.add(PhotoItem(upLeft, Rect(0, 0, bounds.width() / 2, bounds.height())))
            items.add(PhotoItem(upRight, Rect(bounds.width() / 2, 0, bounds.width(), bounds.height())))
        } else if (bitmaps.size == 3) {
            val upLeft = scaleCenterCrop(bitmaps.get(0), bounds.width(), bounds.height())
            val upRight = scaleCenterCrop(bitmaps.get(1), bounds.width(), bounds.height())
            val downRight = scaleCenterCrop(bitmaps.get(2), bounds.width(), bounds.height())
            items.add(PhotoItem(upLeft, Rect(0, 0, bounds.width() / 2, bounds.height())))
            items.add(PhotoItem(upRight, Rect(bounds.width() / 2, 0, bounds.width(), bounds.height() / 2)))
            items.add(PhotoItem(downRight, Rect(bounds.width() / 2, bounds.height() / 2, bounds.width(), bounds.height())))
        }

        if (bitmaps.size == 4) {
            val upLeft = scaleCenterCrop(bitmaps.get(0), bounds.width(), bounds.height())
            // With four bitmaps, the second goes to the bottom-left tile and the third to the
            // top-right, so the order runs down each column.
            val downLeft = scaleCenterCrop(bitmaps.get(1), bounds.width(), bounds.height())
            val upRight = scaleCenterCrop(bitmaps.get(2), bounds.width(), bounds.height())
            val downRight = scaleCenterCrop(bitmaps.get(3), bounds.width(), bounds.height())
            items.add(PhotoItem(upLeft, Rect(0, 0, bounds.width() / 2, bounds.height() / 2)))
            items.add(PhotoItem(downLeft, Rect(0, bounds.height() / 2, bounds.width() / 2, bounds.height())))
            items.add(PhotoItem(upRight, Rect(bounds.width() / 2, 0, bounds.width(), bounds.height() / 2)))
            items.add(PhotoItem(downRight, Rect(bounds.width() / 2, bounds.height() / 2, bounds.width(), bounds.height())))
        }
    }

    override fun draw(canvas: Canvas) {
        for (item in items) {
            // The bounds rectangle is the source region, and it is scaled into the item's position
            // rectangle.
            canvas.drawBitmap(item.bitmap, bounds, item.position, paint)
        }
    }

    /**
     * extractThumbnail scales the source to cover the requested size, keeping its aspect ratio,
     * and crops the overflow around the center.
     */
    private fun scaleCenterCrop(source: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val ims = ThumbnailUtils.extractThumbnail(source, newWidth, newHeight)
        return ims
    }

    private fun scaleFitCenter(source: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val sourceRectF = RectF(0f, 0f, source.getWidth().toFloat(), source.getHeight().toFloat())
        val targetRectF = RectF(0f, 0f, newWidth.toFloat(), newHeight.toFloat())

        val m = Matrix()
        m.setRectToRect(sourceRectF, targetRectF, Matrix.ScaleToFit.FILL)

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    /**
     * Rebuilding here recomputes every crop, so each bounds change costs one thumbnail per bitmap.
     */
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        init()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    data class PhotoItem(val bitmap: Bitmap,  val position: Rect)
}
