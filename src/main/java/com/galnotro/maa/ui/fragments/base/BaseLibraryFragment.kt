/*
 * Lists a library in a RecyclerView and opens its documents. onViewCreated builds the view model
 * through initViewModel, then creates the adapter from the view model's communityLibrary, then
 * asks the subclass to load. The observer puts each result, or an empty library on error, into the
 * adapter and stops the refresh spinner. Tapping a document either opens a web view or starts a
 * download dialog that targets this fragment. The dialog's result returns through onActivityResult
 * to openDownloadedFile, which shows a PDF in the app or passes other files to an outside viewer.
 */
package com.galnotro.maa.ui.fragments.base

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galnotro.maa.R
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.toplink.Toplink.Library
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.dialogs.FileDownloaderDialogFragment
import com.galnotro.maa.ui.fragments.events.SessionDetailLibraryFragment
import com.galnotro.maa.ui.fragments.toplink.DocumentDetailFragment
import com.galnotro.maa.ui.fragments.toplink.LibraryViewModel
import com.galnotro.maa.ui.fragments.toplink.WebViewFragment
import java.io.File

/**
 * Library tab of a community, platform or event: documents grouped by category. Subclasses say
 * which library to load.
 */
abstract class BaseLibraryFragment : Fragment() {

    private var mLibraryViewModel: LibraryViewModel? = null
    private var mAdapter: SessionDetailLibraryFragment.LibraryAdapter? = null

    /**
     * Called from onViewCreated and again on each pull to refresh. Results arrive through the
     * observer registered in initViewModel, not as a return value.
     */
    abstract fun loadData(viewModel: LibraryViewModel?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.library_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the adapter is built, because the adapter reads communityLibrary from
        // the view model.
        initViewModel()

        val recyclerView = view.findViewById<RecyclerView>(R.id.library_list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter passes clicks to this fragment's onDocumentClick, so a subclass that
        // overrides it changes the click behavior.
        mAdapter = object : SessionDetailLibraryFragment.LibraryAdapter(mLibraryViewModel?.communityLibrary) {
            override fun onDocumentClick(document: Library.Document) {
                this@BaseLibraryFragment.onDocumentClick(document)
            }
        }
        recyclerView.adapter = mAdapter

        view.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)?.setOnRefreshListener { loadData(mLibraryViewModel) }

        loadData(mLibraryViewModel)
    }

    open fun initViewModel() {
        mLibraryViewModel = ViewModelProvider(this).get(LibraryViewModel::class.java)
        mLibraryViewModel?.observeLibrary(this, { library ->
            mAdapter?.setData(library)
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)?.isRefreshing = false
        }, {
            // An error shows the empty placeholder.
            mAdapter?.setData(Library().apply { data = ArrayList() })
            // The spinner stops on both paths, so a failed refresh does not leave it turning.
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)?.isRefreshing = false
        })
    }

    /**
     * Files and PDFs are downloaded first; anything else opens in the in-app web view.
     */
    open fun onDocumentClick(document: Library.Document) {
        val url = document.url ?: return
        // Either test is enough. For example, a document of another type whose extension is "pdf"
        // is still downloaded.
        if (document.type == "file" || document.extension == "pdf") {
            runIfStarted {
                val downloadDialog = FileDownloaderDialogFragment(url, document.extension)
                // onActivityResult below matches on REQUEST_CODE_DOWNLOAD, set here with this
                // fragment as the target.
                downloadDialog.setTargetFragment(this@BaseLibraryFragment, REQUEST_CODE_DOWNLOAD)
                downloadDialog.show(fragmentManager)
            }
        } else {
            (activity as MainActivity?)?.showDetail(WebViewFragment.newInstance(url), false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_DOWNLOAD) {
            // The result code is not checked. openDownloadedFile does nothing when the intent has
            // no file path.
            openDownloadedFile(this, data)
        }
    }

    companion object {
        private const val REQUEST_CODE_DOWNLOAD = 170

        /**
         * Opens the file a FileDownloaderDialogFragment reported: a PDF in the app, anything else
         * in an app that handles its type.
         */
        @JvmStatic
        fun openDownloadedFile(fragment: Fragment, data: Intent?) {
            // A null intent or one without a path ends here.
            val path = data?.extras?.getString(FileDownloaderDialogFragment.ARG_FILE_PATH) ?: return
            val extension = data.extras?.getString(FileDownloaderDialogFragment.ARG_EXTENSION)
            if ("pdf" == extension) {
                (fragment.activity as MainActivity?)?.showDetail(DocumentDetailFragment.newInstance(path), false)
            } else {
                val intent = Intent(Intent.ACTION_VIEW)
                // The file is shared as a content URI from the app's FileProvider with read
                // permission granted, so another app can open a file in this app's storage. An
                // unknown extension gives a null MIME type.
                intent.setDataAndType(FileProvider.getUriForFile(fragment.requireContext(), "com.galnotro.maa.fileprovider", File(path)), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                try {
                    fragment.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // Reached when no installed app handles the file's type.
                    Toast.makeText(fragment.context, "No handler for this type of file.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
