/*
 * Shows a cursor-backed list whose data comes from the subclass: getListCursor supplies the cursor
 * and getCursorAdapter the adapter. onViewCreated prepares the RecyclerView and the optional
 * progress bar and obtains the BaseListViewModel. reload must come after that, since it registers
 * observers on that view model and then queries the cursor through it. The should* hooks all
 * default to false, which hides the header, empty view and progress bar unless a subclass
 * overrides them.
 */
package com.galnotro.maa.ui.fragments.base

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.CursorAdapter

/**
 * Base fragment for all fragments which requires Lists to be displayed
 * */
abstract class BaseListFragment : Fragment() {

    private var mViewModel: BaseListViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.base_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list: RecyclerView? = view.findViewById(R.id.list)
        list?.layoutManager = LinearLayoutManager(context)
        list?.isNestedScrollingEnabled = false
        list?.setHasFixedSize(true)
        val progressBar: View? = view.findViewById(R.id.loading_progress_bar)
        // When shown, the progress bar stays visible until the first cursor arrives and the
        // observer hides it.
        if (shouldDisplayLoadingProgressView()) {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
        initViewModel()
    }

    private fun initViewModel() {
        // Keeps the first view model across repeated onViewCreated calls; a ViewModelProvider
        // scoped to this fragment returns the same instance in any case.
        if (mViewModel == null) {
            mViewModel = ViewModelProvider(this)[BaseListViewModel::class.java]
        }
    }

    fun reload(args: Bundle?) {
        // The observers are bound to this fragment's lifecycle, so they receive values only while
        // it is at least started.
        mViewModel?.observeCursor(this,
            { cursor: Cursor ->
                // Check if we have data elements
                val header: TextView? = view?.findViewById(R.id.list_header)
                // The header needs an open, non-empty cursor and the subclass opting in.
                if (!cursor.isClosed && cursor.count > 0 && shouldDisplayListHeader()) {
                    header?.visibility = View.VISIBLE
                } else {
                    header?.visibility = View.GONE
                }
                // Check if we have data elements
                val emptyView: View? = view?.findViewById(R.id.test_empty_content_view)
                // The empty view appears only when the cursor is empty and the subclass opts in.
                if (cursor.count > 0 || !shouldDisplayEmptyContentView()) {
                    emptyView?.visibility = View.GONE
                } else {
                    emptyView?.visibility = View.VISIBLE
                }
                view?.findViewById<View>(R.id.loading_progress_bar)?.visibility = View.GONE

                // Update the adapter using the new cursor
                val recyclerView = view?.findViewById<View>(R.id.list) as RecyclerView
                val currentAdapter = recyclerView.adapter
                // The first cursor creates the adapter and calls onAdapterSet once. Later cursors
                // are swapped in, which requires the adapter to be a CursorAdapter.
                if (null == currentAdapter) {
                    recyclerView.adapter = getCursorAdapter(cursor)
                    onAdapterSet(cursor)
                } else {
                    (currentAdapter as CursorAdapter).swapCursor(cursor)
                }
            }, { ex -> Utils.printStackTrace(ex) })
        mViewModel?.run {
            loadData(this, args)
        }
    }

    /**
     * Queries the list cursor in the background and posts it, or the error, to the view model
     */
    private fun loadData(viewModel: BaseListViewModel, args: Bundle?) {
        // A successful cursor goes to the cursor observer. A failure from getListCursor goes to
        // the error observer and is also printed.
        viewModel.executeAsync {
            try {
                val cursor = getListCursor(args)
                mViewModel?.postCursorValue(cursor)
            } catch (ex: Exception) {
                mViewModel?.postErrorValue(ex)
                Utils.printStackTrace(ex)
            }
        }
    }

    open fun shouldDisplayLoadingProgressView(): Boolean {
        return false
    }

    open fun shouldDisplayListHeader(): Boolean {
        return false
    }

    open fun shouldDisplayEmptyContentView(): Boolean {
        return false
    }

    abstract fun getListCursor(args: Bundle?): Cursor
    abstract fun getCursorAdapter(cursor: Cursor): RecyclerView.Adapter<*>

    // Executed on the ui thread immediately after the adapter is set
    open fun onAdapterSet(cursor: Cursor) {}

    companion object {
        private val CLASS = BaseListFragment::class.java.name

        // The loader id argument telling as to load the correct data
        val ARG_LOADER_ID: String = "$CLASS.loaderId"
    }
}
