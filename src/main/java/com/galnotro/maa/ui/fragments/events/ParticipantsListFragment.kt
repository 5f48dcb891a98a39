/*
 * Shows a paged list of Toplink members, where subclasses supply the filtered query and the list
 * grows by 20 items as the user scrolls near its end. The fragment inflates the list and asks a
 * fragment-scoped ParticipantsViewModel to fetch a page through executeAsync. The view model then
 * advances its offset and posts the page through LiveData. The observer appends that page to the
 * adapter and adds a scroll listener that requests the next page. Filters are read from, and
 * written back to, a FiltersViewModel owned by the parent fragment.
 */
package com.galnotro.maa.ui.fragments.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.ParticipantsListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.toplink.FiltersViewModel
import kotlin.reflect.KFunction2

abstract class ParticipantsListFragment : Fragment() {

    /**
     * The owner is the parent fragment, so requireParentFragment throws if this fragment is not
     * nested, and other children of that parent get the same filters instance.
     */
    private val filtersModel: FiltersViewModel by viewModels (
            ownerProducer = {requireParentFragment() as ViewModelStoreOwner}
    )

    class ParticipantsViewModel : BaseLiveViewModel() {

        private val ldParticipants = MutableLiveData<ArrayList<Toplink.Member>?>()
        // Offset of the next page to fetch; it is -1 once a page comes back null or empty, which
        // stops scroll-triggered loading.
        var listOffset = 0

        fun loadParticipants(
                owner: LifecycleOwner,
                search: KFunction2<Int, Int, List<Toplink.Member>?>,
                observer: ((ArrayList<Toplink.Member>?) -> Unit)? = null,
        ) {
            loadParticipants(
                    owner,
                    { search.invoke(listOffset, 20) },
                    observer
            )
        }

        private fun loadParticipants(
                owner: LifecycleOwner,
                search: (() -> List<Toplink.Member>?)? = null,
                observer: ((ArrayList<Toplink.Member>?) -> Unit)? = null
        ) {

            observer?.let {
                // Dropping earlier observers for this owner keeps a repeated call with an observer
                // from delivering each page to two observers.
                ldParticipants.removeObservers(owner)
                ldParticipants.observe(owner, it)
            }

            executeAsync {
                try {
                    search?.invoke()
                } catch (ths: Throwable) {
                    Utils.printStackTrace(ths)
                    null
                }.let { result ->

                    // -1 marks that there are no further pages to load
                    listOffset = result?.let {
                        // Example: an offset of 20 and a page of 20 members gives 40, while an
                        // empty page gives -1.
                        it.ifEmpty { null }?.let { list -> listOffset + list.size } ?: -1
                    } ?: -1

                    ldParticipants.postValue(if (result != null) ArrayList(result) else null)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.base_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View?>(R.id.loading_progress_bar)?.visibility = View.VISIBLE

        val listView = view.findViewById<RecyclerView>(R.id.list).also {
            it.setHasFixedSize(true)
        }
        val layoutManager = LinearLayoutManager(context)
        listView?.layoutManager = layoutManager
        val adapter = ParticipantsListAdapter()
        adapter.setHasStableIds(true)
        listView?.adapter = adapter

        val viewModel by viewModels<ParticipantsViewModel>()

        viewModel.loadParticipants(this, ::search) { list ->
            adapter.data = list?.let { items -> adapter.data?.apply { addAll(items) } ?: items }
            view.findViewById<View?>(R.id.loading_progress_bar)?.visibility = View.GONE
            view.findViewById<View?>(R.id.test_empty_content_view)?.visibility = if (adapter.data.isNullOrEmpty()) View.VISIBLE else View.GONE
            // A new listener is added after every delivered page, and each one removes itself
            // before requesting the next page.
            listView?.addOnScrollListener(object: RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val maxItem = viewModel.listOffset
                    // Example: first visible 30 and 10 children give 40, and with 50 items loaded
                    // 40/50 = 0.8 reaches the threshold.
                    val lastVisible = layoutManager.findFirstVisibleItemPosition() + recyclerView.childCount
                    // Load the next page once 80% of the loaded items have been scrolled through
                    if (maxItem >= 0 && lastVisible.toFloat() / layoutManager.itemCount >= 0.80f) {
                        listView.removeOnScrollListener(this)
                        // No observer is passed here, so the observer registered above keeps
                        // receiving each new page.
                        viewModel.loadParticipants(this@ParticipantsListFragment, ::search)
                    }
                }
            })
        }


    }
    abstract fun search(offset: Int, size: Int, filters: HashMap<String, String>?): Toplink.Search.Result?
    open fun search(offset: Int, size: Int): List<Toplink.Member>? = search(offset, size, filtersModel.getActiveFilters()).also {
        filtersModel.setFilters(it)
    }?.data?.let {
        // Each document is cast to Member, so any other document type throws here.
        it.map { obj -> obj.document as Toplink.Member }
    }
}
