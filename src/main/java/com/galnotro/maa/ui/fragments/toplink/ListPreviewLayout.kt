/*
 * Lays out a row of preview items and, on measuring, cuts it down to what fits its width. When the
 * children's widths plus start margins overflow, the overflowing children are removed and the last
 * remaining one becomes a gray "+count" item. From then on, single-argument addView calls are
 * ignored.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.clear
import com.galnotro.maa.R

class ListPreviewLayout : LinearLayout {

    var count: Int? = null
    private var noMore: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun addView(child: View?) {
        if (!noMore) {
            super.addView(child)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var widthUsed = 0

        // The range includes childCount, and getChildAt returns null past the end, so the
        // null-safe apply skips that index.
        for (index in 0..childCount) {
            val view = getChildAt(index)
            view?.apply {
                val childWidth = this.measuredWidth
                val margin = (layoutParams as ViewGroup.MarginLayoutParams).marginStart
                // For example, with a width of 300 and children 100 wide with 8 margin, the totals
                // are 108, 216 and 324. Index 2 overflows, so it and later children are removed
                // and index 1 shows "+count".
                widthUsed += childWidth + margin
                // Once the children overflow, drop the rest and turn the last visible one into a "+count" item
                if (widthUsed > this@ListPreviewLayout.measuredWidth) {
                    noMore = true
                    removeViews(index, childCount - index)
                    // If the first child already overflows, no child remains and the relabelling
                    // is skipped.
                    val plus = getChildAt(childCount - 1) ?: return@apply
                    plus.findViewById<ImageView>(R.id.avatar).also {
                        // Clearing cancels any pending image load so it cannot overwrite the gray
                        // fill.
                        it.clear()
                        it.setImageResource(R.color.light_gray)
                    }
                    plus.findViewById<TextView>(R.id.text).text = "+$count"
                }
            }

        }
    }
}
