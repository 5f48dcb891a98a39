/*
 * Shows one image, which Coil loads asynchronously from a URL read from the fragment arguments.
 * newInstance writes that URL into the bundle, so it survives when the system recreates the
 * fragment.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import coil.Coil
import coil.request.ImageRequest
import com.galnotro.maa.R

class FloorLevelDetailFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.floor_level_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the layout has no image view, the method returns early and nothing is loaded.
        val floorPlan = view.findViewById<ImageView>(R.id.img) ?: return

        // This is null when the fragment was created without newInstance.
        val url = arguments?.getString(ARG_URL)

        // The request is queued and finishes later, when Coil sets the result into floorPlan.
        Coil.imageLoader(floorPlan.context).enqueue(
            ImageRequest.Builder(floorPlan.context)
                .data(url)
                .target(floorPlan)
                .build()
        )
    }

    companion object {
        private val CLASS = FloorLevelDetailFragment::class.java.name

        /**
         * The key is prefixed with the class name, so it cannot clash with other keys in the same
         * bundle.
         */
        private val ARG_URL = CLASS + ".url"

        fun newInstance(url: String): FloorLevelDetailFragment {
            return FloorLevelDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                }
            }
        }
    }
}
