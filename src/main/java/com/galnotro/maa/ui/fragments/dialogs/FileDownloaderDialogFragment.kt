/*
 * Downloads a file from a URL behind a horizontal progress dialog and hands the saved file's path
 * to a target fragment or opens it directly. Loading starts only once write-storage permission is
 * held, either at once or after the permission result arrives. The loadInBackground and
 * onFinishedLoading overrides supply the download work and its result handling to the base class.
 * The URL, extension and authentication flag travel in the fragment arguments. As download
 * listener, the fragment sizes the bar when the download starts and advances it for each chunk.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.IOUtils
import com.galnotro.maa.common.runIfStarted

class FileDownloaderDialogFragment : ProgressDialogFragment, IOUtils.DownloadProgressListener
{
    // Framework re-creation uses this constructor, and the state then comes back through the saved
    // arguments bundle.
    constructor() : super()

    constructor(url: String?, extension: String?) :
            super(ASYNC_DOWNLOAD_FILE, R.string.downloading)
    {
        // These values go into the bundle prepared by the base constructor; because of the safe
        // calls they are dropped if arguments is null.
        arguments?.putString(ARG_URL, url)
        arguments?.putString(ARG_EXTENSION, extension)
    }

    constructor(url: String?, extension: String?, doNotAuthenticate: Boolean) :
            this(url, extension)
    {
        // If this flag is never stored, getBoolean reads the missing key as false, so the download
        // is authenticated.
        arguments?.putBoolean(ARG_DO_NOT_AUTHENTICATE, doNotAuthenticate)
    }

    override fun startLoading()
    {
        val activity = this.activity ?: return

        // Without the permission, loading is deferred to onRequestPermissionsResult instead of
        // starting here.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                FILE_DOWNLOADING_PERMISSION_REQUEST_CODE
            )
        } else {
            super.startLoading()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked because only one permission is requested; a
        // different request code or a denial dismisses the dialog.
        if (requestCode == FILE_DOWNLOADING_PERMISSION_REQUEST_CODE &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            super.startLoading()
        } else {
            runIfStarted {
                dismiss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // The cast requires the base class to build a ProgressDialog; the horizontal style lets
        // the chunk callbacks show real progress.
        return (super.onCreateDialog(savedInstanceState) as ProgressDialog).apply {
            setCanceledOnTouchOutside(false)
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        }
    }

    @Throws(ConnectionException::class)
    override fun loadInBackground(args: Bundle?): Any?
    {
        val url = arguments?.getString(ARG_URL)
        val extension = arguments?.getString(ARG_EXTENSION)
        val doNotAuth = arguments?.getBoolean(ARG_DO_NOT_AUTHENTICATE) ?: null
        // The name depends only on the URL's hash, so the same URL always maps to the same file,
        // and override = true replaces it; for example hash 12345 and "pdf" give "12345.pdf", and
        // a null URL hashes to 0.
        val targetFileName = url.hashCode().toString() + '.' + extension
        // Both null and false select the authenticated download.
        return if (doNotAuth == true) {
            IOUtils.downloadFileNonAuthenticated(
                urlPath = url, targetFileName = targetFileName,
                override = true, progressListener = this
            )
        } else {
            IOUtils.downloadFile(
                urlPath = url, targetFileName = targetFileName,
                override = true, progressListener = this
            )
        }
    }

    override fun onFinishedLoading(success: Boolean, result: Any?)
    {
        // The application context is used so that the toast does not depend on this fragment still
        // being attached.
        val context = App.instance
        if (result == null) {
            Toast.makeText(context, R.string.error_downloading_file, Toast.LENGTH_LONG).show()
        } else {
            val filePath = result.toString()
            val intent = Intent().apply {
                putExtra(ARG_FILE_PATH, filePath)
                putExtra(ARG_EXTENSION, arguments?.getString(ARG_EXTENSION))
            }
            // A target fragment receives the path and the extension with RESULT_OK; otherwise the
            // file is opened with the current activity.
            val targetFragment: Fragment? = this.targetFragment
            if (targetFragment != null) {
                targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
            } else {
                IOUtils.openFile(activity, filePath)
            }
        }
    }

    override fun onDownloadStarted(size: Long)
    {
        // For a size of zero or less the bar is left as it is, since there is no maximum to
        // measure against.
        if (size > 0) {
            runIfStarted {
                (dialog as ProgressDialog?)?.run {
                    isIndeterminate = false
                    max = size.toInt()
                    progress = 0
                }
            }
        }
    }

    // Nothing happens when the dialog is absent.
    override fun onChunkDownloaded(totalSize: Long, chunkSize: Int)
    {
        (dialog as ProgressDialog?)?.incrementProgressBy(chunkSize)
    }

    companion object
    {
        private const val ASYNC_DOWNLOAD_FILE = 1
        // Matched in onRequestPermissionsResult to recognise the answer to this fragment's own
        // request.
        private const val FILE_DOWNLOADING_PERMISSION_REQUEST_CODE = 1020
        private val CLASS = FileDownloaderDialogFragment::class.java.name
        private val ARG_URL = "$CLASS.url"
        private val ARG_DO_NOT_AUTHENTICATE = "$CLASS.doNotAuthenticate"
        // These two keys are public so that a receiver of the result intent can read the path and
        // the extension.
        val ARG_EXTENSION = "$CLASS.extension"
        val ARG_FILE_PATH = "$CLASS.filePath"
    }
}
