/*
 * Shows a supplied list of sessions as sections: live sessions first, then one section for each
 * start day. Each section is introduced by a header row, which is a blank Session whose format is
 * HEADER. Sessions passed to newInstance sit in a field and are copied into the ViewModel when the
 * view is created, so a recreated fragment, whose field is null, reads them back from there.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.data.SessionsListAdapter
import com.galnotro.maa.data.toplink.Toplink.Session
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import java.text.SimpleDateFormat

class ProgrammeListFragment2 : Fragment() {

    /**
     * Keeps the session list in LiveData owned by the ViewModel, so the list outlives the fragment
     * instance.
     */
    class ProgrammeListViewModel : BaseLiveViewModel() {
        private val ldSessions = MutableLiveData<ArrayList<Session>>()
        var sessions
            get() = this.ldSessions.value
            set(value) { this.ldSessions.value = value }

        var listOffset: Int = 0
    }

    companion object {
        fun newInstance(sessions: ArrayList<Session>?): ProgrammeListFragment2 {
            return ProgrammeListFragment2().also {
                it.sessions = sessions
            }
        }
    }

    private var sessions: ArrayList<Session>? = null
    private val programmeListViewModel by lazy {
        ViewModelProvider(this).get(ProgrammeListViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.base_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fresh instance pushes its sessions into the ViewModel. A recreated one has a null
        // field and takes the list from the ViewModel instead.
        sessions = sessions?.apply { programmeListViewModel.sessions = this } ?: programmeListViewModel.sessions

        view.findViewById<View>(R.id.loading_progress_bar)?.visibility = View.VISIBLE

        val list = view.findViewById<RecyclerView>(R.id.list)?.apply {
            layoutManager = LinearLayoutManager(this@ProgrammeListFragment2.context)
        }
        val adapter = SessionsListAdapter(null, true, "Programme", null).apply {
            list?.adapter = this
        }

        val listSessions = ArrayList<Session>().apply {
            val sbDbFormat = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
            val sbHeaderFormat = SimpleDateFormat("d MMMM", LocaleUtils.locale)

            // Only the true group is used, giving one "live" header followed by every live session
            // in input order.
            sessions?.groupBy {
                it.isLive
            }?.forEach {
                if (it.key) { // live sessions
                    add(Session().apply {
                        this.format = SessionsListAdapter.HEADER
                        this.name = getString(R.string.live)
                    })
                    addAll(it.value)
                }
            }

            // groupBy keeps the order in which keys first appear, so day sections follow the input
            // order. Sessions with no start day are dropped, and days whose sessions are all live
            // are skipped because those sessions already appear under the live header.
            sessions?.groupBy {
                it.startDay()
            }?.forEach {
                if (it.key != null && it.value.any { !it.isLive }) {
                    add(Session().apply {
                        this.format = SessionsListAdapter.HEADER
                        // The header turns a yyyy-MM-dd day key into day-of-month plus full month
                        // name in the app locale.
                        this.name = it.key?.let { sbDbFormat.parse(it)?.let { sbHeaderFormat.format(it) } }
                    })
                    addAll(it.value.filter { !it.isLive })
                }
            }
        }

        adapter.setData(listSessions)

        view.findViewById<View>(R.id.loading_progress_bar)?.visibility = View.GONE

        // The empty view appears only when the adapter holds no rows at all. Headers count as
        // rows, and a header is never added without sessions beneath it.
        view.findViewById<View>(R.id.test_empty_content_view)?.visibility =
                if (!adapter.getData().isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
