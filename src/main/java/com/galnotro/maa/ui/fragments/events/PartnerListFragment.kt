/*
 * Lists partners in an expandable list grouped by engagement type, with an optional text filter on
 * the common name. getCursor builds the group cursor with one row per engagement type and wraps it
 * so its extras carry the WHERE clause and its arguments. PartnersTreeAdapter reads those extras
 * back in getChildrenCursor, so each group's partners are filtered the same way. mFilters holds
 * the current filter; it survives recreation through saved state, and filter() merges into it or
 * resets it before reloading. Tapping a partner opens a pager over that group's partners.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Context
import android.database.Cursor
import android.database.CursorWrapper
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorTreeAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galnotro.maa.R
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel

class PartnerListFragment : Fragment, Filterable, CursorFragmentInterface {

    override var cursorViewModel: CursorViewModel?
        get() = mCursorViewModel
        set(value) {mCursorViewModel = value}
    protected var mCursorViewModel: CursorViewModel? = null
    private var mFilters: Bundle? = null

    constructor() {
        mFilters = Bundle()
    }

    /**
     * The framework recreates fragments through the no-arg constructor, so this search term
     * survives recreation only through the saved-state bundle restored in onCreate.
     */
    constructor(searchTerm: String) {
        mFilters = Bundle().apply { putString(Filterable.FILTER_TEXT, searchTerm) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.expandable_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored bundle replaces the one made by the constructor, so the filters saved in
        // onSaveInstanceState take precedence.
        if (savedInstanceState != null) {
            mFilters = savedInstanceState.getBundle(Filterable.ARG_FILTERS)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initCursorViewModel()

        val listView = view.findViewById<View>(R.id.expandable_list) as ExpandableListView
        listView.setEmptyView(view.findViewById(R.id.test_empty_content_view))
        // getChild returns the tapped group's children cursor positioned on the tapped row.
        listView.setOnChildClickListener { parent, _, groupPosition, childPosition, _ ->
            val cursor = parent.expandableListAdapter.getChild(groupPosition, childPosition) as Cursor
            val id = cursor.getString(cursor.getColumnIndex("partner_id"))
            val ids = ArrayList<String>()
            val names = ArrayList<String>()
            // The ids and names lists filled here are passed to the pager as its pages, in the
            // order this call adds them.
            DbHelper.getColumnArrayList2(cursor, *arrayOf<Any>("partner_id", ids, "partner_commonName", names))

            val activity = activity as MainActivity?
            if (activity != null) {
                activity.showDetail(PartnerPagerDetailFragment.newInstance(id!!, ids, names), false)
            }
            // Returning false reports the click as not handled.
            false
        }
        // The first load uses mFilters, whether it came from the constructor or from saved state.
        refresh(mFilters)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(Filterable.ARG_FILTERS, mFilters)
    }

    override fun getCursor(loaderId: Int, args: Bundle?): Cursor {
        // _id gives CursorTreeAdapter its group ids, and partner_engagementType is the group key
        // read by the adapter.
        val projection = arrayOf("_id", "partner_engagementType")
        val query = args?.getString(Filterable.FILTER_TEXT)
        val whereSb = StringBuilder()
        val whereArgs = ArrayList<String>()
        // This fills whereSb and whereArgs for partner_commonName from the query text, and the
        // same pair is reused later for the children queries.
        DbHelper.textFilterSelection(query, whereSb, whereArgs, "partner_commonName")

        val finalWhereArgs = whereArgs.toTypedArray()
        // In the ORDER BY below, the three strategic types map to 0, 1 and 2, and every other type
        // sorts by its own text. SQLite puts integers before text, so the order Academic,
        // Strategic Technology Partners, Strategic Partner becomes Strategic Partner, Strategic
        // Technology Partners, Academic.
        val finalWhere = whereSb.toString()

        // One row per engagement type, strategic groups first
        val cursor = DbProvider.getInstance().query(false, "partner", projection, finalWhere, finalWhereArgs, "partner_engagementType", null,
                "CASE partner_engagementType" +
                        " WHEN 'Strategic Partner' THEN 0" +
                        " WHEN 'Strategic Foundation Partners' THEN 1" +
                        " WHEN 'Strategic Technology Partners' THEN 2" +
                        " ELSE partner_engagementType" +
                        " END", null)

        // Carries the filter selection so the children queries can apply it too
        return object : CursorWrapper(cursor) {
            // A fresh bundle is built on each call, from the captured filter that was used for
            // this group query.
            override fun getExtras(): Bundle {
                val bundle = Bundle()
                bundle.putString(SELECTION, finalWhere)
                bundle.putStringArray(SELECTION_ARGS, finalWhereArgs)
                return bundle
            }
        }
    }

    override fun onCursorFinishedLoaded(loaderId: Int, cursor: Cursor) {
        val progressBar = if (view != null) view!!.findViewById<View>(R.id.progress) else null
        progressBar?.visibility = View.GONE

        val listView = (if (view != null) view!!.findViewById<View>(R.id.expandable_list) else null) as ExpandableListView
        // The adapter is created on the first load; later loads only swap in the new group cursor.
        var adapter: PartnersTreeAdapter? = listView.expandableListAdapter as PartnersTreeAdapter?
        if (adapter == null) {
            adapter = PartnersTreeAdapter(cursor, activity as Context)
            listView.setAdapter(adapter)
        } else {
            adapter.changeCursor(cursor)
        }

        val groupCount = adapter.groupCount
        // Every group is expanded after each load, so all partners are visible without tapping.
        for (c in 0 until groupCount) {
            listView.expandGroup(c)
        }
    }

    override val fragment: Fragment get() = this

    fun refresh(filters: Bundle?) {
        loadCursorData(mCursorViewModel, filters)
    }

    override val filters get() = mFilters

    /**
     * With reset, the old filters are cleared before merging; keys in filter overwrite existing
     * ones. For example, {text "a"} filtered with {text "b"} and no reset becomes {text "b"}, and
     * a reset with a null filter reloads unfiltered.
     */
    override fun filter(filter: Bundle?, reset: Boolean) {
        if (reset) {
            mFilters?.clear()
        }
        if (filter != null) {
            mFilters?.putAll(filter)
        }
        refresh(mFilters)
    }

    override fun onCursorError(loaderId: Int, exception: Exception) {

    }

    private inner class PartnersTreeAdapter internal constructor(cursor: Cursor, context: Context) : CursorTreeAdapter(cursor, context) {

        /**
         * The group's type is the first argument because its placeholder comes first. For example,
         * group Academic with selection S and args [x] gives "partner_engagementType = ? AND (S )"
         * with the arguments [Academic, x].
         */
        override fun getChildrenCursor(groupCursor: Cursor): Cursor? {
            val sb = StringBuilder("partner_engagementType = ?")
            val where = ArrayList<String>()
            where.add(groupCursor.getString(groupCursor.getColumnIndex("partner_engagementType")))
            val selection = groupCursor.extras.getString(SELECTION)
            // With an empty selection, only the engagement-type condition is applied.
            if (!TextUtils.isEmpty(selection)) {
                val args = groupCursor.extras.getStringArray(SELECTION_ARGS)
                sb.append(" AND (").append(selection).append(" )")
                if (args != null) {
                    for (arg in args) {
                        where.add(arg)
                    }
                }
            }
            return DbProvider.getInstance().query(false, "partner", null, sb.toString(), where.toTypedArray(), null, null, "partner_sortByName", null)
        }

        override fun newGroupView(context: Context,
                                  cursor: Cursor, isExpanded: Boolean, parent: ViewGroup): View {
            return View.inflate(activity, R.layout.expandable_list_parent, null)
        }

        override fun newChildView(context: Context, cursor: Cursor, isLastChild: Boolean, parent: ViewGroup): View {
            return View.inflate(activity, R.layout.simple_list_item, null)
        }

        override fun bindGroupView(view: View,
                                   context: Context, cursor: Cursor, isExpanded: Boolean) {
            val groupName = cursor.getString(cursor.getColumnIndex("partner_engagementType"))
            val title = view.findViewById<TextView>(R.id.title)
            // A null or empty engagement type is shown as "*".
            title.text = if (TextUtils.isEmpty(groupName)) "*" else groupName
        }

        override fun bindChildView(view: View,
                                   context: Context, cursor: Cursor, isLastChild: Boolean) {
            val commonName = cursor.getString(cursor.getColumnIndex("partner_commonName"))
            val title = view.findViewById<TextView>(R.id.list_item_text)
            title.text = commonName
        }
    }

    companion object {
        /**
         * The keys are prefixed with the class name so they stay distinct from other keys in the
         * cursor extras.
         */
        private val CLASS = PartnerListFragment::class.java.name

        val SELECTION = CLASS + ".selection"
        val SELECTION_ARGS = CLASS + ".selectionArgs"
    }
}
