/*
 * Shows a session's library as a list of documents grouped under category headers, and opens a
 * tapped document either by downloading it or in a web view. onViewCreated sets up the
 * LibraryViewModel, builds an adapter that passes clicks back to the fragment, and asks the model
 * for the library of detailId. The observer callbacks then push each result into the adapter and
 * stop the swipe-refresh spinner. Files and PDFs go through FileDownloaderDialogFragment, whose
 * result comes back through onActivityResult and is shown either in-app as a PDF or in an external
 * viewer.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galnotro.maa.R
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.toplink.Toplink.Library
import com.galnotro.maa.data.toplink.Toplink.Session
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder
import com.galnotro.maa.ui.fragments.base.SessionTopDetailFragment
import com.galnotro.maa.ui.fragments.dialogs.FileDownloaderDialogFragment
import com.galnotro.maa.ui.fragments.toplink.DocumentDetailFragment
import com.galnotro.maa.ui.fragments.toplink.LibraryViewModel
import com.galnotro.maa.ui.fragments.toplink.WebViewFragment

import java.io.File

class SessionDetailLibraryFragment : SessionTopDetailFragment() {

    private var mLibraryViewModel: LibraryViewModel? = null

    private var mAdapter: LibraryAdapter? = null

    /**
     * Flattens a Library into one list that mixes category header strings and Library.Document
     * objects. The view type of each row is worked out from the item itself, and a subclass
     * supplies what happens on a document click.
     */
    abstract class LibraryAdapter(library: Library?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            private const val TYPE_EMPTY_CONTENT = -1
            private const val TYPE_CATEGORY = 0
            private const val TYPE_DOCUMENT = 1
        }

        /**
         * A null list means no rows at all. Otherwise each String header is followed by the
         * documents in that category.
         */
        private var mData: ArrayList<Any>? = null

        init {
            setData(library)
        }

        override fun getItemCount(): Int {
            return mData?.size ?: 0
        }

        /**
         * The placeholder is matched by identity before the String check. Any item that is neither
         * the placeholder nor a String counts as a document, so onBindViewHolder can cast it to
         * Library.Document.
         */
        override fun getItemViewType(position: Int): Int {
            var viewType = TYPE_DOCUMENT
            if (mData!![position] === Library.EMPTY_CONTENT) {
                viewType = TYPE_EMPTY_CONTENT
            } else if (mData!![position] is String) {
                viewType = TYPE_CATEGORY
            }
            return viewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_CATEGORY -> {
                    val textView = LayoutInflater.from(parent.context).inflate(R.layout.library_category_item, parent, false)
                    CategoryViewHolder(textView)
                }
                TYPE_DOCUMENT -> {
                    val documentView = LayoutInflater.from(parent.context).inflate(R.layout.library_document_item, parent, false)
                    DocumentViewHolder(documentView)
                }
                else -> {
                    // else reached only for the Library.EMPTY_CONTENT placeholder
                    val emptyView = LayoutInflater.from(parent.context).inflate(R.layout.empty_feed_view, parent, false)
                    emptyView.visibility = View.VISIBLE
                    EmptyContentViewHolder(emptyView)
                }
            }
        }

        /**
         * Placeholder rows need no binding, because the inflated empty view is shown as it is.
         */
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            if (viewType == TYPE_CATEGORY) {
                val holder = h as CategoryViewHolder
                holder.category.text = mData!![position] as String
            } else if (viewType == TYPE_DOCUMENT) {
                val holder = h as DocumentViewHolder
                val document = mData!![position] as Library.Document
                holder.title.text = document.title
            }
        }

        /**
         * There are three outcomes. A null library or null data gives zero rows, and an empty list
         * gives the single EMPTY_CONTENT row. Anything else is grouped by category: documents
         * X("b"), Y("A"), Z("b") become ["A", Y, "b", X, Z].
         */
        fun setData(library: Library?) {
            if (library == null || library.data == null) {
                mData = null
            } else if (library.data?.size == 0) {
                mData = ArrayList()
                mData?.add(Library.EMPTY_CONTENT)
            } else {

                val data = HashMap<String, ArrayList<Library.Document>>()

                library.data?.forEach { document ->
                    val category = document.category ?: return@forEach

                    if (!data.containsKey(category)) {
                        data[category] = ArrayList()
                    }
                    data[category]?.add(document)
                }

                mData = ArrayList()
                val categories = ArrayList(data.keys)
                // HashMap key order is unspecified, so sorting gives the headers a fixed order.
                // Because the sort ignores case, "A" comes before "b". Documents within a category
                // keep the order they arrived in.
                categories.sortWith(String.CASE_INSENSITIVE_ORDER)

                categories.forEach {
                    mData?.add(it)
                    mData?.addAll(data[it]!!)
                }
            }
            // The whole list can change shape on every call, so every row is redrawn.
            notifyDataSetChanged()
        }

        protected abstract fun onDocumentClick(document: Library.Document)

        inner class CategoryViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            internal var category: TextView = v as TextView
        }

        inner class DocumentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            internal var title: TextView = v as TextView

            init {
                itemView.setOnClickListener {
                    // The position is read when the click happens, so it matches the row currently
                    // displayed. This holder is only created for document rows, which is why the
                    // cast holds.
                    val document = mData?.get(adapterPosition) as Library.Document
                    onDocumentClick(document)
                }
            }
        }
    }

    /**
     * Places library_list inside the base class's content_container. The views that onViewCreated
     * looks up by id have to exist once this inflation is done.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val contentView = view!!.findViewById<ViewGroup>(R.id.content_container)
        inflater.inflate(R.layout.library_list, contentView, true)
        return view
    }

    /**
     * Documents without a url do nothing. A "file" type or a "pdf" extension is downloaded first.
     * Any other document is opened by its URL in a WebViewFragment.
     */
    protected fun onDocumentClick(document: Library.Document) {
        if (document.url != null) {
            if (document.type == "file" || document.extension == "pdf") {
                runIfStarted {
                    val downloadDialog = FileDownloaderDialogFragment(document.url, document.extension)
                    // Setting the target fragment routes the dialog's result back to
                    // onActivityResult under DOWNLOAD_DOCUMENT.
                    downloadDialog.setTargetFragment(this@SessionDetailLibraryFragment, RequestCode.DOWNLOAD_DOCUMENT)
                    downloadDialog.show(fragmentManager)
                }
            } else {
                val fragment = WebViewFragment.newInstance(document.url!!)
                val mainActivity = activity as MainActivity?
                mainActivity?.showDetail(fragment, false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This has to run before the adapter is built, because the adapter's first data is read
        // from mLibraryViewModel.communityLibrary. If it ran later, the adapter would start from
        // null and show no rows.
        initViewModel()

        val recyclerView = view.findViewById<RecyclerView>(R.id.library_list)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // The anonymous subclass connects the adapter's abstract click hook to this fragment's
        // onDocumentClick.
        mAdapter = object : LibraryAdapter(mLibraryViewModel?.communityLibrary) {
            override fun onDocumentClick(document: Library.Document) {
                this@SessionDetailLibraryFragment.onDocumentClick(document)
            }
        }

        recyclerView.adapter = mAdapter

        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        swipeRefreshLayout.setOnRefreshListener { onRefresh() }

        // Starts the first load. Its result reaches the adapter only through the observer
        // callbacks set up in initViewModel.
        loadData(mLibraryViewModel)
    }

    protected fun initViewModel() {
        mLibraryViewModel = ViewModelProvider(this).get(LibraryViewModel::class.java)

        // Both callbacks stop the refresh spinner. Safe calls on view keep a callback from failing
        // when the fragment has no view.
        mLibraryViewModel?.observeLibrary(
                this,
                { library ->
                    mAdapter?.setData(library)
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)?.isRefreshing = false
                },
                {
                    // A library with an empty, non-null list sends setData into the placeholder
                    // branch instead of clearing all rows.
                    val library = Library()
                    library.data = ArrayList()

                    mAdapter?.setData(library)
                    view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)?.isRefreshing = false
                })
    }

    fun onRefresh() {
        loadData(mLibraryViewModel)
    }

    /**
     * The library for detailId is requested here. The result arrives through the observer rather
     * than as a return value, and a null model skips the request.
     */
    fun loadData(model: LibraryViewModel?) {
        model?.loadSessionLibrary(detailId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The downloaded file's path and extension are read from the extras the dialog puts in the
        // result Intent. PDFs open in DocumentDetailFragment, and every other extension is handed
        // to an external app.
        if (requestCode == RequestCode.DOWNLOAD_DOCUMENT) {
            val uri = data!!.extras!!.getString(FileDownloaderDialogFragment.ARG_FILE_PATH)
            val extension = data.extras!!.getString(FileDownloaderDialogFragment.ARG_EXTENSION)
            if ("pdf" == extension) {
                val fragment = DocumentDetailFragment.newInstance(uri)
                val mainActivity = activity as MainActivity?
                mainActivity?.showDetail(fragment, false)
            } else {
                val mime = MimeTypeMap.getSingleton()
                val intent = Intent(Intent.ACTION_VIEW)
                val type = mime.getMimeTypeFromExtension(extension)
                // The local path is turned into a content URI through the app's FileProvider
                // authority. The read-permission flag lets the receiving app open that URI. If the
                // extension has no known MIME type, type is null.
                intent.setDataAndType(FileProvider.getUriForFile(requireContext(), "com.galnotro.maa.fileprovider", File(uri)), type)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "No handler for this type of file.", Toast.LENGTH_LONG).show()
                }

            }
        }
    }

    companion object {

        fun newInstance(sessionId: String?): SessionDetailLibraryFragment {
            val fragment = SessionDetailLibraryFragment()
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, sessionId)
            fragment.arguments = args

            return fragment
        }

        /**
         * The Session object is set directly on the instance rather than stored in the arguments
         * Bundle, so only the id is kept in the arguments.
         */
        fun newInstance(session: Session): SessionDetailLibraryFragment {
            val fragment = SessionDetailLibraryFragment()
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, session.id)
            fragment.arguments = args
            fragment.mSessionAsInitParameter = session

            return fragment
        }
    }
}
