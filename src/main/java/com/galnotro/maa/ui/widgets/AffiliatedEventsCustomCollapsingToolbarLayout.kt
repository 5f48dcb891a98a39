/*
 * Collapsing toolbar layout that adds its own title block, inflated from a layout resource with a
 * title, two subtitles and an extra label, on top of its content, and finds its toolbar by id.
 * Measuring finds the toolbar's action menu and caches it, and updateLp uses that menu to set the
 * title block's end margin. Callers fill the texts through the setters and switch between this
 * block and the layout's built-in collapsing title with showTitleOnly.
 */
package com.galnotro.maa.ui.widgets

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.galnotro.maa.R

class AffiliatedEventsCustomCollapsingToolbarLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null) : CollapsingToolbarLayout(context, attrs) {

    private var mTitle: AppCompatTextView? = null
    private var mSubtitle1: AppCompatTextView? = null
    private var mSubtitle2: AppCompatTextView? = null
    private var mTitleContainer: View? = null
    private var mToolbar: Toolbar? = null
    private var mExtraLabel: View? = null

    private var mMenuView: ActionMenuView? = null

    /**
     * Gap in pixels kept between the title block and the action menu.
     */
    private val mExtraMarginEnd = context.resources.getDimensionPixelSize(R.dimen.standard_padding)

    /**
     * While the menu is visible and the block's top is at or above top, the end margin becomes the
     * menu width plus mExtraMarginEnd; otherwise it becomes zero. Example: a 144 px menu and a 16
     * px extra margin give 160. If the margin already has the wanted value, the method returns
     * early and requests no layout.
     */
    fun updateLp() {

        val lp = mTitleContainer?.layoutParams as CollapsingToolbarLayout.LayoutParams

        if (mMenuView?.visibility == View.VISIBLE) {
            // When the toolbar is set, top is its bottom edge.
            val top = mToolbar?.let {
                it.bottom
            } ?: 0 - (mToolbar?.let {
                it.height
            }
                    ?: 0 - (mMenuView?.let { menuView ->
                        menuView.bottom
                    } ?: 0))

            val containerTop = mTitleContainer?.top ?: return
            if (containerTop <= top) {
                if (lp.marginEnd != (mMenuView?.width ?: 0) + mExtraMarginEnd) {
                    lp.marginEnd = (mMenuView?.width ?: 0) + mExtraMarginEnd
                } else {
                    return
                }

            } else {
                if (lp.marginEnd != 0) {
                    lp.marginEnd = 0
                } else {
                    return
                }
            }
        } else {
            if (lp.marginEnd != 0) {
                lp.marginEnd = 0
            } else {
                return
            }
        }

        mTitleContainer?.layoutParams = lp
        mTitleContainer?.requestLayout()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // The menu view is searched for only until it is found; after that, every measure reuses
        // the cached mMenuView.
        mMenuView?.let {} ?: run {
            mToolbar?.let { toolbar ->
                for (i in 0 until toolbar.childCount) {
                    if (toolbar.getChildAt(i) is ActionMenuView) {
                        mMenuView = mToolbar?.getChildAt(i) as ActionMenuView
                        val params = mMenuView?.layoutParams as Toolbar.LayoutParams // --> clear the top gravity of the action menu
                        params.gravity = params.gravity and Gravity.TOP.inv()

                        break
                    }
                }
            }
        }

        // The gravity change comes before super.onMeasure, so it is in place when the toolbar is
        // measured and laid out.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflating with this as root, but not attached, makes its layout params
        // CollapsingToolbarLayout.LayoutParams, the type updateLp casts to.
        mTitleContainer = LayoutInflater.from(context).inflate(R.layout.affiliated_event_details_title_container, this, false)

        mTitle = mTitleContainer?.findViewById(R.id.test_title_collapsing_toolbar)
        mSubtitle1 = mTitleContainer?.findViewById(R.id.test_subtitle1_collapsing_toolbar)
        mSubtitle2 = mTitleContainer?.findViewById(R.id.test_subtitle2_collapsing_toolbar)
        mExtraLabel = mTitleContainer?.findViewById(R.id.extra_label)

        addView(mTitleContainer)

        // The lookup follows super.onFinishInflate, when the children from XML already exist.
        mToolbar = findViewById(R.id.main_toolbar)
    }

    /**
     * A null title is ignored, so the previous text stays and showTitleOnly(false) can show it
     * again.
     */
    fun setMyTitle(title: CharSequence?) {
        mTitle?.let {
            if (title != null) {
                it.text = title
            }
        }
    }

    /**
     * Null or empty hides the subtitle and clears its text, which showTitleOnly(false) checks.
     */
    fun setSubtitle1(subtitle1: CharSequence?) {
        mSubtitle1?.let {
            if (!TextUtils.isEmpty(subtitle1)) {
                it.text = subtitle1
                it.visibility = View.VISIBLE
            } else {
                it.text = ""
                it.visibility = View.GONE
            }
        }
    }

    fun setSubtitle2(subtitle2: CharSequence?) {
        mSubtitle2?.let {
            if (!TextUtils.isEmpty(subtitle2)) {
                it.text = subtitle2
                it.visibility = View.VISIBLE
            } else {
                it.text = ""
                it.visibility = View.GONE
            }
        }
    }

    /**
     * true hides the whole title block and gives title to the layout's own collapsing title. false
     * clears that title and shows the extra label plus each text view that still holds text. Views
     * with empty text are left as they are, so a subtitle cleared by its setter stays hidden.
     */
    fun showTitleOnly(showTitleOnly: Boolean, title: CharSequence) {
        if (showTitleOnly) {
            mSubtitle2?.visibility = View.GONE
            mTitle?.visibility = View.GONE
            mSubtitle1?.visibility = View.GONE
            mExtraLabel?.visibility = View.GONE

            this.title = title
        } else {
            mExtraLabel?.visibility = View.VISIBLE
            this.title = null

            if (!TextUtils.isEmpty(mTitle?.text)) {
                mTitle?.visibility.let {
                    if (mTitle?.visibility != View.VISIBLE) {
                        mTitle?.visibility = View.VISIBLE
                    }
                }
            }

            if (!TextUtils.isEmpty(mSubtitle1?.text)) {
                mSubtitle1?.visibility.let {
                    if (mSubtitle1?.visibility != View.VISIBLE) {
                        mSubtitle1?.visibility = View.VISIBLE
                    }
                }
            }

            if (!TextUtils.isEmpty(mSubtitle2?.text)) {
                mSubtitle2?.visibility.let {
                    if (mSubtitle2?.visibility != View.VISIBLE) {
                        mSubtitle2?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
