/*
 * Shows a searchable list of users to masquerade as and starts the switch to the user who is
 * tapped. Typing three or more characters starts a lookup through MasqueradeAsViewModel, and the
 * results come back to the observers registered in onViewCreated. Those observers drop answers for
 * text no longer in the search box and turn null or empty answers into a single EMPTY_CONTENT row.
 * setOrUpdateAdapter creates the adapter on the first delivery and only swaps its data afterwards.
 * initViewModel has to run before the observers are registered and before any search, because both
 * go through the nullable mViewModel.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnotro.maa.R
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.connection.CalendarSyncService
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.MasqueradeUser
import com.galnotro.maa.ui.fragments.dialogs.SwitchUserDialogFragment

class MasqueradeAsListFragment : Fragment() {

    /**
     * Assigned by initViewModel in onViewCreated; until then every call made through it is skipped
     * by the safe calls.
     */
    private var mViewModel: MasqueradeAsViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.masquerade_as_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()

        val toolbar: Toolbar? = view.findViewById(R.id.main_toolbar)
        toolbar?.visibility = View.VISIBLE
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        toolbar?.title = getString(R.string.masquerade_as)

        val searchView: SearchView? = view.findViewById(R.id.search_view)

        searchView?.isFocusable = true
        // Focuses the search box so the user can type straight away; the focus listener below then
        // opens the keyboard.
        runIfStarted(500) { searchView?.requestFocus() }
        // Both submitting and each keystroke run search; returning false leaves the SearchView's
        // default handling in place.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                search(query)
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                search(query)
                return false
            }

        })
        searchView?.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val imm: InputMethodManager =
                    context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(activity?.currentFocus, 0)
            }
        }

        var recyclerView: RecyclerView? = view.findViewById(R.id.masquerade_list)
        recyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Touching the list hides the keyboard; returning false passes the touch on, so scrolling
        // and item clicks still work.
        recyclerView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                val imm: InputMethodManager =
                    context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchView?.windowToken, 0)
                return false
            }

        })

        // The first lambda gets successful (query, users) pairs and the second gets exceptions;
        // each one ends by showing the list container.
        mViewModel?.observeUsersList(this, {
            var copyOfUsers: ArrayList<MasqueradeUser> = arrayListOf()
            // A null value means the lookup produced no list, and it is shown as the placeholder
            // row without any check against the current query.
            if (it == null) {
                copyOfUsers.add(MasqueradeUser.EMPTY_CONTENT)
                setOrUpdateAdapter(copyOfUsers)
                return@observeUsersList
            }

            var searchText: String = it.first
            var users = it.second

            // For example, after "smi" then "smit", results tagged "smi" that arrive late differ
            // from "smit" and are dropped, so older answers never overwrite newer ones.
            val currentSearchText = searchView?.query.toString()

            // Ignore results for a query that is no longer in the search box
            if (!TextUtils.equals(searchText, currentSearchText)) {
                return@observeUsersList
            }

            // An empty result still yields one row, the EMPTY_CONTENT placeholder, so the list is
            // never blank.
            if (users.size == 0) {
                copyOfUsers.add(MasqueradeUser.EMPTY_CONTENT)
            } else {
                copyOfUsers.addAll(users)
            }

            setOrUpdateAdapter(copyOfUsers)

        }, {

            // On error the spinner stops, and the list is shown holding only the placeholder row.
            var refreshLayout =
                view.findViewById<SwipeRefreshLayout?>(R.id.swipe_layout)
            refreshLayout?.isRefreshing = false

            view.findViewById<View?>(R.id.hint_container)?.visibility = View.GONE
            view.findViewById<View?>(R.id.list_container)?.visibility = View.VISIBLE

            var copyOfUsers: ArrayList<MasqueradeUser> = arrayListOf()
            copyOfUsers.add(MasqueradeUser.EMPTY_CONTENT)

            setOrUpdateAdapter(copyOfUsers)
        })
    }

    fun initViewModel() {
        mViewModel = ViewModelProvider(this).get(MasqueradeAsViewModel::class.java)
    }

    /**
     * Below three characters no request is made. For example, "ab" shows the hint and hides the
     * list, while "abc" starts the spinner and asks the view model, whose answer later reaches the
     * observers.
     */
    fun search(searchTerm: String) {
        val layout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        val hintContainer = view?.findViewById<View>(R.id.hint_container)
        val listContainer = view?.findViewById<View>(R.id.list_container)

        if (searchTerm.length >= 3) {
            layout?.isRefreshing = true
            hintContainer?.visibility = View.GONE
            listContainer?.visibility = View.VISIBLE
            mViewModel?.getUsersList(searchTerm)
        } else {
            layout?.isRefreshing = false
            hintContainer?.visibility = View.VISIBLE
            listContainer?.visibility = View.GONE
        }
    }

    /**
     * The adapter, with its click handler, is created only once; later calls hand it the new list
     * through setData. Every call then stops the spinner and shows the list in place of the hint.
     */
    private fun setOrUpdateAdapter(copyOfUsers: java.util.ArrayList<MasqueradeUser>) {
        val recyclerView: RecyclerView? = view?.findViewById<RecyclerView?>(R.id.masquerade_list)
        if (null == recyclerView?.adapter) {
            recyclerView?.adapter = object : MasqueradeUsersAdapter(copyOfUsers) {
                override fun onItemClick(user: MasqueradeUser) {
                    masqueradeAs(user)
                }
            }
        } else {
            (recyclerView.adapter as MasqueradeUsersAdapter).setData(copyOfUsers)
        }

        var refreshLayout =
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        refreshLayout?.isRefreshing = false

        view?.findViewById<View>(R.id.hint_container)?.visibility = View.GONE
        view?.findViewById<View>(R.id.list_container)?.visibility = View.VISIBLE
    }

    /**
     * Clears the calendar sync state for the event that CurrentEvent.load returns (the name is
     * null if there is none), then opens the switch dialog with the chosen user's id.
     */
    fun masqueradeAs(user: MasqueradeUser) {
        val event = CurrentEvent.load()
        CalendarSyncService.clear(event?.name)

        runIfStarted {
            SwitchUserDialogFragment.newInstance(user.id)
                .show(fragmentManager)
        }
    }

}
