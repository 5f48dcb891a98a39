/*
 * Provides a paged list screen for Toplink objects, where subclasses supply the page loader, the
 * view model and the adapter. When the view is created, the fragment observes the view model's
 * list and starts the first load if nothing has been loaded yet. Each emitted list refreshes the
 * RecyclerView, and scrolling near the end loads the next page from the offset kept in the view
 * model. Loading runs through executeAsync and posts a new merged list, so listOffset is the
 * paging state that both the fragment and the loader read.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

abstract class ObjectListFragment<T : Toplink.Object> : Fragment() {

    abstract class ObjectsAdapter<T : Toplink.Object, VH : RecyclerView.ViewHolder>(
        data: ArrayList<T>
    ) : RecyclerViewArrayListAdapter<T, VH>(data)

    /**
     * Holds the accumulated list and the paging offset; listOffset counts the items loaded so far,
     * or is -1 once there is no list to page from.
     */
    open class ObjectViewModel<T : Toplink.Object> : BaseLiveViewModel() {

        val ldObjects = MutableLiveData<ArrayList<T>>()
        var listOffset = 0

        val objects: ArrayList<T>?
            get() = ldObjects.value

        fun load(block: (offset: Int) -> ArrayList<T>?) {
            executeAsync {
                val objects = try {
                    block(listOffset)
                } catch (ex: Exception) {
                    Utils.printStackTrace(ex)
                    null
                }
                // A failed load keeps the current list; without any list, paging stops
                val list = if (objects != null) {
                    // New items are appended to a copy of the existing list, so the list the
                    // adapter holds is not changed off the main thread.
                    this.objects?.run {
                        ArrayList(this).apply { addAll(objects) }
                    } ?: objects
                } else this.objects
                // The next page starts after the items already held: with 20 loaded and 10 new,
                // the offset becomes 30. A page that returns an empty list leaves the offset
                // unchanged.
                listOffset = list?.size ?: -1
                if (list != null) ldObjects.postValue(list)
            }
        }

        fun observe(owner: LifecycleOwner, observer: (ArrayList<T>) -> Unit) {
            // Dropping earlier observers of the same owner keeps one callback per owner when the
            // view is created again.
            ldObjects.removeObservers(owner)
            ldObjects.observe(owner) { list -> observer(list) }
        }
    }

    abstract fun loadObjects(offset: Int): ArrayList<T>?

    abstract fun getViewModel(): ObjectViewModel<T>?

    abstract fun initAdapter(data: ArrayList<T>): ObjectsAdapter<T, *>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.simple_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = getViewModel()
        val rvList = view?.findViewById<RecyclerView>(R.id.list)
        val llLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rvList?.layoutManager = llLayoutManager
        rvList?.visibility = View.VISIBLE
        val emptyView = view.findViewById<View>(R.id.test_empty_content_view)
        emptyView?.visibility = View.GONE
        viewModel?.observe(this) { list ->
            refreshList(viewModel, rvList, llLayoutManager, list)
        }
        // An offset of 0 means nothing has loaded yet; a retained view model that already has data
        // skips this, and its current list reaches the observer instead.
        if (viewModel?.listOffset == 0) {
            viewModel.load {
                loadObjects(0)
            }
        }
    }

    private fun refreshList(
        viewModel: ObjectViewModel<T>, rvList: RecyclerView?,
        llLayoutManager: LinearLayoutManager,
        objects: ArrayList<T>
    ) {
        rvList?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (viewModel.listOffset >= 0) {
                    // Share of items reached at the bottom of the screen: first visible position
                    // 15 plus 6 attached children over 25 items gives 0.84, so the next page
                    // loads.
                    val total = (llLayoutManager.findFirstVisibleItemPosition() +
                            recyclerView.childCount).toFloat() / llLayoutManager.itemCount

                    if (total >= 0.8f) {
                        // The listener is removed before loading so further scroll events don't
                        // start duplicate loads; the next emitted list adds a new one.
                        rvList?.removeOnScrollListener(this)
                        viewModel.load {
                            loadObjects(viewModel.listOffset)
                        }
                    }
                }
            }
        })
        // The first emission creates the adapter; later ones hand the merged list to the existing
        // adapter.
        if (rvList?.adapter == null) {
            rvList?.adapter = initAdapter(objects)
        } else {
            @Suppress("UNCHECKED_CAST")
            (rvList?.adapter as ObjectsAdapter<T, *>).setData(objects)
        }
        view?.findViewById<View>(R.id.test_empty_content_view)?.run {
            visibility = if (objects.isNullOrEmpty())
                View.VISIBLE else View.GONE
        }
    }
}
