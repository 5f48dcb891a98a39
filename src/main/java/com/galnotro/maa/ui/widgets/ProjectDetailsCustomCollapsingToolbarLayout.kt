/*
 * Inflates a title container, holding a title text and a follow button, into a collapsing toolbar
 * layout and keeps its end edge clear of the toolbar's action menu. onFinishInflate inflates and
 * adds the container and looks up the toolbar. onMeasure finds the toolbar's ActionMenuView once
 * and strips the TOP bits from its gravity before measuring. updateLp then sets or clears the
 * container's end margin from that menu's width and the container's position. The remaining public
 * methods set title text and title or follow button visibility on the inflated views.
 */
package com.galnotro.maa.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.galnotro.maa.R

/**
 * This class is responsible for managing title visibility and follow button aswell.
 */
class ProjectDetailsCustomCollapsingToolbarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : CollapsingToolbarLayout(context, attrs) {

    /**
     * Extra gap added on top of the menu width whenever updateLp applies the end margin.
     */
    private val mExtraMarginEnd = context.resources.getDimensionPixelSize(R.dimen.standard_padding)

    private var mToolbar: Toolbar? = null
    private var mTitleContainer: View? = null
    private var mFollowButton: AppCompatButton? = null
    private var mTitle: AppCompatTextView? = null
    /**
     * Stays null until a measure pass finds an ActionMenuView among mToolbar's children; until
     * then updateLp removes the margin.
     */
    private var mMenuView: ActionMenuView? = null

    /**
     * Gives the title container an end margin that clears [mMenuView] once the container
     * reaches the toolbar, and removes it otherwise.
     */
    fun updateLp() {
        // Must be called after onFinishInflate has added the container to this layout, since the
        // cast needs its CollapsingToolbarLayout params.
        val lp: CollapsingToolbarLayout.LayoutParams =
            mTitleContainer?.layoutParams as CollapsingToolbarLayout.LayoutParams

        if (mMenuView == null || mMenuView?.visibility != View.VISIBLE) {
            // Each branch returns early when the margin already matches, so repeated calls skip
            // reassigning params and requesting a layout.
            if (lp.marginEnd == 0) {
                return
            }
            lp.marginEnd = 0
        } else {
            // Toolbar bottom, or if no toolbar was found, the menu's bottom via the double
            // negation: menu bottom 56 gives 0 - (0 - 56) = 56.
            val toolbarNormalPosition: Int =
                mToolbar?.bottom ?: (0 - (mToolbar?.height ?: (0 - (mMenuView?.bottom ?: 0))))
            // Leaves params unchanged when there is no container; otherwise a container top at or
            // above that line means it overlaps the toolbar row.
            if ((mTitleContainer?.top ?: return) <= toolbarNormalPosition) {
                // With standard_padding at 16px and a 96px wide menu the margin becomes 112px.
                val icwMenu = mExtraMarginEnd + (mMenuView?.width ?: 0)
                if (lp.marginEnd == icwMenu) {
                    return
                }
                lp.marginEnd = icwMenu
            } else {
                if (lp.marginEnd == 0) {
                    return
                }
                lp.marginEnd = 0
            }
        }
        // Reassigning the params and requesting layout is what makes the new margin take effect.
        mTitleContainer?.layoutParams = lp
        mTitleContainer?.requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mMenuView == null) {
            for (i in 0 until (mToolbar?.childCount ?: 0)) {
                if (mToolbar?.getChildAt(i) is ActionMenuView) {
                    // The lookup runs before super.onMeasure so the gravity change is used in this
                    // same pass; only the first ActionMenuView is taken.
                    mMenuView = mToolbar?.getChildAt(i) as ActionMenuView
                    (mMenuView!!.layoutParams as Toolbar.LayoutParams).gravity =
                        (mMenuView!!.layoutParams as Toolbar.LayoutParams).gravity and Gravity.TOP.inv()
                    break
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Null titles are ignored, and before onFinishInflate there is no title view to update.
     */
    fun setMyTitle(title: CharSequence?) {
        if (title == null) {
            return
        }

        if (mTitle != null) {
            mTitle?.text = title
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflate the title container that holds the title and the follow button
        mTitleContainer =
            LayoutInflater.from(context).inflate(R.layout.project_details_title_container, this, false)
        // labels
        mTitle =
            mTitleContainer?.findViewById(R.id.test_title_collapsing_toolbar)
        // buttons
        mFollowButton = mTitleContainer?.findViewById(R.id.test_follow_button)

        // Adding it as a direct child gives it the CollapsingToolbarLayout params that updateLp
        // casts to.
        addView(mTitleContainer)

        // Searched among descendants by id; if absent, updateLp falls back to the menu's bottom.
        mToolbar = findViewById(R.id.main_toolbar)
    }

    /**
     * Shows the title, or hides it while keeping its space.
     */
    fun showTitle(shouldShow: Boolean) {
        if (shouldShow) {
            mTitle?.visibility = View.VISIBLE
        } else {
            mTitle?.visibility = View.INVISIBLE // INVISIBLE keeps the view's space
        }
    }

    /**
     * Shows the follow button, or removes it from the layout.
     */
    fun showFollowButton(shouldShow: Boolean) {
        if (shouldShow) {
            mFollowButton?.visibility = View.VISIBLE
        } else {
            mFollowButton?.visibility = View.GONE
        }
    }

    fun getFollowButton(): AppCompatButton? {
        return mFollowButton
    }

}
