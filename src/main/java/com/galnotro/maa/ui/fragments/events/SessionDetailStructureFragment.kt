/*
 * Shows a session's context, objective and details text in a page inflated into the parent
 * layout's content container. It uses structure details already held on the view model's session
 * when present; otherwise it asks a SessionStructureViewModel for a cursor by detailId and reads
 * three columns from the first row. Both paths end in setupDetails, which reveals each title and
 * text pair only when its string is non-null. The details text is rendered as HTML with clickable
 * links, while context and objective are set as plain text.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.R
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.fragments.base.SessionTopDetailFragment

/**
 * Fragment that shows the structure details of a session
 */
class SessionDetailStructureFragment : SessionTopDetailFragment() {

    companion object {
        /**
         * Stores only the id under DetailFragment.ARG_ID; unlike the overload below, no session
         * object is attached.
         */
        fun newInstance(sessionId: String?): SessionDetailStructureFragment {
            val fragment = SessionDetailStructureFragment()
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, sessionId)
            fragment.arguments = args
            return fragment
        }

        /**
         * The session object goes into mSessionAsInitParameter, a plain field, so unlike the id it
         * is not kept in the arguments Bundle.
         */
        fun newInstance(session: Toplink.Session): SessionDetailStructureFragment {
            val fragment = SessionDetailStructureFragment()
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, session.id)
            fragment.arguments = args
            fragment.mSessionAsInitParameter = session
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val parent = super.onCreateView(inflater, container, savedInstanceState)
        val contentContainer = parent?.findViewById<ViewGroup>(R.id.content_container)

        // attachToRoot is true, so the page becomes a child of content_container inside parent;
        // the value inflate returns is not needed because parent is what gets returned.
        inflater.inflate(R.layout.session_detail_structure_page, contentContainer, true)

        return parent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Structure details already on the view model's session are shown directly; the database
        // is queried only when they are missing.
        if (mViewModel?.session != null && mViewModel?.session?.sessionStructureDetails != null)
            setupDetails(
                mViewModel?.session?.sessionStructureDetails?.context,
                mViewModel?.session?.sessionStructureDetails?.objective,
                mViewModel?.session?.sessionStructureDetails?.structureDetails
            ) else {
            // Fall back to loading the structure by session id
            val viewModel = ViewModelProvider(this).get(SessionStructureViewModel::class.java)

            // The callback may get a null, closed or empty cursor; each of these returns without
            // touching the views, so every section stays as the layout defines it. Only the first
            // row is read.
            viewModel.getSessionStructure(this, detailId) { cursor ->
                if (cursor != null) {

                    // Check if cursor is valid
                    if (cursor.isClosed) {
                        return@getSessionStructure
                    }

                    // Return if nothing present
                    if (!cursor.moveToFirst()) {
                        return@getSessionStructure
                    }

                    // Set strings
                    setupDetails(
                        cursor.getString(cursor.getColumnIndex("session_structureContext")),
                        cursor.getString(cursor.getColumnIndex("session_structureObjective")),
                        cursor.getString(cursor.getColumnIndex("session_structureDetails"))
                        )
                }
            }
        }
    }

    /**
     * The three sections are handled independently: a null string leaves its title and text
     * untouched, while an empty string still makes both visible. If the fragment has no view, the
     * safe calls make every step a no-op.
     */
    private fun setupDetails(context: String?, objective: String?, details: String?) {

        // Check if text present and set appropriate visibility
        if (context != null) {
            view?.findViewById<View>(R.id.structure_context_title)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.structure_context)?.apply {
                visibility = View.VISIBLE
                text = context
            }
        }
        if (objective != null) {
            view?.findViewById<View>(R.id.structure_objective_title)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.structure_objective)?.apply {
                visibility = View.VISIBLE
                text = objective
            }
        }
        if (details != null) {
            view?.findViewById<View>(R.id.structure_details_title)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.structure_details)?.apply {
                visibility = View.VISIBLE
                // Only details is parsed as HTML in legacy mode; LinkMovementMethod is what makes
                // the resulting link spans respond to taps.
                text = Html.fromHtml(details, Html.FROM_HTML_MODE_LEGACY)
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }
}
