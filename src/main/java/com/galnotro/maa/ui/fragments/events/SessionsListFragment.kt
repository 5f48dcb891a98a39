/*
 * Shows a paged list of sessions grouped under live, morning, afternoon and evening headers. The
 * fragment asks its view model for pages, and each page arrives through a LiveData observer that
 * appends it to the adapter's list and rebuilds the headers. Subclasses supply the page query
 * through search, and the view model calls it ten items at a time, attaches roles read from the
 * local role table, and advances an offset. A scroll listener is registered only while that offset
 * is non-null, and it requests the next page once about 80 percent of the items are reached.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.print
import com.galnotro.maa.connection.Programme
import com.galnotro.maa.data.SessionsListAdapter
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.data.toplink.Toplink.Session
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import java.text.SimpleDateFormat
import kotlin.reflect.KFunction2

/**
 * Subclasses only implement search. The layout's list, loading_progress_bar and
 * test_empty_content_view are each looked up nullably, so a missing view is skipped rather than
 * failing.
 */
abstract class SessionsListFragment : Fragment() {
    private var isTimezoneHeaderEnabled = false

    /**
     * Returns up to size items starting at item from; a null result or a thrown exception ends
     * paging.
     */
    abstract fun search(from: Int, size: Int): Programme.Result?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the argument is absent, the flag defaults to false.
        isTimezoneHeaderEnabled = arguments?.getBoolean(ARG_ENABLE_TIMEZONE_HEADER) ?: false
        val rv = view.findViewById<RecyclerView>(R.id.list)
        val layoutManager = LinearLayoutManager(context)
        rv?.layoutManager = layoutManager
        val adapter = SessionsListAdapter(isTimezoneHeaderEnabled = isTimezoneHeaderEnabled, trackerOrigin = "Programme").apply { rv?.adapter = this }

        // The view model is scoped to this fragment.
        val model = ViewModelProvider(this).get(SessionsViewModel::class.java)
        val loadingView = view.findViewById<View>(R.id.loading_progress_bar)
        loadingView?.visibility = View.VISIBLE
        // Passing an observer resets the offset to zero and replaces the LiveData, so a newly
        // created view starts again from the first page.
        model.loadSessions(viewLifecycleOwner, this::search) { sessions ->
            if (model.listOffset == null && adapter.data != null) {
                return@loadSessions
            }
            // Appends the page to the existing list, or uses it as the list when none exists yet.
            adapter.data = sessions?.let { adapter.data?.apply { addAll(it) } ?: it }
            adapter.data?.apply {
                if (isNotEmpty()) {
                    // Rebuild the section headers (live, morning, afternoon, evening) for the whole list
                    removeAll { it.id.isNullOrEmpty() && it.format == SessionsListAdapter.HEADER }
                    firstOrNull { it.isLive }?.let { session ->
                        val position = indexOf(session)
                        add(position, Session().apply { format = SessionsListAdapter.HEADER; name = getString(R.string.live) })
                    }
                    // Hours run 0–23 in the session's time zone: 11 gives morning, 12 through 18
                    // give afternoon, and 19 or later gives evening. Live sessions only get the
                    // live header.
                    firstOrNull { session -> model.getStartHour(session)?.let { it < 12 && !session.isLive } == true }?.let { session ->
                        val position = indexOf(session)
                        add(position, Session().apply { format = SessionsListAdapter.HEADER; name = getString(R.string.morning) })
                    }
                    firstOrNull { session -> model.getStartHour(session)?.let { it >= 12 && it < 19 && !session.isLive } == true }?.let { session ->
                        val position = indexOf(session)
                        add(position, Session().apply { format = SessionsListAdapter.HEADER; name = getString(R.string.afternoon) })
                    }
                    firstOrNull { session -> model.getStartHour(session)?.let { it > 18 && !session.isLive } == true }?.let { session ->
                        val position = indexOf(session)
                        add(position, Session().apply { format = SessionsListAdapter.HEADER; name = getString(R.string.evening) })
                    }
                }
            }
            loadingView?.visibility = View.GONE
            view.findViewById<View>(R.id.test_empty_content_view)?.apply {
                // The empty view shows only when there are no rows at all.
                visibility = if (adapter.data == null || adapter.data?.isEmpty() == true) View.VISIBLE else View.GONE
            }
            // A null offset means the last page was empty or failed, so no more loading is
            // scheduled.
            if (model.listOffset != null) {
                rv?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        val visibleItemCount = recyclerView.childCount
                        // Example: first visible position 5 with 4 children gives 9; with 11
                        // items, 9/11 ≈ 0.82 reaches the threshold. itemCount includes header
                        // rows.
                        val currentItemCount = layoutManager.findFirstVisibleItemPosition() + visibleItemCount
                        val scrollThreshold = 0.8f
                        if (currentItemCount / layoutManager.itemCount.toFloat() >= scrollThreshold) {
                            // The listener removes itself, so each threshold crossing requests one
                            // page. Calling without an observer keeps the current LiveData, whose
                            // observer adds a fresh listener after the page arrives.
                            rv?.removeOnScrollListener(this)
                            model.loadSessions(this@SessionsListFragment, this@SessionsListFragment::search)
                        }
                    }
                })
            }
        }
    }

    open class SessionsViewModel : BaseLiveViewModel() {
        /**
         * Offset of the next page to request; it becomes null once a page comes back empty or
         * null.
         */
        var listOffset: Int? = 0
        private var ldSessions = MutableLiveData<ArrayList<Session>?>()

        fun loadSessions(owner: LifecycleOwner, search: KFunction2<Int, Int, Programme.Result?>, observer: ((ArrayList<Session>?) -> Unit)? = null) {
            observer?.run {
                listOffset = 0
                ldSessions.removeObservers(owner)
                // Observation is tied to owner, so updates stop when that lifecycle ends.
                ldSessions = MutableLiveData<ArrayList<Session>?>().apply { observe(owner) { observer(it) } }
            }
            executeAsync {
                // Each result's document is cast to Session; any exception, including a failed
                // cast, is printed and the page becomes null.
                val result = try { search(listOffset ?: 0, 10)?.data?.mapTo(ArrayList<Session>()) { it.document as Session } } catch (e: Exception) { e.print(); null }
                // A missing or empty page ends paging
                listOffset = result?.run { if (isNotEmpty()) this else null }?.let { getAgendaRoles(it); it.size + (listOffset ?: 0) }
                // postValue delivers on the main thread after listOffset is set, so the observer
                // sees the new offset. For example, offset 10 with 10 results gives 20.
                ldSessions.postValue(result)
            }
        }

        /**
         * Uses the session's own time zone, or the formatter's default zone when none is set.
         * Returns null when there is no start date or the text is not an integer.
         */
        fun getStartHour(session: Session): Int? {
            val hourFormat = SimpleDateFormat("HH", LocaleUtils.locale)
            session.timeZone?.run { hourFormat.timeZone = this }
            return session.startDate()?.run { hourFormat.format(this).toIntOrNull() }
        }

        /**
         * Sets each session's role from rows of the role table whose role_agendaItemId matches a
         * session id; any exception is logged and leaves the remaining roles unset.
         */
        private fun getAgendaRoles(sessions: ArrayList<Session>) {
            try {
                val itemIds = sessions.mapNotNull { it.id }
                // One placeholder per non-null id, so three ids give "?, ?, ?" and the ids are
                // bound as arguments rather than written into the SQL.
                val questionMarks = Array(itemIds.size) { "?" }.joinToString()
                val selectionClause = "role_agendaItemId IN (" + questionMarks + ")"
                val query = DbProvider.getInstance().query(
                    false,
                    "role",
                    null,
                    selectionClause,
                    itemIds.toTypedArray(),
                    null,
                    null,
                    null,
                    null
                )
                // use closes the cursor even if reading a row throws.
                query?.use { it.run {
                    if (this.moveToFirst()) {
                        do {
                            val itemId = getString(getColumnIndex("role_agendaItemId"))
                            // Each row goes to the first session with the same id; a later row for
                            // that id replaces the earlier role.
                            sessions.firstOrNull { it.id == itemId }?.run {
                                role =
                                    Session.Role().apply {
                                        id = getString(getColumnIndex("role_id"))
                                        badge = getString(getColumnIndex("role_badge"))
                                        message = getString(getColumnIndex("role_message"))
                                        color = getString(getColumnIndex("role_color"))
                                        status = getString(getColumnIndex("role_status"))
                                        source = getString(getColumnIndex("role_source"))
                                        type = getString(getColumnIndex("role_type"))
                                        constituentId = getString(getColumnIndex("role_constituentId"))
                                        constituentName = getString(getColumnIndex("role_constituentName"))
                                    }
                            }
                        } while (moveToNext())
                    }
                } }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    companion object {
        val CLASS: String = "javaClass"
        /**
         * Resolves to "javaClass.enableHeaderItem".
         */
        val ARG_ENABLE_TIMEZONE_HEADER: String = "$CLASS.enableHeaderItem"
    }
}
