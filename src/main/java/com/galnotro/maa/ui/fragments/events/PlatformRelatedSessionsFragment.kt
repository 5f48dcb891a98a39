/*
 * Lists the sessions related to one platform, reusing RelatedSessionsFragment's loading with its
 * own header layout. newInstance stores the id and name. onViewCreated shows the name in the
 * header, and search fetches the next page of related sessions of type "platforms", starting at
 * lastIndex.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.galnotro.maa.R
import com.galnotro.maa.connection.Programme

class PlatformRelatedSessionsFragment : RelatedSessionsFragment() {

    override val headerLayoutRes: Int = R.layout.platform_sessions_header

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.platform_name).text = arguments?.getString(ARG_NAME)
    }

    override fun search(lastIndex: Int): Programme.Result? {
        // With no id argument this returns null instead of querying.
        return arguments?.getString(ARG_ID)?.let { id ->
            Programme.getRelatedSessions(
                id,  "platforms", lastIndex
            )
        }
    }

    companion object {
        /**
         * The keys use the literal text "javaClass", not the class name, so ARG_ID is
         * "javaClass.id" and ARG_NAME is "javaClass.name".
         */
        private val CLASS = "javaClass"
        private val ARG_ID = "$CLASS.id"
        private val ARG_NAME = "$CLASS.name"

        fun newInstance(id: String?, name: String?) =
                PlatformRelatedSessionsFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_ID, id)
                        putString(ARG_NAME, name)
                    }
                }
    }
}
