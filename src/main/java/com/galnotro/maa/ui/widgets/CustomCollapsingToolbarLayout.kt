/*
 * Shows a title and two subtitles in its own inflated container inside a collapsing toolbar, and
 * keeps that container clear of the toolbar's menu. onFinishInflate inflates and adds the
 * container, then looks up the toolbar. onMeasure finds the toolbar's ActionMenuView once, and
 * updateLp uses both views to set the container's end margin. setTitle sends text to the custom
 * title view instead of the framework title, and the subtitle setters and showTitleOnly show a
 * subtitle only when it has text. Until onFinishInflate has found the views, the setters do
 * nothing.
 */
package com.galnotro.maa.ui.widgets

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.galnotro.maa.R

class CustomCollapsingToolbarLayout @JvmOverloads constructor(context: Context,
                                                              attrs: AttributeSet? = null)
    : CollapsingToolbarLayout(context, attrs) {
    private var mToolbar: Toolbar? = null

    // Custom Views
    private var mTitleContainer: View? = null

    // Views
    private var mTitle: AppCompatTextView? = null
    private var mSubtitle1: AppCompatTextView? = null
    private var mSubtitle2: AppCompatTextView? = null
    private var mMenuView // Menu view found in the toolbar
            : ActionMenuView? = null
    /**
     * Assigned once in init from R.dimen.standard_padding and used by updateLp as the gap beside
     * the menu.
     */
    private val mExtraMarginEnd // Extra margin to prevent the overlap
            : Int

    /**
     * This needs onFinishInflate to have run. When a visible menu exists and the container's top
     * is at or above the offset, the end margin becomes the extra margin plus the menu width, for
     * example 48 + 144 = 192px; in every other case it is 0. The method returns early when the
     * margin already matches, so layout is requested only on a change.
     */
    fun updateLp() {
        val lp = mTitleContainer!!.layoutParams as CollapsingToolbarLayout.LayoutParams
        if (mMenuView != null && mMenuView!!.visibility == VISIBLE) {
            // The offset is the toolbar's bottom. Without a toolbar the expression reduces to the
            // menu view's bottom, or 0 if there is no menu view.
            val offset = mToolbar?.bottom ?: -(if (mToolbar != null) mToolbar!!.height else -(mMenuView?.bottom ?: 0))
            val top = mTitleContainer?.top ?: return
            if (top <= offset) {
                val targetMarginEnd = mExtraMarginEnd + (mMenuView?.width ?: 0)
                if (lp.marginEnd == targetMarginEnd) {
                    return
                } else {
                    lp.marginEnd = targetMarginEnd
                }
            } else {
                if (lp.marginEnd == 0) {
                    return
                } else {
                    lp.marginEnd = 0
                }
            }
        } else {
            if (lp.marginEnd == 0) {
                return
            } else {
                lp.marginEnd = 0
            }
        }
        mTitleContainer?.layoutParams = lp
        mTitleContainer?.requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Find the `Toolbar`'s `ActionMenuView`
        if (mMenuView == null) {
            // The search repeats on each measure until a menu view appears, and the result is then
            // cached. It runs before super.onMeasure, so the changed gravity applies to this pass.
            val toolbarChildCount = mToolbar?.childCount ?: 0
            for (i in 0 until toolbarChildCount) {
                if (mToolbar!!.getChildAt(i) is ActionMenuView) {
                    mMenuView = mToolbar!!.getChildAt(i) as ActionMenuView?
                    // Clear the top gravity bits of the matched ActionMenuView
                    val lp = mMenuView?.layoutParams as Toolbar.LayoutParams
                    // Only the bits set by Gravity.TOP are cleared; the other gravity bits are
                    // kept.
                    lp.gravity = lp.gravity and Gravity.TOP.inv()
                    break
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Inflate our details title container
        mTitleContainer = LayoutInflater.from(context).inflate(
                R.layout.details_title_container, this, false)

        mTitle = mTitleContainer?.findViewById(R.id.test_title_collapsing_toolbar)
        mSubtitle1 = mTitleContainer?.findViewById(R.id.test_subtitle1_collapsing_toolbar)
        mSubtitle2 = mTitleContainer?.findViewById(R.id.test_subtitle2_collapsing_toolbar)
        // Inflating with this layout as root but not attached gives the container layout params of
        // this layout's type, which updateLp casts to. addView then attaches the container.
        addView(mTitleContainer)
        // The toolbar is looked up after inflation, so onMeasure can only find the menu once this
        // line has run.
        mToolbar = findViewById(R.id.main_toolbar)
    }

    /**
     * A null title is ignored, and the previous text stays in place.
     */
    override fun setTitle(title: CharSequence?) {
        // Clear the framework's title; our own title view shows it instead
        super.setTitle(null)
        if (mTitle != null && title != null) {
            mTitle?.let {
                it.text = title
            }
        }
    }

    /**
     * Null or empty text clears and hides the subtitle; any other text shows it.
     */
    fun setSubtitle1(subtitle1: CharSequence?) {
        if (mSubtitle1 == null) {
            return
        }
        if (!TextUtils.isEmpty(subtitle1)) {
            mSubtitle1?.let {
                it.text = subtitle1
            }
            mSubtitle1?.visibility = VISIBLE
        } else {
            mSubtitle1?.text = ""
            mSubtitle1?.visibility = GONE
        }
    }

    fun setSubtitle2(subtitle2: CharSequence?) {
        if (mSubtitle2 == null) {
            return
        }
        if (!TextUtils.isEmpty(subtitle2)) {
            mSubtitle2?.let {
                it.text = subtitle2
                 }
            mSubtitle2?.visibility = VISIBLE
        } else {
            mSubtitle2?.text = ""
            mSubtitle2?.visibility = GONE
        }
    }

    /**
     * Shows or hides the subtitles.
     * @param showTitleOnly True if we should only show the title and hide the subtitles.
     */
    fun showTitleOnly(showTitleOnly: Boolean) {
        // Showing again reveals only the subtitles that hold text, so an empty subtitle stays
        // hidden. Visibility is written only when it differs from the current value.
        if (showTitleOnly) {
            if (mSubtitle1?.visibility != GONE) {
                mSubtitle1?.visibility = GONE
            }
            if (mSubtitle2?.visibility != GONE) {
                mSubtitle2?.visibility = GONE
            }
        } else {
            if (!TextUtils.isEmpty(mSubtitle1?.text)) {
                if (mSubtitle1?.visibility != VISIBLE) {
                    mSubtitle1?.visibility = VISIBLE
                }
            }
            if (!TextUtils.isEmpty(mSubtitle2?.text)) {
                if (mSubtitle2?.visibility != VISIBLE) {
                    mSubtitle2?.visibility = VISIBLE
                }
            }
        }
    }

    /**
     * Runs with the property initializers in declaration order and gives mExtraMarginEnd its only
     * value.
     */
    init {
        mExtraMarginEnd = context.resources.getDimensionPixelSize(
                R.dimen.standard_padding)
    }
}
