/*
 * Subclass of DetailsFragmentCollapsingToolbarLayout that switches between an expanded header,
 * showing a title container and a white more-menu icon, and a compressed one, showing a single
 * title line, an overlay and a gray-tinted icon. initViewReferences finds these views after
 * calling super. showTitleOnly toggles the two states. setTitle writes to both title views, so
 * each state shows the same text.
 */
package com.galnotro.maa.ui.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.galnotro.maa.R

class SessionDetailsCollapsingToolbarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : DetailsFragmentCollapsingToolbarLayout(context, attrs) {

    /**
     * Null until initViewReferences has run; the property below exposes it read-only.
     */
    private var mMenuButttonMore: AppCompatImageView? = null
    private var mTitleWhenCompressed: TextView? = null
    private var mTitleContainer: View? = null
    private var mWhiteOverlay: View? = null

    val menuButttonMore get() = mMenuButttonMore

    override fun setTitle(title: CharSequence?) {
        // A null title is ignored and both views keep their previous text.
        if (title != null) {
            getTitleTextView()?.text = title
            mTitleWhenCompressed?.text = title
        }
    }

    override fun showTitleOnly(showTitleOnly: Boolean) {
        if (showTitleOnly) {
            // GONE frees the container's space, while the compressed title is only made INVISIBLE
            // in the other branch and keeps its space.
            mTitleContainer?.visibility = View.GONE
            // which represents compressed type
            mTitleWhenCompressed?.visibility = View.VISIBLE
            mWhiteOverlay?.visibility = View.VISIBLE
            // Gray tint while the overlay is shown; the else branch restores white.
            menuButttonMore?.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.gray_list_section_header))
        } else {
            mWhiteOverlay?.visibility = View.GONE
            // which represents big view
            menuButttonMore?.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.white))
            mTitleContainer?.visibility = View.VISIBLE
            mTitleWhenCompressed?.visibility = View.INVISIBLE
        }
    }

    override fun initViewReferences() {
        // Calls super first so the base class's references, including the title text view used by
        // setTitle, are set.
        super.initViewReferences()
        mMenuButttonMore = findViewById(R.id.menu_button_more)
        mTitleWhenCompressed = findViewById(R.id.test_title_collapsing_toolbar_when_compressed)
        mTitleContainer = findViewById(R.id.title_container)
        mWhiteOverlay = findViewById(R.id.top_white_overlay_for_toolbar)
    }
}
