/*
 * Shows a non-cancellable conflict dialog whose message and session id come from the fragment
 * arguments, then checks whether that session exists locally before showing any buttons. The
 * dialog is built in onCreateDialog, both buttons are hidden in onActivityCreated, and the loader
 * view model runs getLoaderData. Its result arrives in onDataFinishedLoaded or onDataError, which
 * reveal the buttons again. The go-to-session button opens the session detail screen through
 * MainActivity.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.galnotro.maa.R
import com.galnotro.maa.common.InvitationConflict
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.LoaderFragmentInterface
import com.galnotro.maa.ui.fragments.base.LoaderViewModel
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment

class InvitationConflictDialogFragment() : DialogFragment(), LoaderFragmentInterface {
    companion object {
        /**
         * Argument keys are prefixed with the class name so they do not clash with other entries
         * in the same Bundle.
         */
        private val CLASS = InvitationConflictDialogFragment::class.java.name
        private val ARG_MESSAGE = "$CLASS.message"
        private val ARG_SESSION_ID = "$CLASS.sessionId"
    }

    override var loaderViewModel: LoaderViewModel? = null

    /**
     * Stores the conflict in arguments rather than fields, so the values survive the fragment
     * being recreated through the no-argument constructor.
     */
    constructor(conflict: InvitationConflict) : this() {
        val args = Bundle()
        args.putString(ARG_MESSAGE, conflict.message)
        args.putString(ARG_SESSION_ID, conflict.sessionId)
        arguments = args
    }

    fun show(fm: FragmentManager) {
        show(fm, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.conflict)
        builder.setMessage(arguments?.getString(ARG_MESSAGE))
        builder.setCancelable(false)
        // The fragment's own flag is set as well as the builder's, because DialogFragment applies
        // its isCancelable value to the dialog and would otherwise override the builder setting.
        isCancelable = false
        builder.setNegativeButton(R.string.cancel, null)
        // The go-to-session button is only added when a session id was supplied. If the host
        // activity is not a MainActivity, clicking it does nothing beyond closing the dialog.
        arguments?.getString(ARG_SESSION_ID)?.let { sessionId ->
            builder.setPositiveButton(R.string.go_to_session_detail) { _, _ ->
                val fragment = SessionDetailFragment.newInstance(sessionId)
                (activity as? MainActivity)?.showDetail(fragment, true)
            }
        }

        return builder.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model must be set up before loadAsyncData can use it.
        initLoaderViewModel()

        // Buttons stay hidden until the session lookup has finished
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.GONE
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.GONE

        loaderViewModel?.let {
            // No loader args are passed, so getLoaderData reads the session id from the fragment
            // arguments instead.
            loadAsyncData(it, null)
        }
    }

    override fun getLoaderData(loaderId: Int, args: Bundle?): LoaderPayload {
        // Example: if the id matches one local row, the count is 1 and the status is 1. If it
        // matches no row, or the cursor is null, the status is 0 and only Cancel comes back.
        arguments?.getString(ARG_SESSION_ID)?.let { sessionId ->
            val columns = arrayOf("session_id")
            val conditions = "session_id = ?"
            val arguments = arrayOf(sessionId)
            val cursor = DbProvider.getInstance().query(false, "session", columns, conditions, arguments, null, null, null, null)
            // use closes the cursor after it has been counted.
            if ((cursor?.use { it.count } ?: 0) > 0) {
                return LoaderPayload(1)
            }
        }
        return LoaderPayload(0)
    }

    override fun onDataError(loaderId: Int, errorPayload: LoaderPayload) {
        // The dialog cannot be cancelled, so a failed lookup still shows Cancel.
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.VISIBLE
    }

    override fun onDataFinishedLoaded(loaderId: Int, payload: LoaderPayload) {
        // Cancel appears after any finished lookup. The go-to-session button appears only when the
        // status is 1.
        if (payload.status == 1) {
            (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.VISIBLE
        }
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.VISIBLE
    }

    /**
     * Hands this dialog to the loader interface as its owning fragment.
     */
    override val fragment: Fragment get() {
        return this
    }
}
