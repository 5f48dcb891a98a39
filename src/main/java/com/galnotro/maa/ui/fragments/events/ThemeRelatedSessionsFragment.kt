/*
 * Lists sessions related to one theme. newInstance stores the theme's id, name and session count
 * as fragment arguments. search looks up related sessions of kind "themes" for that id, and
 * onViewCreated fills the header from the same arguments.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.galnotro.maa.R
import com.galnotro.maa.connection.Programme

class ThemeRelatedSessionsFragment : RelatedSessionsFragment() {

    override val headerLayoutRes = R.layout.projects_list_item_programme_discovery

    /**
     * Returns null when the arguments or the id are absent; from is passed through unchanged.
     */
    override fun search(from: Int) = arguments?.getString(ARG_ID)?.let { Programme.getRelatedSessions(it, "themes", from) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.image).visibility = View.GONE
        view.findViewById<TextView>(R.id.title).text = arguments?.getString(ARG_NAME)
        // getInt gives 0 when the count key is missing, showing "0 sessions".
        view.findViewById<TextView>(R.id.nr_of_sessions).text = "${arguments?.getInt(ARG_SESSIONS_COUNT)} sessions"
    }

    companion object {
        /**
         * The keys use the literal prefix "javaClass", so ARG_ID is the string "javaClass.id".
         */
        private const val CLASS = "javaClass"
        private const val ARG_ID = "$CLASS.id"
        private const val ARG_NAME = "$CLASS.name"
        private const val ARG_SESSIONS_COUNT = "$CLASS.sessionsCount"
        fun newInstance(id: String?, name: String?, sessionsCount: Int) = ThemeRelatedSessionsFragment().apply {
            arguments = Bundle().apply { putString(ARG_ID, id); putString(ARG_NAME, name); putInt(ARG_SESSIONS_COUNT, sessionsCount) }
        }
    }
}
