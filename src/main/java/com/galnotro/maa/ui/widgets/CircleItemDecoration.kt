/*
 * Draws a row of circular page indicators below a horizontal RecyclerView and highlights the page
 * at the first visible position. getItemOffsets reserves a strip of mIndicatorHeight under every
 * item. onDrawOver paints inside that strip after the items are drawn, first all the inactive
 * circles and then the highlight on top of them. One shared Paint is reused, so each drawing step
 * sets its color before it draws. During a swipe, the highlight follows an interpolated progress
 * taken from the first visible child's left edge.
 */
package com.galnotro.maa.ui.widgets

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CircleItemDecoration : RecyclerView.ItemDecoration() {
    /**
     * These are ARGB color ints written as negative hex. The active color is painted over the
     * inactive circles.
     */
    private val colorActive = -0x1
    private val colorInactive = -0x55291f0b

    /**
     * All sizes are dp values converted to pixels with DP. The height is truncated to whole pixels
     * because it is also used as an item offset.
     */
    private val mIndicatorHeight = (DP * 10).toInt()
    private val mIndicatorStrokeWidth = 2 * DP
    private val mIndicatorItemLength = 10 * DP
    private val mIndicatorItemPadding = 6 * DP
    private val mInterpolator = AccelerateDecelerateInterpolator()

    // paint related
    private val mPaint: Paint = Paint()

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // This needs an adapter. With 3 items the row is 3 * 10dp + 2 * 6dp = 42dp wide. The max
        // keeps the gap count at 0 for an empty adapter.
        val itemCount = parent.adapter!!.itemCount
        val selectionWidth = itemCount * mIndicatorItemLength +
                Math.max(0, itemCount - 1) * mIndicatorItemPadding
        // The row is right-aligned and ends two paddings before the right edge. The y value is the
        // middle of the bottom strip reserved by getItemOffsets.
        val indicatorStartX: Float = parent.width - selectionWidth - 2 * mIndicatorItemPadding
        val indicatorPosY = parent.height - mIndicatorHeight / 2f

        drawInactiveIndicators(c, indicatorStartX, indicatorPosY, itemCount)

        // find active page (which should be highlighted)
        val layoutManager = parent.layoutManager as LinearLayoutManager
        // The cast above needs a LinearLayoutManager. NO_POSITION means no child is laid out, for
        // example with an empty adapter; the inactive circles are then still drawn, but no
        // highlight is.
        val activePosition = layoutManager.findFirstVisibleItemPosition()
        if (activePosition == RecyclerView.NO_POSITION) {
            return
        }

        // find offset of active page (if the user is scrolling)
        val activeChild = layoutManager.findViewByPosition(activePosition)
        val left = activeChild!!.left
        // While swiping, left runs from 0 to -width, so left * -1 / width lies in 0..1. For
        // example, left -540 with width 1080 gives 0.5, and the accelerate-decelerate curve maps
        // that to 0.5. A page that is not scrolled gives 0, which selects the plain branch in
        // drawHighlights.
        val width = activeChild.width

        // on swipe the active item will be positioned from [-width, 0]
        // interpolate offset for smooth animation
        val progress = mInterpolator.getInterpolation(left * -1 / width.toFloat())

        drawHighlights(c, indicatorStartX, indicatorPosY, activePosition, progress, itemCount)
    }

    /**
     * Circle centers start at indicatorStartX and step by one item length plus one padding (16dp).
     * Each circle's radius is half the item length (5dp).
     */
    private fun drawInactiveIndicators(c: Canvas, indicatorStartX: Float,
                                       indicatorPosY: Float, itemCount: Int) {
        var oIndicatorStartX = indicatorStartX
        mPaint.color = colorInactive

        // width of item indicator including padding
        val itemWidth = mIndicatorItemLength + mIndicatorItemPadding
        for (i in 0 until itemCount) {
            c.drawCircle(oIndicatorStartX, indicatorPosY, mIndicatorItemLength / 2, mPaint)
            oIndicatorStartX += itemWidth
        }
    }

    /**
     * With progress 0 the active circle sits on its own indicator. Otherwise one circle is shifted
     * right by progress times the item length (0.5 gives 5dp). Unless the active page is the last
     * one, a second full circle is also drawn on the next indicator.
     */
    private fun drawHighlights(c: Canvas, indicatorStartX: Float, indicatorPosY: Float,
                               highlightPosition: Int, progress: Float, itemCount: Int) {
        mPaint.color = colorActive

        // width of item indicator including padding
        val itemWidth = mIndicatorItemLength + mIndicatorItemPadding
        if (progress == 0f) {
            // no swipe, draw a normal indicator
            val highlightStart = indicatorStartX + itemWidth * highlightPosition
            c.drawCircle(highlightStart, indicatorPosY, mIndicatorItemLength / 2, mPaint)
        } else {
            val highlightStart = indicatorStartX + itemWidth * highlightPosition
            // calculate partial highlight
            val partialLength = mIndicatorItemLength * progress
            // draw the cut off highlight
            c.drawCircle(highlightStart + partialLength, indicatorPosY, mIndicatorItemLength / 2, mPaint)
            // draw the highlight overlapping to the next item as well
            if (highlightPosition < itemCount - 1) {
                val nextHighlightStart = highlightStart + itemWidth
                c.drawCircle(nextHighlightStart, indicatorPosY, mIndicatorItemLength / 2, mPaint)
            }
        }
    }

    /**
     * FILL_AND_STROKE with a 2dp stroke draws each circle about 1dp beyond its radius on every
     * side.
     */
    init {
        mPaint.apply {
            strokeCap = Paint.Cap.ROUND
            strokeWidth = mIndicatorStrokeWidth
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
        }
    }

    /**
     * Every child gets the same bottom offset, and onDrawOver paints into that strip.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.bottom = mIndicatorHeight
    }

    companion object {
        /**
         * This comes from the system resources, so it is the device density rather than a
         * per-context value.
         */
        private val DP = Resources.getSystem().displayMetrics.density
    }
}
