/*
 * Shows one member's related sessions under a header describing that member. The arguments written
 * by newInstance drive both parts. onViewCreated fills the header from them and sends header taps
 * to MemberDetailFragment with tracking on. search fetches sessions through
 * Programme.getRelatedSessions using the member id.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.connection.Programme
import com.galnotro.maa.ui.MainActivity

class MemberRelatedSessionsFragment :
    RelatedSessionsFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments, the header keeps its layout defaults and gets no click handler.
        arguments?.let {
            ImageUtils.loadImage(
                view.findViewById(R.id.participant_list_avatar),
                it.getString(ARG_PHOTO_URL),
                R.drawable.john_doe
            )
            val name = it.getString(ARG_NAME)
            view.findViewById<TextView>(R.id.participant_list_name).text = name
            view.findViewById<TextView>(R.id.participant_list_position).text = it.getString(ARG_POSITION)
            // For example, a count of 3 shows "3 sessions", and a missing count reads as 0 because
            // getInt defaults to 0.
            view.findViewById<TextView>(R.id.participant_list_nr_of_sessions).text = "${it.getInt(ARG_SESSIONS_COUNT)} sessions"
            // The handler reads from the arguments bundle captured as it, including the origin
            // stored under the plain key "origin".
            view.findViewById<View>(R.id.participant_list_item_container).setOnClickListener { _ ->
                (activity as MainActivity?)?.showDetail(
                    MemberDetailFragment.newInstance(
                        memberId = it.getString(ARG_ID),
                        memberName = name,
                        origin = it.getString("origin"),
                        track = true
                    )
                )
            }
        }
    }

    /**
     * Inflated by the base fragment as the header that onViewCreated fills in.
     */
    override var headerLayoutRes = R.layout.speaker_list_item

    /**
     * Returns null when no id was given; otherwise, "speakers" and the from value are passed
     * through unchanged.
     */
    override fun search(from: Int) = arguments?.getString(ARG_ID)?.let {
        Programme.getRelatedSessions(
            it,
            "speakers",
            from
        )
    }

    companion object {
        /**
         * Keys use the literal prefix "javaClass", so the id key is "javaClass.id".
         */
        private val CLASS = "javaClass"
        private val ARG_ID = "$CLASS.id"
        private val ARG_PHOTO_URL = "$CLASS.photoUrl"
        private val ARG_NAME = "$CLASS.name"
        private val ARG_POSITION = "$CLASS.position"
        private val ARG_SESSIONS_COUNT = "$CLASS.sessionsCount"

        fun newInstance(
            id: String?,
            photoUrl: String?,
            name: String?,
            position: String?,
            sessionsCount: Int,
            origin: String? = null
        ) = MemberRelatedSessionsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, id)
                putString(ARG_PHOTO_URL, photoUrl)
                putString(ARG_NAME, name)
                putString(ARG_POSITION, position)
                putInt(ARG_SESSIONS_COUNT, sessionsCount)
                putString("origin", origin)
            }
        }
    }
}
