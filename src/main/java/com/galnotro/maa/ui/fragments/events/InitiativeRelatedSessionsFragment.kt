/*
 * Shows the sessions related to one initiative. A factory stores the initiative's id, photo URL,
 * name and session count in the fragment arguments. After the base class builds its view,
 * onViewCreated fills a header from those arguments. search asks Programme for the related
 * sessions of that id under the "initiatives" kind, starting at a given offset.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.connection.Programme

class InitiativeRelatedSessionsFragment : RelatedSessionsFragment() {

    override val headerLayoutRes: Int = R.layout.projects_list_item_programme_discovery

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mImage = view.findViewById<ImageView>(R.id.image)!!
        // The same placeholder drawable fills both drawable slots, and the image is drawn with
        // rounded corners.
        ImageUtils.loadImage(
            mImage,
            arguments?.getString(ARG_PHOTO_URL),
            R.drawable.project_placeholder,
            R.drawable.project_placeholder,
            ImageUtils.Transformation.ROUNDED_CORNERS,
            20.0f
        )

        val mTitle = view.findViewById<TextView>(R.id.title)
        mTitle.text = arguments?.getString(ARG_NAME)

        val mNrOfSessions = view.findViewById<TextView>(R.id.nr_of_sessions)
        // Bundle.getInt yields 0 for a missing key, so a fragment built without a count shows "0
        // sessions".
        mNrOfSessions.text = "${arguments?.getInt(ARG_SESSIONS_COUNT)} sessions"
    }

    /**
     * Returns null without making any request when the arguments lack an id; otherwise the offset
     * from is passed through unchanged.
     */
    override fun search(from: Int): Programme.Result? {
        return arguments?.getString(ARG_ID)?.let { id ->
            Programme.getRelatedSessions(id, "initiatives", from)
        }
    }

    companion object {

        private val CLASS = "javaClass"

        private val ARG_ID = CLASS + ".id"
        private val ARG_PHOTO_URL = CLASS + ".photoUrl"
        private val ARG_NAME = CLASS + ".name"
        private val ARG_SESSIONS_COUNT = CLASS + ".sessionsCount"

        fun newInstance(
            id: String?,
            photoUrl: String?,
            name: String?,
            sessionsCount: Int
        ): InitiativeRelatedSessionsFragment {
            val args = Bundle()
            args.putString(ARG_ID, id)
            args.putString(ARG_PHOTO_URL, photoUrl)
            args.putString(ARG_NAME, name)
            args.putInt(ARG_SESSIONS_COUNT, sessionsCount)

            val fragment = InitiativeRelatedSessionsFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
