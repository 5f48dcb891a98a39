/*
 * Shows a paged list of sessions under a header layout that each subclass supplies, loading more
 * as the user scrolls. Subclasses provide the header and a search taking an item offset. The
 * fragment resets the ViewModel's paging state and observes its live list. Each load runs the
 * search inside executeAsync, merges the page into the loaded list, drops unusable entries, sorts
 * by start time, inserts day headers and posts the result. Each posted list rebuilds the adapter
 * and adds a new one-shot scroll listener, and paging stops once a page comes back empty or fails.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.ToplinkUtils.inflate
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.Programme
import com.galnotro.maa.data.SessionsListAdapter
import com.galnotro.maa.data.toplink.Toplink.Session
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.reflect.KFunction1

abstract class RelatedSessionsFragment : Fragment() {

    /**
     * Layout resource inflated as an attached child of header_container.
     */
    abstract val headerLayoutRes: Int

    /**
     * Returns one page starting at item offset from. Null, empty data or a thrown exception ends
     * paging.
     */
    abstract fun search(from: Int): Programme.Result?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        container?.inflate(R.layout.related_sessions)?.also { view ->
            view.findViewById<ViewGroup>(R.id.header_container).inflate(headerLayoutRes, true)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        toolbar?.setTitle(R.string.app_name)

        val model = ViewModelProvider(this).get(RelatedSessionsViewModel::class.java)
        // Resetting the offset and value on every view creation makes a recreated view start again
        // from the first page rather than append to the list kept in the ViewModel.
        model.listOffset = 0
        model.ldSessions.value = null
        // The observer is attached only here. It runs for every posted list, so each new page
        // replaces the adapter and installs a fresh scroll listener. It also receives the null set
        // just above, and no listener is added for null.
        model.getRelatedSessions(viewLifecycleOwner, ::search) { sessions ->
            val sessionsList = view.findViewById<RecyclerView>(R.id.related_sessions_list)
            sessionsList.adapter = SessionsListAdapter(sessions, true, "")

            if (sessions != null) sessionsList?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // A negative offset means there is nothing more to load
                    if (model.listOffset >= 0) {
                        // Child views are the items laid out on screen, used here as the visible
                        // count.
                        val visibleItemCount = recyclerView.childCount
                        val layoutManager: LinearLayoutManager? = sessionsList.getLayoutManager() as LinearLayoutManager?
                        val firstVisibleItemPosition: Int = layoutManager!!.findFirstVisibleItemPosition()
                        val totalItemCount: Int = layoutManager.getItemCount()
                        // For example, first visible 12, 5 children and 20 items give 17 / 20 =
                        // 0.85, which triggers a load.
                        val progress: Float = (firstVisibleItemPosition + visibleItemCount).toFloat() / totalItemCount.toFloat()
                        // Load the next page once 80% of the list has been scrolled
                        if (progress >= 0.8f) {
                            // Removing the listener first stops repeated loads while the page is
                            // fetched. The next posted list brings a new listener.
                            sessionsList.removeOnScrollListener(this)
                            // No observer is passed, so the existing observation stays in place.
                            model.getRelatedSessions(viewLifecycleOwner, this@RelatedSessionsFragment::search)
                        }
                    }
                }
            })
        }
    }

    class RelatedSessionsViewModel : BaseLiveViewModel() {
        var listOffset = 0

        val ldSessions = MutableLiveData<ArrayList<Session>?>()

        fun getRelatedSessions(
            owner: LifecycleOwner,
            search: KFunction1<Int, Programme.Result?>,
            observer: Observer<ArrayList<Session>?>? = null
        ) {
            observer?.let {
                ldSessions.removeObservers(owner)
                ldSessions.observe(owner, observer)
            }

            executeAsync {
                // A failed search is treated like an empty page.
                var applyResults: ArrayList<Session>? = try {
                    search(listOffset)?.data?.map { it.document as Session }?.let { ArrayList(it) }
                } catch (ex: Exception) {
                    Utils.printStackTrace(ex)
                    null
                }
                // For example, offset 20 and a page of 10 give offset 30. An empty page sets -1
                // and posts nothing, so the shown list stays.
                listOffset = if (applyResults.isNullOrEmpty()) {
                    -1
                } else {
                    val result = applyResults!!.size
                    // Append the new page to the sessions already loaded
                    applyResults = ldSessions.value?.apply { addAll(applyResults!!) } ?: applyResults

                    // This drops those old headers and entries with no format or start time, so
                    // headers are rebuilt from scratch for each merged list.
                    applyResults = ArrayList(applyResults.filter { it.format != null && it.format != SessionsListAdapter.HEADER && it.startDatetime != null }.sortedBy { it.startDatetime })
                    splitSessions(applyResults)
                    ldSessions.postValue(applyResults)
                    listOffset + result
                }
            }
        }

        // Inserts a day header before the first session of each new start date
        private fun splitSessions(sessions: ArrayList<Session>) {
            var day: String? = ""
            // Each pass inserts one header before the first session whose date sorts after the
            // previous header's. yyyy-MM-dd strings compare in date order. The loop ends when no
            // later date is found.
            while (day != null) {
                var startDate: String? = null

                day = sessions.firstOrNull {
                    val date = getStartDate(it)
                    // When firstOrNull stops, this holds the matching session's date.
                    startDate = date
                    (date?.compareTo(day!!) ?: 0) > 0
                }?.let { session ->
                    val index = sessions.indexOf(session)
                    val dayHeader = Session().also {
                        it.format = SessionsListAdapter.HEADER
                        it.name = getStartDay(startDate)
                    }
                    sessions.add(index, dayHeader)
                    startDate
                }
            }
        }

        private fun getStartDate(session: Session): String? =
            session.startDate()?.let { date ->
                SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale).apply {
                    // Formatting in the session's own time zone, when set, groups sessions by
                    // their local day.
                    session.timeZone?.let { timeZone = it }
                }.format(date)
            }

        private fun getStartDay(strDate: String?): String? =
            strDate?.let {
                // The date is parsed back and reformatted as a two-digit day and full month name
                // in LocaleUtils.locale. The same formatter is reused through applyPattern.
                SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale).let { format ->
                    val date: Date? = format.parse(strDate)
                    date?.let {
                        format.applyPattern("dd MMMM")
                        format.format(date)
                    }
                }
            }
    }
}
