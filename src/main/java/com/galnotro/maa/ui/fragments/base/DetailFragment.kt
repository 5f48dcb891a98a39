package com.galnotro.maa.ui.fragments.base

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.galnotro.maa.R
import com.galnotro.maa.ui.widgets.textview.ScaledDrawableTextView

/**
 * Fragment object for all fragments which show more details about
 * selected item in parent activity.
 */
open class DetailFragment : Fragment() {

    /**
     * Get item id if any has been set to this fragment this way:
     * ```
     * bundle.putString(DetailFragment.ARG_ID, detailId)
     * ```
     */
    val detailId: String?
        get() = arguments?.getString(ARG_ID)

    /**
     * Get origin tag if exists of this detail fragment
     */
    fun getOrigin(): String? {
        // The origin is read under the plain key "origin", unlike ARG_ID, which is prefixed with
        // the class name.
        return arguments?.getString("origin")
    }

    /**
     * Builds a new separator on each access. It is null while the fragment has no context.
     */
    protected val separatorView: FrameLayout?
        get() {
            return context?.let { ctx ->
                FrameLayout(ctx).apply {
                    // The dimension is truncated to whole pixels.
                    val height = resources.getDimension(R.dimen.separator_height).toInt()
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                    setBackgroundColor(resources.getColor(R.color.gray_arrow_down))
                }
            }
        }

    /**
     * Create text view based on the given title and the given icon
     */
    protected open fun getNavigationTextView(text: CharSequence, leftDrawable: Drawable?): ScaledDrawableTextView {
        val padding = resources.getDimension(R.dimen.standard_details_padding).toInt()
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        return ScaledDrawableTextView(context, layoutParams, leftDrawable).apply {
            setLayoutParams(layoutParams)
            // The same padding is applied on all four sides.
            setPadding(padding, padding, padding, padding)
            setText(text)
        }
    }

    companion object {

        private val CLASS = DetailFragment::class.java.name
        /**
         * The class-name prefix keeps the key distinct from other bundle keys, e.g.
         * "com.galnotro.maa.ui.fragments.base.DetailFragment.id".
         */
        val ARG_ID = "$CLASS.id"
    }
}
