/*
 * Shows a platform's detail screen: a backdrop, a title, a collapsible description, an embedded
 * contributors preview, and, for members, an entry that opens the platform library. The platform
 * arrives through newInstance into a plain field. onViewCreated syncs that field with a
 * fragment-scoped PlatformViewModel, so a recreated fragment, whose field starts null, recovers
 * the platform from the view model. All rendering happens once in onViewCreated, and nothing is
 * filled in when neither source has a platform.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.getDrawable
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.base.BaseTopDetailFragment

class PlatformDetailFragment : BaseTopDetailFragment() {
    /**
     * Platform in this view
     */
    var platform: Toplink.Platform? = null

    /**
     * onCreateView fragment lifecycle
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The screen is built from three layouts: the base frame, the title block attached into
        // top_container, and the platform content attached into content_container.
        val root = inflater.inflate(R.layout.base_top_detail_fragment, container, false)
        val topContainer = root.findViewById<ViewGroup>(R.id.top_container)
        inflater.inflate(R.layout.details_title_container, topContainer, true)
        val content = root.findViewById<ViewGroup>(R.id.content_container)
        inflater.inflate(R.layout.platform_detail, content, true)
        return root
    }

    /**
     * onViewCreated fragment lifecycle.
     *
     * @param view
     * @param savedInstanceState
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(this).get(PlatformViewModel::class.java)
        // A null field means the fragment was built without newInstance or recreated, so the view
        // model's copy is used. Otherwise the field is stored in the view model for later
        // recreation.
        if (platform == null) {
            platform = viewModel.platform
        } else {
            viewModel.platform = platform
        }
        platform?.let { platform ->
            // backdrop layout
            with(ImageUtils) {
                view.findViewById<ImageView>(R.id.backdrop).loadImage(platform.thumbnailUrl, null, R.drawable.insight_placeholder)
            }
            // platform title
            view.findViewById<TextView>(R.id.platform_detail_title)?.let { title ->
                title.text = platform.shortNameToDisplay
            }
            // platform description
            view.findViewById<TextView>(R.id.platform_detail_description)?.let { description ->
                description.text = platform.description?.let { Html.fromHtml(it).trimEnd() }
            }
            // Called once at setup to put the description in a known state. Unless the layout
            // already limits it to DESCRIPTION_COLLAPSED_LINES_COUNT lines, this call collapses it
            // and shows the read more label.
            refreshDescription()
            // add click for read more and read less
            view.findViewById<View>(R.id.platform_detail_description_read_more)?.let { readMore ->
                readMore.setOnClickListener {
                    refreshDescription()
                }
            }
            // setup contributors
            val childFragment = childFragmentManager.findFragmentById(R.id.platform_contributors)
            if (childFragment != null) {
                val contributorsPreviewFragment = childFragment as PlatformContributorsPreviewFragment
                contributorsPreviewFragment.setPlatform(platform)
            }
            // details platform library entry point
            if (platform.isMember) {
                // Only platforms with isMember true get the library entry, which has separatorView
                // before and after it.
                view.findViewById<ViewGroup>(R.id.platform_detail_content)?.addView(separatorView)
                val lpTextView = getNavigationTextView(getString(com.galnotro.maa.R.string.library),
                    getDrawable(com.galnotro.maa.R.drawable.icon_additional_details))
                // add click detail
                lpTextView.setOnClickListener {
                    // The library fragment receives only the platform id.
                    val f = PlatformLibraryFragment.newInstance(platform.id)
                    val ma = activity as MainActivity?
                    ma?.showDetail(f, false)
                }
                view.findViewById<ViewGroup>(R.id.platform_detail_content)?.addView(lpTextView)
                view.findViewById<ViewGroup>(R.id.platform_detail_content)?.addView(separatorView)
            }
        }
    }

    /**
     * refresh description
     */
    private fun refreshDescription() {
        val view = view
        if (view != null) {
            // platform description
            val descriptionTextView = view.findViewById<TextView>(R.id.platform_detail_description)
            view.let {
                // read more
                val readMore = it.findViewById<TextView>(R.id.platform_detail_description_read_more)
                if (descriptionTextView != null && readMore != null) {
                    // maxLines serves as the state flag. Exactly 7 means collapsed, so a click
                    // expands to Integer.MAX_VALUE and shows read less; any other value collapses
                    // back to 7 and shows read more.
                    if (descriptionTextView.maxLines == DESCRIPTION_COLLAPSED_LINES_COUNT) {
                        descriptionTextView.maxLines = Integer.MAX_VALUE
                        readMore.setText(com.galnotro.maa.R.string.read_less)
                    } else {
                        descriptionTextView.maxLines = DESCRIPTION_COLLAPSED_LINES_COUNT
                        readMore.setText(com.galnotro.maa.R.string.read_more)
                    }
                }
            }
        }
    }

    /**
     * View model associated with this fragment.
     * This can return the platform and the fragment restoration.
     */
    class PlatformViewModel : BaseLiveViewModel() {
        /**
         * Platform in this view
         */
        var platform: Toplink.Platform? = null
    }

    companion object {
        /**
         * The line limit for the collapsed description, and the value refreshDescription compares
         * against to tell collapsed from expanded.
         */
        const val DESCRIPTION_COLLAPSED_LINES_COUNT = 7

        /**
         * Create Platform fragment using platform.
         *
         * @param platform
         * @return A new instance of fragment PlatformDetailFragment.
         */
        fun newInstance(platform: Toplink.Platform): PlatformDetailFragment {
            val fragment = PlatformDetailFragment()
            // The platform is set on the field, not in arguments. onViewCreated copies it into
            // PlatformViewModel, and a recreated fragment reads it from there.
            fragment.platform = platform
            return fragment
        }
    }
}
