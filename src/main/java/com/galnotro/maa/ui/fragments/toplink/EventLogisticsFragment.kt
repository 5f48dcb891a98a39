/*
 * Shows a list of logistics documents for an event, loaded either from the events service for a
 * given event id or from the local "logistic" table for the current event. onViewCreated picks the
 * source by whether ARG_EVENT_ID is set: with an id, an ArrayList-backed LogisticsAdapter is fed
 * through observeLogistics; without one, a LogisticsCursorAdapter receives Cursor updates. Every
 * data or error callback stops the swipe-refresh spinner, and pull-to-refresh reruns the same
 * load. Tapping an item opens EventLogisticDetailsFragment through MainActivity and records a
 * tracking event, while onActivityResult opens downloaded documents in-app for pdf or in an
 * external viewer otherwise.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.CursorAdapter
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder
import com.galnotro.maa.ui.fragments.dialogs.FileDownloaderDialogFragment

import java.io.File
import java.util.ArrayList

class EventLogisticsFragment : Fragment() {

    /**
     * Assigned in onViewCreated; the safe calls elsewhere do nothing while it is still null.
     */
    private var mViewModel  : EventLogisticsViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.library_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presence of this id decides the data source for both the first load and every
        // refresh; a null id means the locally stored current event.
        var eventId = arguments?.getString(ARG_EVENT_ID)
        // Scoped to this fragment, so the same view model and its last posted values survive
        // recreation of the view.
        mViewModel = ViewModelProvider(this).get(EventLogisticsViewModel::class.java)
        var list = view.findViewById<RecyclerView>(R.id.library_list)
        val layoutManager = LinearLayoutManager(context)
        list?.layoutManager = layoutManager
        list?.let{
            if(eventId != null) {
                setupArrayListAdapter(eventId, list)
            }else{
                setupCursorAdapter(list)
            }
        }
        val swipeLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        // The refresh listener keeps the eventId captured here, so a refresh always reloads the
        // same source as the first load.
        swipeLayout?.setOnRefreshListener { onRefresh(eventId) }
    }

    private fun setupCursorAdapter(list: RecyclerView) {
        // Observers are tied to viewLifecycleOwner and stop with the view; the error lambda only
        // clears the spinner and leaves the current list as it is.
        mViewModel?.observeCurrentEventLogistics(viewLifecycleOwner,
                { data: Cursor? ->
                    // Update list
                    val adapter: LogisticsCursorAdapter? =
                            list.adapter as LogisticsCursorAdapter?
                    if (adapter == null) {
                        // The adapter is built on the first delivery only, and later cursors go
                        // through swapCursor; the first delivered cursor must be non-null because
                        // of data!!.
                        list.adapter = object : LogisticsCursorAdapter(data!!, true) {
                            override fun onItemClick(cursor: Cursor) {
                                // Title, text and maps are read by column name from the cursor
                                // passed in and handed unchanged to the detail fragment.
                                val title = cursor.getString(cursor.getColumnIndex("logistic_title"))
                                val text = cursor.getString(cursor.getColumnIndex("logistic_text"))
                                val maps = cursor.getString(cursor.getColumnIndex("logistic_maps"))
                                val detailFragment = EventLogisticDetailsFragment.newInstance(title, text, maps)
                                val activity = activity as MainActivity?
                                activity?.showDetail(detailFragment, false)

                                // Track the action
                                val event = CurrentEvent.load()
                                // If CurrentEvent.load() returns null, the detail still opens but
                                // nothing is tracked.
                                event?.let {
                                    Tracker.track(context, "Open document",
                                    "entityId", it.id,
                                    "entityName", it.englishName,
                                    "entityType", "Event",
                                    "documentName", title,
                                    "documentType", "Useful Information")
                                }
                            }
                        }
                    } else {
                        adapter.swapCursor(data)
                    }
                    // The fragment's view can be null when the callback runs, and the safe calls
                    // then make this a no-op.
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)?.isRefreshing = false
                }, { view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)?.isRefreshing = false })
        // Starts the query; the cursor arrives later through the observer registered above.
        mViewModel?.loadCurrentEventLogistics()
    }

    private fun setupArrayListAdapter(eventId: String, list: RecyclerView) {
        mViewModel?.observeLogistics(viewLifecycleOwner,
                { data: ArrayList<Toplink.Logistic>? ->
                    // Update list
                    val adapter: LogisticsAdapter? =
                            list.adapter as LogisticsAdapter?
                    if (adapter == null) {
                        // As with the cursor path, the first delivered list must be non-null, and
                        // later lists reuse this adapter through setData.
                        list.adapter = object : LogisticsAdapter(data!!) {
                            override fun onDocumentClick(document: Toplink.Logistic) {
                                val detailFragment = EventLogisticDetailsFragment.newInstance(document.title, document.text, document.maps)
                                val activity = activity as MainActivity?
                                activity?.showDetail(detailFragment, false)

                                // Track the action
                                Tracker.track(context, "Open document",
                                        "entityId", eventId,
                                        "entityName", this@EventLogisticsFragment.arguments?.getString(ARG_EVENT_NAME),
                                        "entityType", "Event",
                                        "documentName", document.title,
                                        "documentType", "Useful Information")
                            }
                        }
                    } else {
                        // setData replaces the list, and a null or empty list becomes the single
                        // empty-content row.
                        adapter.setData(data)
                    }
                    val swipeLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
                    swipeLayout?.isRefreshing = false
                })
        { t: Exception? ->
            val adapter = list.adapter as LogisticsAdapter?
            adapter?.setData(ArrayList<Toplink.Logistic>())
            val swipeLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
            swipeLayout?.isRefreshing = false
        }
        mViewModel?.loadEventLogistics(eventId)
    }

    /**
     * With an id this refetches from the service, otherwise it requeries the local table; results
     * flow through the observers registered in onViewCreated.
     */
    fun onRefresh(eventId: String?) {
        if(eventId != null) {
            mViewModel?.loadEventLogistics(eventId)
        }else{
            mViewModel?.loadCurrentEventLogistics()
        }
    }

    /**
     * Only RequestCode.DOWNLOAD_DOCUMENT is handled; the extras carry the downloaded file path and
     * its extension, and other request codes fall through.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RequestCode.DOWNLOAD_DOCUMENT -> {
                val filePath = data?.extras?.getString(FileDownloaderDialogFragment.ARG_FILE_PATH)
                val extension = data?.extras?.getString(FileDownloaderDialogFragment.ARG_EXTENSION)
                // The match is exact and case-sensitive, so "PDF" or a null extension takes the
                // external-viewer branch.
                if("pdf" == extension) {
                    val fragment = DocumentDetailFragment.newInstance(filePath)
                    var activity = activity as MainActivity?
                    activity?.showDetail(fragment, false)
                }else {
                    val myMime = MimeTypeMap.getSingleton()
                    val newIntent = Intent(Intent.ACTION_VIEW)
                    // An unknown or null extension yields a null MIME type, so the intent carries
                    // only the file's content URI.
                    val mimeType = myMime.getMimeTypeFromExtension(extension)
                    // FileProvider turns the local path into a content URI under this authority so
                    // that another app can read the file.
                    newIntent.setDataAndType(FileProvider.getUriForFile(requireContext(), "com.galnotro.maa.fileprovider", File(filePath)), mimeType)
                    // The read grant lets the receiving app open the content URI, and NEW_TASK
                    // starts it in its own task.
                    newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    try {
                        startActivity(newIntent)
                    } catch (e: ActivityNotFoundException) {
                        // When no installed app handles the type, a toast is shown instead of the
                        // exception propagating.
                        Toast.makeText(context, "No handler for this type of file.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * The item layout's root view must be a TextView, since the cast here throws otherwise.
     */
    private class DocumentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView as TextView
    }

    /**
     * Subclasses supply onItemClick, which the fragment uses to open a document's details.
     */
    abstract class LogisticsCursorAdapter(cursor: Cursor, hasStableIds: Boolean)
        : CursorAdapter<RecyclerView.ViewHolder>(cursor, hasStableIds) {

        /**
         * The type depends on the whole cursor and not on the position: a cursor with any rows
         * makes every position a document, and an empty or null cursor makes them all the
         * empty-content type.
         */
        override fun getItemViewType(position: Int): Int {
            if ((cursor?.count?:0) > 0) {
                return TYPE_LOGISTIC
            }
            return TYPE_EMPTY_CONTENT
        }

        override fun getViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_LOGISTIC) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.logistics_document_item, parent, false)
                val holder = DocumentViewHolder(view)
                holder
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_feed_view, parent, false)
                view.visibility = View.VISIBLE
                val holder = EmptyContentViewHolder(view)
                holder
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == TYPE_LOGISTIC) {
                val cursor = cursor
                // If the cursor cannot move to the position, the row is left unbound and keeps its
                // previous text.
                if (cursor != null && cursor.moveToPosition(position)) {
                    (holder as DocumentViewHolder).title.text = cursor.getString(cursor.getColumnIndex("logistic_title"))
                }
            }
        }

        companion object {
            private val TYPE_LOGISTIC = 0
            private val TYPE_EMPTY_CONTENT = -1
        }
    }

    /**
     * After setData the backing list always has at least one element, because an empty or null
     * list is replaced by the EMPTY_CONTENT placeholder.
     */
    abstract class LogisticsAdapter(data : ArrayList<Toplink.Logistic>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        private var mData : ArrayList<Toplink.Logistic>? = null

        companion object {
            private const val TYPE_LOGISTIC = 0
            private const val TYPE_EMPTY_CONTENT = -1
        }

        init {
            setData(data)
        }

        override fun getItemViewType(position: Int): Int {
            // Identity comparison with the EMPTY_CONTENT singleton, so only that exact object
            // counts as the placeholder.
            if(mData?.get(position)!==Toplink.Logistic.EMPTY_CONTENT){
                return TYPE_LOGISTIC
            }
            return TYPE_EMPTY_CONTENT
        }

        override fun getItemCount(): Int {
            return mData?.size?:0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_LOGISTIC) {
                var view = LayoutInflater.from(parent.context).inflate(R.layout.logistics_document_item, parent, false);
                var holder = DocumentViewHolder(view)
                holder
            } else {
                var view = LayoutInflater.from(parent.context).inflate(R.layout.empty_feed_view, parent, false);
                view.visibility = View.VISIBLE
                var holder = EmptyContentViewHolder(view)
                holder
            }
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            if(getItemViewType(position)==TYPE_LOGISTIC) {
                var holder = h as DocumentViewHolder
                var document = mData?.get(position)
                holder.title.text = document?.title
                // The item is looked up by adapterPosition at click time rather than the bound
                // position, so it stays correct after the list changes; NO_POSITION clicks are
                // ignored.
                holder.itemView.setOnClickListener({
                    mData?.let { logistics -> if (holder.adapterPosition != RecyclerView.NO_POSITION) onDocumentClick(logistics[holder.adapterPosition]) }
                });
            }
        }


        protected abstract fun onDocumentClick(document : Toplink.Logistic)

        /**
         * For example, an empty list becomes [EMPTY_CONTENT], so getItemCount returns 1 and that
         * row shows the empty-feed view; a non-empty list is stored as the caller's own reference.
         */
        fun setData(data : ArrayList<Toplink.Logistic>?){
            mData = data
            if(data==null || data!!.isEmpty()) {
                mData = arrayListOf(Toplink.Logistic.EMPTY_CONTENT)
            }
            notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Argument keys use a class-name prefix; callers must build the arguments Bundle with
         * these constants.
         */
        private val CLASS = EventNewsfeedFragment::class.java.name
        val ARG_EVENT_ID = "$CLASS.eventId"
        val ARG_EVENT_NAME = "$CLASS.eventName"
    }
}
