/*
 * Shows the sessions that share one session format, under a header with the format's name and
 * session count. newInstance stores both values in the arguments, onViewCreated fills the header
 * from them, and search loads related sessions for that name from the given offset.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.galnotro.maa.R
import com.galnotro.maa.connection.Programme

class FormatRelatedSessionsFragment : RelatedSessionsFragment() {

    companion object {
        /**
         * CLASS is the literal text "javaClass", so the argument keys are "javaClass.name" and
         * "javaClass.sessionsCount".
         */
        private val CLASS: String = "javaClass"
        private val ARG_NAME = "$CLASS.name"
        private val ARG_SESSIONS_COUNT = "$CLASS.sessionsCount"

        fun newInstance(name: String?, sessionsCount: Int): FormatRelatedSessionsFragment {
            val fragment = FormatRelatedSessionsFragment()
            val args = Bundle()
            args.putString(ARG_NAME, name)
            args.putInt(ARG_SESSIONS_COUNT, sessionsCount)
            fragment.setArguments(args)
            return fragment
        }
    }

    /**
     * This layout must contain format_name, nr_of_sessions and arrow_right, which onViewCreated
     * looks up.
     */
    override val headerLayoutRes: Int = R.layout.session_format_list_item

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super<RelatedSessionsFragment>.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.format_name).setText(getArguments()?.getString(ARG_NAME))
        // getInt yields 0 for a missing key, so a count of 12 shows "12 sessions" and an absent
        // count shows "0 sessions".
        view.findViewById<TextView>(R.id.nr_of_sessions).setText((getArguments()?.getInt(ARG_SESSIONS_COUNT)).toString() + " sessions")
        view.findViewById<View>(R.id.arrow_right).setVisibility(View.GONE)
    }

    /**
     * Without a stored name, no request is made and the result is null.
     */
    override fun search(from: Int): Programme.Result? {
        val name = getArguments()?.getString(ARG_NAME)
        return name?.let { Programme.getRelatedSessions(it, "sessionFormat", from) }
    }
}
