package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import coil.load
import com.galnotro.maa.R

/**
 * An image attached to a post, shown on its own across the screen.
 */
class DiscussionAttachmentDetailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_photo_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View?>(R.id.progress_bar)?.visibility = View.GONE
        // The whole picture, uncropped: ImageUtils.loadImage always transforms (to a circle by default).
        view.findViewById<ImageView?>(R.id.main_image_view)?.load(arguments?.getString(ARG_URL)) {
            placeholder(R.drawable.placeholder_background_image)
            error(R.drawable.placeholder_background_image)
        }
    }

    companion object {
        private val ARG_URL = "${DiscussionAttachmentDetailFragment::class.java.name}.url"

        @JvmStatic
        fun newInstance(attachmentUrl: String?): DiscussionAttachmentDetailFragment {
            val fragment = DiscussionAttachmentDetailFragment()
            fragment.arguments = Bundle().apply { putString(ARG_URL, attachmentUrl) }
            return fragment
        }
    }
}
