/*
 * Adapts a collapsing toolbar to a details header with a title, two subtitle rows with images, and
 * an avatar, all found by id in its existing hierarchy. Nothing is looked up automatically:
 * initViewReferences must be called first. Until then the setters do nothing and onMeasure finds
 * no toolbar. Once the toolbar is known, onMeasure caches its ActionMenuView and clears that
 * view's top gravity bits. setTitle and setSubtitle1 write text, the getters hand the views to
 * callers, and showTitleOnly hides or reveals whole subtitle rows and the avatar.
 */
package com.galnotro.maa.ui.widgets

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.galnotro.maa.R

/**
 * Declared open so subclasses can replace initViewReferences and showTitleOnly.
 */
open class DetailsFragmentCollapsingToolbarLayout @JvmOverloads constructor(context: Context,
                                                                             attrs: AttributeSet? = null)
    : CollapsingToolbarLayout(context, attrs) {

    private var mToolbar: Toolbar? = null
    private var avatarView: View? = null
    private var mTitle: AppCompatTextView? = null
    private var mSubtitle1: AppCompatTextView? = null
    private var mSubtitle2: AppCompatTextView? = null
    private var mSubtitle2Container: View? = null
    private var mSubtitle1Container: View? = null
    private var mSubtitle1ImageView: AppCompatImageView? = null
    private var mSubtitle2ImageView: AppCompatImageView? = null
    private var mMenuView // Menu view found in the toolbar
            : ActionMenuView? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Find the `Toolbar`'s `ActionMenuView`
        if (mMenuView == null) {
            // Until initViewReferences sets mToolbar, the child count is 0 and nothing is found.
            // The search then runs on each measure until a menu view is cached.
            val toolbarChildCount = mToolbar?.childCount ?: 0
            for (i in 0 until toolbarChildCount) {
                if (mToolbar!!.getChildAt(i) is ActionMenuView) {
                    mMenuView = mToolbar!!.getChildAt(i) as ActionMenuView?
                    // Clear the top gravity bits of the matched ActionMenuView
                    val lp = mMenuView?.layoutParams as Toolbar.LayoutParams
                    // Only the Gravity.TOP bits are cleared, and this happens before
                    // super.onMeasure measures the toolbar.
                    lp.gravity = lp.gravity and Gravity.TOP.inv()
                    break
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * A lookup yields null when no child has that id, and the null-checked members then skip that
     * view.
     */
    open fun initViewReferences() {
        mTitle = findViewById(R.id.test_title_collapsing_toolbar)
        mSubtitle1 = findViewById(R.id.test_subtitle1_collapsing_toolbar)
        mSubtitle2 = findViewById(R.id.test_subtitle2_collapsing_toolbar)
        avatarView = findViewById(R.id.avatar_view_details_top)
        mSubtitle1ImageView = findViewById(R.id.test_subtitle_1_image_view)
        mSubtitle2ImageView = findViewById(R.id.test_subtitle_2_image_view)
        mSubtitle2Container = findViewById(R.id.test_subtitle_2_container)
        mSubtitle1Container = findViewById(R.id.test_subtitle_1_container)
        mToolbar = findViewById(R.id.main_toolbar)
    }

    override fun setTitle(title: CharSequence?) {
        // Clear the framework's title; our own title view shows it instead
        super.setTitle(null)
        // A null title keeps the old text. A non-null title is set and made visible, even when it
        // is empty.
        if (mTitle != null && title != null) {
            mTitle?.let {
                it.text = title
            }
            mTitle?.visibility = VISIBLE
        }
    }

    /**
     * This toggles the subtitle text view itself, while showTitleOnly toggles the container around
     * it.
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

    /**
     * The getters expose the views so callers can set images and the second subtitle's text
     * directly.
     */
    fun getSubtitle2ImageView(): AppCompatImageView? {
        return mSubtitle2ImageView
    }

    fun getSubtitle1ImageView(): AppCompatImageView? {
        return mSubtitle1ImageView
    }

    fun getSubtitle1TextView(): TextView? {
        return mSubtitle1
    }

    fun getSubtitle2TextView(): TextView? {
        return mSubtitle2
    }

    fun getTitleTextView(): TextView? {
        return mTitle
    }

    /**
     * Shows or hides the subtitle containers and the avatar.
     * @param showTitleOnly `true` if we should only show the title and hide the subtitles.
     */
    open fun showTitleOnly(showTitleOnly: Boolean) {
        // With true, both subtitle containers and the avatar are hidden. With false, the title
        // turns white, each container comes back only if its subtitle text view holds text, and
        // the avatar comes back whenever it exists. Visibility is written only when it differs
        // from the current value.
        if (showTitleOnly) {
            if (mSubtitle1Container?.visibility != GONE) {
                mSubtitle1Container?.visibility = GONE
            }
            if (mSubtitle2Container?.visibility != GONE) {
                mSubtitle2Container?.visibility = GONE
            }
            if (avatarView != null) {
                if (avatarView?.visibility != GONE) {
                    avatarView?.visibility = GONE
                }
            }
        } else {
            // Set title color to white
            mTitle?.setTextColor(resources.getColor(R.color.white))
            // A subtitle cleared through setSubtitle1 has empty text, so its container stays
            // hidden here.
            if (!TextUtils.isEmpty(mSubtitle1?.text)) {
                if (mSubtitle1Container?.visibility != VISIBLE) {
                    mSubtitle1Container?.visibility = VISIBLE
                }
            }
            if (!TextUtils.isEmpty(mSubtitle2?.text)) {
                if (mSubtitle2Container?.visibility != VISIBLE) {
                    mSubtitle2Container?.visibility = VISIBLE
                }
            }
            if (avatarView != null) {
                if (avatarView?.visibility != VISIBLE) {
                    avatarView?.visibility = VISIBLE
                }
            }
        }
    }
}
