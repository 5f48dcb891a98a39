/*
 * Shows rows of the local "document" table as an expandable list, with one group per
 * document_category and the titles of that category's documents as children. onViewCreated sets up
 * the cursor view model and then calls refresh, which passes the current filter bundle to
 * loadCursorData. getCursor builds the filtered group cursor and wraps it so its extras carry the
 * filter. onCursorFinishedLoaded creates or updates DocumentsTreeAdapter, whose getChildrenCursor
 * reuses those extras to filter each group's children the same way. Tapping a child sends its row
 * to openDocument, which opens, downloads or displays the document and then tracks the action.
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
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.galnotro.maa.R
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.EventsConnectionManager
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel
import com.galnotro.maa.ui.fragments.dialogs.FileDownloaderDialogFragment
import com.galnotro.maa.ui.fragments.toplink.WebViewFragment

class UsefulInformationListFragment : Fragment(), Filterable,
        CursorFragmentInterface {
    /**
     * Starts as an empty bundle but is replaced on restore; getBundle returns null when nothing
     * was saved under the key, and then filter() changes nothing through the ?. calls and refresh
     * passes null.
     */
    private var mFilters: Bundle? = Bundle()
    override val filters: Bundle?
        get() = mFilters
    override var cursorViewModel: CursorViewModel? = null
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.expandable_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.run {
            mFilters = getBundle(Filterable.ARG_FILTERS)
        }
    }

    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        super.onViewCreated(view,
                savedInstanceState)
        // This must run before refresh at the end of this method, because refresh does nothing
        // while cursorViewModel is null.
        initCursorViewModel()
        with(view.findViewById(R.id.expandable_list) as ExpandableListView) {
            emptyView = view.findViewById(R.id.test_empty_content_view)
            // CursorTreeAdapter.getChild returns the child cursor moved to the tapped row, so
            // openDocument reads that document's columns directly.
            setOnChildClickListener { parent, groupView, groupPosition, childPosition, childId ->
                (parent.expandableListAdapter.getChild(groupPosition,
                        childPosition) as Cursor).let { cursor ->
                    this@UsefulInformationListFragment.runIfStarted {
                        openDocument(this@UsefulInformationListFragment,
                                cursor,
                                cursorViewModel)
                    }
                }
                // Returning false leaves the click reported as unhandled to the list view.
                return@setOnChildClickListener false;
            }
        }
        refresh(mFilters)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(Filterable.ARG_FILTERS,
                mFilters)
    }

    fun refresh(filters: Bundle?) {
        cursorViewModel?.run {
            loadCursorData(this,
                    filters)
        }
    }

    /**
     * With reset the stored filters are cleared before merging; without it, keys in filter
     * overwrite same-named keys and all others are kept, e.g. a new FILTER_TEXT replaces only the
     * old text.
     */
    override fun filter(filter: Bundle?,
                        reset: Boolean) {
        if (reset) {
            mFilters?.clear()
        }
        if (filter != null) {
            mFilters?.putAll(filter)
        }
        refresh(mFilters)
    }

    /**
     * Groups come from the cursor built in getCursor, and children are queried per group on
     * demand.
     */
    private inner class DocumentsTreeAdapter(cursor: Cursor,
                                             context: Context) :
            CursorTreeAdapter(cursor,
                    context) {
        /**
         * The category placeholder comes first, so the group's category must stay first in
         * selectionArgsList, before any filter args appended below.
         */
        override fun getChildrenCursor(groupCursor: Cursor): Cursor {
            val selectionBuilder =
                    StringBuilder("document_category = ?")
            val selectionArgsList =
                    mutableListOf(groupCursor.getString(groupCursor.getColumnIndex(
                            "document_category")))
            // The extras are set by the CursorWrapper in getCursor; e.g. a stored selection S with
            // args [a] gives "document_category = ? AND (S )" with args [category, a].
            val selection = groupCursor.extras.getString(SELECTION)
            if (!TextUtils.isEmpty(selection)) {
                val selectionArgs = groupCursor.extras.getStringArray(
                        SELECTION_ARGS)
                selectionBuilder.append(" AND (").append(selection).append(" )")
                selectionArgs?.run {
                    selectionArgsList.addAll(this)
                }
            }

            // A null projection returns every column, which openDocument needs for url, extension,
            // type and title; children are sorted by title.
            return DbProvider.instance.query(false,
                    "document",
                    null,
                    selectionBuilder.toString(),
                    selectionArgsList.toTypedArray(),
                    null,
                    null,
                    "document_title",
                    null)
        }

        override fun newGroupView(context: Context,
                                  cursor: Cursor,
                                  isExpanded: Boolean,
                                  parent: ViewGroup): View {
            // Inflated against the activity with no parent, so the row's own layout params from
            // the XML root are not applied against the list.
            return View.inflate(requireActivity(), R.layout.expandable_list_parent, null)
        }

        override fun newChildView(context: Context,
                                  cursor: Cursor,
                                  isLastChild: Boolean,
                                  parent: ViewGroup): View {
            return View.inflate(requireActivity(), R.layout.simple_list_item, null)
        }

        override fun bindGroupView(view: View,
                                   context: Context,
                                   cursor: Cursor,
                                   isExpanded: Boolean) {
            // A null or empty category is shown as "*" so the group header is never blank.
            val category = cursor.getString(cursor.getColumnIndex(
                    "document_category"))
            (view.findViewById(R.id.title) as TextView).text =
                    if (TextUtils.isEmpty(category)) "*" else category
        }

        override fun bindChildView(view: View,
                                   context: Context,
                                   cursor: Cursor,
                                   isLastChild: Boolean) {
            val title = cursor.getString(cursor.getColumnIndex(
                    "document_title"))
            (view.findViewById(R.id.list_item_text) as TextView).text = title
        }
    }

    /**
     * Builds the group cursor: GROUP BY document_category gives one row per category, ordered by
     * category name; _id is projected because the tree adapter reads row ids from it. args must be
     * non-null or the !! throws.
     */
    override fun getCursor(loaderId: Int,
                           args: Bundle?): Cursor {
        val projection = arrayOf(
                "_id",
                "document_category")
        val selectionBuilder = StringBuilder()
        val selectionArgsList = arrayListOf<String>()
        // textFilterSelection fills selectionBuilder and selectionArgsList for the document_title
        // column from the filter text.
        val filterText: String? = args!!.getString(Filterable.FILTER_TEXT)
        DbHelper.textFilterSelection(filterText,
                selectionBuilder,
                selectionArgsList,
                "document_title")
        val selectionArgs = selectionArgsList.toTypedArray()
        val selection = selectionBuilder.toString()
        // The group cursor carries the filter so the children queries can apply it too
        return object : CursorWrapper(DbProvider.instance.query(false,
                "document",
                projection,
                selection,
                selectionArgs,
                "document_category",
                null,
                "document_category",
                null)) {
            // Returns a fresh bundle on each call, holding the selection and args captured above,
            // which getChildrenCursor reads back for every group.
            override fun getExtras(): Bundle {
                return Bundle().apply {
                    putString(SELECTION,
                            selection)
                    putStringArray(SELECTION_ARGS,
                            selectionArgs)
                }
            }
        }
    }

    /**
     * Errors are ignored, so the progress view stays visible and no adapter is set.
     */
    override fun onCursorError(loaderId: Int,
                               exception: Exception) {
    }

    override fun onCursorFinishedLoaded(loaderId: Int,
                                        cursor: Cursor) {
        // view may already be null here, hence the safe call, while requireView below throws
        // instead.
        view?.findViewById<View>(R.id.progress)?.visibility = View.GONE
        (requireView().findViewById(R.id.expandable_list) as ExpandableListView).run {
            // The adapter is created only on the first load; later loads swap the cursor with
            // changeCursor, which closes the previous one.
            var adapter: ExpandableListAdapter? = expandableListAdapter
            if (adapter == null) {
                adapter = DocumentsTreeAdapter(cursor,
                        requireActivity())
                setAdapter(adapter)
            } else {
                (adapter as DocumentsTreeAdapter).changeCursor(cursor)
            }
            (0 until adapter.groupCount).forEach { expandGroup(it) }
        }
    }

    override val fragment: Fragment get() = this

    companion object {
        /**
         * The keys are prefixed with the class name so they do not clash with other bundle keys.
         */
        private val CLASS = UsefulInformationListFragment::class.java.name
        val SELECTION = "$CLASS.selection"
        val SELECTION_ARGS = "$CLASS.selectionArgs"
        /**
         * Reads url, extension, type and title from the cursor's current row and picks one of
         * three ways to show the document.
         */
        fun openDocument(fragment: Fragment,
                         cursor: Cursor,
                         viewModel: BaseLiveViewModel?) {
            val documentUrl = cursor.getString(cursor.getColumnIndex("document_url"))
            val documentExtension = cursor.getString(cursor.getColumnIndex("document_extension"))
            val documentType = cursor.getString(cursor.getColumnIndex("document_type"))
            val documentTitle = cursor.getString(cursor.getColumnIndex("document_title"))
            // Help-center links need a token, so it is fetched through executeAsync off the UI
            // thread and the page is opened back on the UI thread; with a null viewModel nothing
            // opens, though tracking below still runs.
            if (documentUrl != null && documentUrl.contains(EventsConnectionManager.kSalesforceHelpCenterUrlString)) {
                viewModel?.executeAsync {
                    val salesforceHelpToken = EventsServiceManager.instance.getSalesforceHelpTokenForUserId()
                    // Without a token the plain URL is opened instead.
                    if (salesforceHelpToken?.salesforceIdToken != null) {
                        fragment.activity?.runOnUiThread(Runnable {
                            val documentUrlWithToken = documentUrl + "?loginToken=" + salesforceHelpToken.salesforceIdToken
                            (fragment.activity as MainActivity).showDetail(WebViewFragment.newInstance(documentUrlWithToken),
                                    false)
                        })
                    } else {
                        fragment.activity?.runOnUiThread(Runnable {
                            (fragment.activity as MainActivity?)?.showDetail(WebViewFragment.newInstance(documentUrl),
                                    false)
                        })
                    }
                }
            } else if (documentType == "file") {
                // Rows of type "file" are downloaded through a dialog, given the URL and
                // extension.
                FileDownloaderDialogFragment(documentUrl,
                        documentExtension).show(fragment.fragmentManager)
            } else {
                (fragment.activity as MainActivity?)?.showDetail(WebViewFragment.newInstance(documentUrl),
                        false)
            }
            // Tracking runs for every branch, right after dispatch, without waiting for the async
            // help-center open to finish.
            val currentEvent = CurrentEvent.load()
            Tracker.track(fragment.context,
                    "Open document",
                    *arrayOf<Any?>("entityId",
                            currentEvent?.id,
                            "entityName",
                            currentEvent?.englishName,
                            "entityType",
                            "Event",
                            "documentName",
                            documentTitle,
                            "documentType",
                            "File"))
        }
    }
}
