/*
 * Runs one background load behind an indeterminate spinner dialog and reports the outcome to a
 * subclass. The loader id and message resource are kept in the fragment arguments. Once the
 * activity exists, the view model is set up and the load starts. getLoaderData calls the
 * subclass's loadInBackground and wraps its result, or a ConnectionException, in a payload. Either
 * completion callback passes the outcome to onFinishedLoading and then dismisses the dialog, but
 * only while the fragment is started.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.ui.fragments.base.LoaderFragmentInterface
import com.galnotro.maa.ui.fragments.base.LoaderViewModel

abstract class ProgressDialogFragment() : DialogFragment(), LoaderFragmentInterface {
    companion object {
        private val CLASS: String = ProgressDialogFragment::class.java.name
        private val ARG_LOADER_ID = "$CLASS.loaderId"
        private val ARG_MESSAGE_ID = "$CLASS.messageId"
    }

    protected var mLoaderViewModel: LoaderViewModel? = null
    private var mLoaderId: Int = 0

    /**
     * Arguments are used instead of fields because the framework rebuilds the fragment with the
     * empty constructor and restores only the bundle.
     */
    constructor(loaderId: Int, messageId: Int) : this() {
        var args = Bundle()
        args.putInt(ARG_LOADER_ID, loaderId)
        args.putInt(ARG_MESSAGE_ID, messageId)
        arguments = args
    }

    protected abstract fun loadInBackground(args: Bundle? = null): Any?

    protected abstract fun onFinishedLoading(success: Boolean, result: Any?)

    /**
     * A null manager is ignored and no dialog is shown.
     */
    fun show(fm: FragmentManager?) {
        fm?.let { show(it, null) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ProgressDialog(activity, theme)
        dialog.isIndeterminate = true
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)

        val args = arguments
        if (args != null) {
            // Without arguments no message is set. With arguments, the stored id must be a real
            // string resource, because a missing key reads as 0.
            dialog.setMessage(getString(args.getInt(ARG_MESSAGE_ID)))
        }
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initLoaderViewModel()
        startLoading()
    }

    protected open fun startLoading() {
        val args = arguments
        if (args != null) {
            mLoaderId = args.getInt(ARG_LOADER_ID)
        }
        // If there are no arguments, mLoaderId stays 0.
        loadAsyncData(mLoaderViewModel, null, mLoaderId)
    }

    override var loaderViewModel: LoaderViewModel?
        get() = mLoaderViewModel
        set(value) {
            mLoaderViewModel = value
        }

    // Payload status: 0 on success, 1 on connection error
    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {
        // The bundle passed in is ignored, so the subclass always gets the fragment's own
        // arguments. Only ConnectionException becomes an error payload; any other exception leaves
        // this method.
        return try {
            LoaderPayload(LoaderPayload.STATUS_OK, loadInBackground(arguments))
        } catch (e: ConnectionException) {
            Utils.printStackTrace(e)

            LoaderPayload(LoaderPayload.STATUS_ERROR, e)
        }
    }

    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {
        runIfStarted {
            onFinishedLoading((payload.status == LoaderPayload.STATUS_OK), payload.data)
            dismiss()
        }
    }

    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {
        runIfStarted {
            onFinishedLoading(false, errorPayload.data)
            dismiss()
        }
    }

    override val fragment: ProgressDialogFragment
        get() = this
}
