/*
 * Shows a list of sessions recommended for the session id stored in the fragment's arguments.
 * onViewCreated sets up the loader view model and starts an async load. getLoaderData fetches the
 * recommended session ids from EventsServiceManager, and onDataFinishedLoaded turns them into a
 * filtered reload. getListCursor then queries SessionsCursorProvider with that bundle, and
 * getCursorAdapter binds the rows and opens a pager over all listed sessions on click.
 */
package com.galnotro.maa.ui.fragments.events

import android.database.Cursor
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.SessionCursorAdapter
import com.galnotro.maa.data.SessionsCursorProvider
import com.galnotro.maa.data.db.DbHelper
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseSessionTopDetailListFragment
import com.galnotro.maa.ui.fragments.base.LoaderFragmentInterface
import com.galnotro.maa.ui.fragments.base.LoaderViewModel
import java.util.ArrayList

class RecommendedSessionListFragment : BaseSessionTopDetailListFragment(), LoaderFragmentInterface {

    /**
     * Starts null; onViewCreated calls initLoaderViewModel before handing this value to
     * loadAsyncData.
     */
    override var loaderViewModel: LoaderViewModel? = null

    /**
     * This and the next two overrides pick the LoaderFragmentInterface implementation explicitly.
     */
    override fun initLoaderViewModel() {
        super<LoaderFragmentInterface>.initLoaderViewModel()
    }

    override fun loadAsyncData(model: LoaderViewModel?, bundle: Bundle?, priority: Int) {
        super<LoaderFragmentInterface>.loadAsyncData(model, bundle, priority)
    }

    override fun onBeforeLoadingData(loaderId: Int, arguments: Bundle?) {
        super<LoaderFragmentInterface>.onBeforeLoadingData(loaderId, arguments)
    }

    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {
        // Requires a non-null ARG_SESSION_ID; newInstance accepts null, and the !! below throws
        // NullPointerException in that case.
        val sessionId = arguments?.getString(ARG_SESSION_ID)
        val result = EventsServiceManager.instance.getRecommendedSessions(sessionId!!)
        return LoaderPayload(LoaderPayload.STATUS_OK, result)
    }

    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {
        // Unchecked cast, so the payload data must be an Array<String> of session ids or a
        // ClassCastException follows.
        val ids = payload.data as Array<String>
        // Copies the arguments so the stored ARG_SESSION_ID is kept while the filter keys are
        // added only to this reload's bundle.
        val localArgs = Bundle(arguments)
        // Example: ids ["a","b"] give a bundle holding the session id, column "session_id" and
        // values ["a","b"].
        localArgs.putString(SessionsCursorProvider.ARG_COLUMN, "session_id")
        localArgs.putStringArray(SessionsCursorProvider.ARG_VALUES, ids)
        reload(localArgs)
    }

    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {
        onDataLoadError()
    }

    override val fragment: Fragment get() {
        return this
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initLoaderViewModel()

        loadAsyncData(loaderViewModel, null)
    }

    override fun getListCursor(args: Bundle?): Cursor {
        // A null bundle becomes an empty one, so the provider always receives a Bundle.
        val bundle = args ?: Bundle()
        return SessionsCursorProvider().getListOfSessions(bundle)
    }

    override fun getCursorAdapter(cursor: Cursor):RecyclerView.Adapter<*> {
        return object : SessionCursorAdapter(cursor, true) {

            override fun onItemClick(cursor:Cursor) {
                // Reads the clicked row's id first, before the cursor is passed to DbHelper.
                val sessionId = cursor.getString(cursor.getColumnIndex("session_id"))
                val sessionIds = ArrayList<String?>()
                val englishNames = ArrayList<String?>()
                val tiers = ArrayList<String?>()
                // Arguments alternate between a column name and the list that column's values go
                // into.
                DbHelper.getColumnArrayList2(cursor, *arrayOf(
                        "session_id",
                        sessionIds,
                        "session_englishName",
                        englishNames,
                        "session_tier",
                        tiers
                ))
                // Passes the clicked id plus the full id, name and tier lists, so the detail pager
                // can page through every similar session.
                val sessionPageFragment = SessionPagerDetailFragment.newInstance(
                        sessionId,
                        "Similar sessions",
                        null,
                        sessionIds,
                        englishNames,
                        tiers,
                        null,
                        null)
                (activity as MainActivity?)?.showFragment(sessionPageFragment, SessionPagerDetailFragment.TAG, true)
            }
        }
    }

    override fun shouldDisplayLoadingProgressView(): Boolean? {
        return true
    }

    override fun shouldDisplayEmptyContentView(): Boolean {
        return true
    }

    companion object {

        /**
         * Keeping the id in arguments lets it survive fragment recreation, unlike a plain field.
         */
        fun newInstance(sessionId: String?): RecommendedSessionListFragment {
            val fragment = RecommendedSessionListFragment()
            val args = Bundle()
            args.putString(ARG_SESSION_ID, sessionId)
            fragment.arguments = args
            return fragment
        }
    }
}
