/*
 * Shows one date's sessions in a list that pages in both directions around the current time, with
 * section headers between them. The view model drives loading. It calls search with an offset,
 * size and direction, and hands each page it gets back to the callback in onViewCreated. That
 * callback merges the page into the adapter's list, rebuilds the live header, adds morning,
 * afternoon and evening headers, and notifies the adapter. It then re-arms one-shot scroll
 * listeners that ask for more near either end while the view model still holds an offset for that
 * direction.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.connection.Programme
import com.galnotro.maa.data.toplink.Toplink
import java.text.SimpleDateFormat
import java.util.Date

class TodaySessionsListFragment : Fragment() {
    val viewModel: TodaySessionsViewModel by viewModels()

    /**
     * Holds one loaded page. The sessions are an ArrayList so headers can be inserted in place,
     * and the direction tells the callback whether to prepend or append them.
     */
    class SessionsPage(
        val sessions: ArrayList<Toplink.Session>?, val direction: Direction?
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.base_list_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val list = view.findViewById<RecyclerView>(R.id.list)
        val layoutManager = LinearLayoutManager(context)
        list?.layoutManager = layoutManager
        val adapter = TodaySessionsListAdapter(null, "Programme")
        list?.adapter = adapter

        var pb = view.findViewById<View>(R.id.loading_progress_bar)
        pb?.visibility = View.VISIBLE

        viewModel.loadSessions(viewLifecycleOwner, ::search, Direction.DOWN) { page ->
            var originalCount = adapter.data?.size

            // An empty adapter list is handled like a missing one, so the first non-empty page
            // replaces it in the run branch instead of being merged.
            adapter.data.takeUnless { it.isNullOrEmpty() }
                ?.let { list ->
                    page.sessions?.let {
                        when (page.direction) {
                            // Upward pages arrive newest first, so inserting each one at index 0
                            // restores ascending order: [c, b, a] becomes [a, b, c, old rows].
                            Direction.UP -> it.forEach { item -> list.add(0, item) }
                            else -> list.addAll(it)
                        }
                    }

                    // Live headers are the rows with no id. Dropping the old one lets it move to
                    // the first live session of the merged list.
                    list.removeIf { it.id.isNullOrEmpty() && it.format == TodaySessionsListAdapter.LIVE_HEADER }

                    // Same list instance: each header search sees the headers inserted before it
                    val originalData: List<Toplink.Session> = list

                    originalData.indexOfFirst { it.isLive }
                        .takeIf { it >= 0 }?.let { index ->
                            Toplink.Session().apply {
                                format = TodaySessionsListAdapter.LIVE_HEADER
                                name = getString(R.string.live)
                            }.let { list.add(index, it) }
                        }

                    // The morning header goes before the first non-live session starting before
                    // noon. It is added only when the incoming page is non-null and empty and the
                    // list does not already begin with a header.
                    originalData.indexOfFirst { session ->
                        viewModel.getStartHour(session)?.let { hour -> hour < 12 && !session.isLive } ?: false
                    }
                        .takeIf { it >= 0 }?.takeIf { _ ->
                            page.sessions?.isEmpty() ?: false
                                && originalData.getOrNull(0)?.format != TodaySessionsListAdapter.HEADER
                        }?.let { index ->
                            Toplink.Session().apply {
                                format = TodaySessionsListAdapter.HEADER
                                name = getString(R.string.morning)
                            }.let { list.add(index, it) }
                        }

                    // Afternoon covers start hours 12 to 18 inclusive. The index must be above 0,
                    // and the row before it must not already be a day-part header, so two headers
                    // are not stacked.
                    originalData.indexOfFirst { session ->
                        viewModel.getStartHour(session)?.let { hour -> hour in 12..18 && !session.isLive } ?: false
                    }
                        .takeIf { it > 0 }?.takeIf { index ->
                            originalData.getOrNull(index - 1)?.format != TodaySessionsListAdapter.HEADER
                        }?.let { index ->
                            Toplink.Session().apply {
                                format = TodaySessionsListAdapter.HEADER
                                name = getString(R.string.afternoon)
                            }.let { list.add(index, it) }
                        }

                    // Evening covers start hours above 18, with the same guards as afternoon.
                    originalData.indexOfFirst { session ->
                        viewModel.getStartHour(session)?.let { hour -> hour > 18 && !session.isLive } ?: false
                    }
                        .takeIf { it > 0 }?.takeIf { index ->
                            originalData.getOrNull(index - 1)?.format != TodaySessionsListAdapter.HEADER
                        }?.let { index ->
                            Toplink.Session().apply {
                                format = TodaySessionsListAdapter.HEADER
                                name = getString(R.string.evening)
                            }.let { list.add(index, it) }
                        }

                    // Prepending shifts every old row down, so the new rows are reported as
                    // inserted at the top and the old ones as changed. With 10 old rows and a size
                    // of 16 after merging, this gives insert (0, 6) and change (6, 10).
                    if (originalCount != null && page.direction == Direction.UP) {
                        adapter.notifyItemRangeInserted(0, list.size - originalCount!!)
                        adapter.notifyItemRangeChanged(list.size - originalCount!!, originalCount!!)
                    } else {
                        adapter.notifyDataSetChanged()
                    }
                } ?: run {
                    // For the first page, only the live header is added, before the first live
                    // session. The !! is reached only after indexOfFirst ran on a non-null list.
                    page.sessions?.indexOfFirst { it.isLive }
                        ?.takeIf { it >= 0 }?.let { index ->
                            Toplink.Session().apply {
                                format = TodaySessionsListAdapter.LIVE_HEADER
                                name = getString(R.string.live)
                            }.let { page.sessions!!.add(index, it) }
                        }

                    adapter.data = page.sessions
                }

            if (adapter.data.isNullOrEmpty()) {
                // If a downward load finds nothing for the date, the fragment tries an upward load
                // for already-ended sessions instead of showing the empty view.
                if (page.direction == Direction.DOWN && (page.sessions?.isEmpty() ?: true)) {
                    viewModel.loadSessions(viewLifecycleOwner, ::search, Direction.UP)
                } else {
                    pb?.visibility = View.GONE

                    view.findViewById<View>(R.id.test_empty_content_view)?.visibility = View.VISIBLE
                }
            } else {
                pb?.visibility = View.GONE
                view.findViewById<View>(R.id.test_empty_content_view)?.visibility = View.GONE
            }

            // Cleared after each page so the listener below can trigger another downward load.
            viewModel.isLoadingDown = false
            if (viewModel.downOffset != null) {
                list?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                        val totalItemCount = layoutManager.itemCount
                        val pos = layoutManager.findLastVisibleItemPosition()

                        // Triggers when the last visible row is within 4 of the end: 30 rows with
                        // row 26 visible gives 4. The listener removes itself first, so it asks
                        // for at most one page. The next page's callback adds a fresh listener.
                        val remaining = totalItemCount - pos
                        if (remaining <= 4) {
                            list.removeOnScrollListener(this)
                            if (!viewModel.isLoadingDown) {
                                viewModel.isLoadingDown = true
                                viewModel.loadSessions(this@TodaySessionsListFragment, ::search, Direction.DOWN)
                            }
                        }
                    }
                })
            }

            viewModel.isLoadingUp = false
            if (viewModel.upOffset != null) {
                list?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                        val pos = layoutManager.findFirstVisibleItemPosition()

                        // The first visible position equals the number of rows above the viewport,
                        // so the upward load starts when 4 or fewer remain above.
                        val remaining = pos
                        if (remaining <= 4) {
                            list.removeOnScrollListener(this)
                            if (!viewModel.isLoadingUp) {
                                viewModel.isLoadingUp = true
                                viewModel.loadSessions(this@TodaySessionsListFragment, ::search, Direction.UP)
                            }
                        }
                    }
                })
            }
        }
    }

    fun search(from: Int, size: Int, direction: Direction?): Programme.Result? {
        // Returns null without querying when no date argument was set.
        return arguments?.getString(ARG_DATE)?.let { date ->
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            val filters = HashMap((arguments?.getSerializable(ARG_FILTERS) as HashMap<String, String>?) ?: HashMap())
            // Current time with a numeric zone offset, used as the split point between the two
            // directions.
            val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", LocaleUtils.locale).format(Date())
            when (direction) {
                Direction.UP -> {
                    // Upward reads sessions that ended before now, newest first, with name
                    // breaking ties.
                    filters.put("sort", "desc(startDatetime),asc(name)")
                    filters.put("endsBefore", now)
                }

                Direction.DOWN -> {
                    filters.put("fromDateTime", now)
                }

                null -> {}
            }
            Programme.getSessionsForDate(date, from, size, filters)
        }
    }

    companion object {
        /**
         * This literal text is the shared prefix of every argument key below.
         */
        val CLASS: String = "javaClass"
        val ARG_DATE: String = "${CLASS}.date"
        val ARG_FILTERS: String = "${CLASS}.filters"
        val ARG_ENABLE_TIMEZONE_HEADER = "${CLASS}.enableHeaderItem"

        /**
         * Builds the fragment with its date and optional filters in the arguments. search reads
         * them back on every page load.
         */
        fun newInstance(date: String, filters: HashMap<String, String>?) = TodaySessionsListFragment()
            .apply {
                arguments = Bundle()
                    .apply {
                        putString(ARG_DATE, date)
                        putSerializable(ARG_FILTERS, filters)
                        putBoolean(ARG_ENABLE_TIMEZONE_HEADER, true)
                    }
            }
    }
}
