/*
 * Lists participants whose names match a search term and hands a tapped row to the parent
 * bilateral creation fragment. The term is kept in the fragment arguments under the filter text
 * key. newInstance and setSearchTerm write it there, and getListCursor reads it back from the
 * arguments rather than from its own parameter. A reload starts when the view is created and again
 * on each setSearchTerm call, so the term set last decides the rows shown.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.data.ParticipantCursorAdapter
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.BaseActivity
import com.galnotro.maa.ui.fragments.base.BaseListFragment

/**
 * Fragment that contains a list to search participants.
 */
class SearchParticipantsListFragment : BaseListFragment() {

    companion object {

        /**
         * Return a new instance with given filters.
         */
        fun newInstance(searchTerm: String?): SearchParticipantsListFragment {
            // A null term is stored as is. The filter helper then gets null when the cursor is
            // built.
            val instance = SearchParticipantsListFragment()
            val args = Bundle()
            args.putString(Filterable.FILTER_TEXT, searchTerm)
            instance.arguments = args
            return instance
        }
    }

    /**
     * Replaces the whole arguments bundle, so any other argument set earlier is dropped. The same
     * bundle is then passed to reload.
     */
    fun setSearchTerm(searchTerm: String?) {
        val args = Bundle()
        args.putString(Filterable.FILTER_TEXT, searchTerm)
        arguments = args
        reload(args)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.base_list_fragment_wrap_height, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        // Without arguments, no first load is started from here.
        if (args != null) {
            reload(args)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun getListCursor(args: Bundle?): Cursor {
        // The left join keeps every participant, followed or not. followedParticipant_id is null
        // on rows with no followed match. Rows are sorted by sort name, then first name, both
        // case-insensitive through NOCASE. textFilterSelection fills the selection and its
        // arguments from the term against participant_fullName.
        val table = DbHelper.Tables.from("participant", null)
                .leftJoin("followedParticipant")
                .on("participant_id", "followedParticipant_id")
                .toString() // table name

        // the columns
        val columns = arrayOf("participant._id",
                "participant_id",
                "participant_thumbnailUrl",
                "participant_fullName",
                "participant_englishFullName",
                "participant_organizationName",
                "participant_topLevelOrganizationId",
                "participant_positionTitle",
                "followedParticipant_id")
        // the selection
        val selection = StringBuilder()
        // the selection args
        val selectionArgs = ArrayList<String>()
        // filter
        DbHelper.textFilterSelection(arguments?.getString(Filterable.FILTER_TEXT), selection, selectionArgs,
                "participant_fullName")

        // return the cursor
        return DbProvider.getInstance().query(
                false,
                table,
                columns,
                selection.toString(),
                selectionArgs.toTypedArray(),
                null,
                null,
                "participant_sortByName COLLATE NOCASE, participant_firstName COLLATE NOCASE",
                null
        )
    }

    /**
     * {@inheritDoc}
     */
    override fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*> {
        return object : ParticipantCursorAdapter(cursor) {
            /**
             * Runs with the cursor on the tapped row, so each column read below comes from that
             * row.
             */
            override fun onItemClick(cursor: Cursor) {
                // hide soft keyboard
                val activity: BaseActivity? = activity as BaseActivity?
                activity?.hideKeyboard()
                // get item details
                val participantId = cursor.getString(cursor.getColumnIndex("participant_id"))
                // The name passed on is the English full name, not participant_fullName, which the
                // search filter matches against.
                val participantName = cursor.getString(cursor.getColumnIndex("participant_englishFullName"))
                val thumbnailUrl = cursor.getString(cursor.getColumnIndex("participant_thumbnailUrl"))
                val organizationName = cursor.getString(cursor.getColumnIndex("participant_organizationName"))
                val title = cursor.getString(cursor.getColumnIndex("participant_positionTitle"))
                val organizationId = cursor.getString(cursor.getColumnIndex("participant_topLevelOrganizationId"))

                // pass the selection to the parent fragment
                val bilateralCreateFragment: BilateralCreateFragment? = parentFragment as BilateralCreateFragment?
                bilateralCreateFragment?.selectedParticipant(participantId, participantName, thumbnailUrl, organizationName, title, organizationId)
            }
        }
    }

    /**
     * Clears the list by searching for a term that no participant name is expected to contain. The
     * filtered query then returns no rows.
     */
    fun clearResults() {
        // This will bring no results
        setSearchTerm("some_string_that_will_return_no_results_because_this_is_how_fragment_is_implemented_in_base_class")
    }
}
