/*
 * Base for detail screens that show a Cursor in a RecyclerView, loaded through BaseListViewModel.
 * onViewCreated sets up the list, the progress bar and the view model. reload then registers
 * observers and calls loadData, which closes the previous cursor and posts either a new cursor or
 * an error. The observer creates the adapter on the first cursor, swaps the cursor afterwards and
 * toggles the empty and progress views. reload must run after onViewCreated, since it dereferences
 * mBaseListViewModel with !!.
 */
package com.galnotro.maa.ui.fragments.base

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.CursorAdapter

abstract class BaseDetailListFragment : BaseTopDetailFragment() {

    internal var mBaseListViewModel : BaseListViewModel? = null

    open fun shouldDisplayEmptyContentView(): Boolean { return false }
    /**
     * Overrides must not return null, because onViewCreated unwraps the result with !!.
     */
    open fun shouldDisplayLoadingProgressView(): Boolean? { return false }

    abstract fun getCursorAdapter(cursor: Cursor) : RecyclerView.Adapter<*>
    abstract fun getListCursor(args: Bundle?): Cursor

    // Called after the adapter has been set on the list
    open fun onAdapterSet(cursor: Cursor) { }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.base_detail_list_fragment, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {

        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)

        val progressBarView = view.findViewById<View>(R.id.loading_progress_bar)
        if (shouldDisplayLoadingProgressView()!!) {
            progressBarView.visibility = View.VISIBLE
        } else {
            progressBarView.visibility = View.GONE
        }

        initViewModel()
    }

    private fun initViewModel() {

        // ViewModelProvider(this) scopes the model to this fragment; the null check keeps an
        // already assigned instance.
        if(mBaseListViewModel == null) {
            mBaseListViewModel = ViewModelProvider(this).get(BaseListViewModel::class.java)
        }
    }

    /**
     * Also reached from the error observer in reload; it shows the empty view regardless of
     * shouldDisplayEmptyContentView.
     */
    fun onDataLoadError() {

        val emptyView = view?.findViewById<View>(R.id.test_empty_content_view)
        emptyView?.visibility = View.VISIBLE
        val progressBarView = view?.findViewById<View>(R.id.loading_progress_bar)
        progressBarView?.visibility = View.GONE
    }

    fun reload(args: Bundle?) {

        // The first callback handles each posted cursor and the second handles posted errors, with
        // this fragment as lifecycle owner.
        mBaseListViewModel?.let { baseListViewModel ->

            baseListViewModel.observeCursor(this, { cursor ->

                view?.findViewById<View>(R.id.test_empty_content_view)?.let { emptyView ->
                    emptyView.visibility = if (cursor.count <= 0 && shouldDisplayEmptyContentView()) View.VISIBLE else View.GONE
                }

                view?.findViewById<View>(R.id.loading_progress_bar)?.visibility = View.GONE

                val recyclerView = view?.findViewById(R.id.list) as RecyclerView?

                (recyclerView?.adapter as CursorAdapter?).run {
                    // The first cursor creates the adapter and then calls onAdapterSet; later
                    // cursors are swapped into the existing adapter.
                    if (this == null) {
                        recyclerView?.adapter = getCursorAdapter(cursor)
                        onAdapterSet(cursor)
                    } else {
                        this.swapCursor(cursor)
                    }
                }
            }, { throwable ->
                Utils.printStackTrace(throwable)
                onDataLoadError()
            })
        }

        // Throws if reload is called before onViewCreated has created the view model.
        loadData(mBaseListViewModel!!, args)
    }

    private fun loadData(baseListViewModel: BaseListViewModel, args: Bundle?) {

        baseListViewModel.executeAsync {

            // The previous cursor is closed before the new query runs.
            baseListViewModel.closeCursor()

            try {
                val listCursor = getListCursor(args)
                mBaseListViewModel?.postCursorValue(listCursor)
            } catch (ex: Exception) {
                // A failed query is posted as an error, which reaches the error observer and
                // onDataLoadError.
                mBaseListViewModel?.postErrorValue(ex)
                Utils.printStackTrace(ex)
            }
        }
    }
}
