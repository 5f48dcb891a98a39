package com.galnotro.maa.ui.fragments.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Asks the user to confirm. OK reports RESULT_OK to the target fragment under its request code,
 * with this dialog's arguments as the result extras, so a caller can carry data through the
 * dialog; Cancel reports RESULT_CANCELED. A dialog made with errorMessage only informs: its single
 * button reports nothing.
 */
open class ConfirmationDialogFragment : DialogFragment() {
    companion object {
        private val CLASS = ConfirmationDialogFragment::class.java.name
        private val ARG_TITLE = "$CLASS.title"
        private val ARG_MESSAGE = "$CLASS.message"
        private val ARG_IS_ERROR = "$CLASS.isError"
    }

    init {
        arguments = Bundle()
    }

    fun errorMessage(message: String?): ConfirmationDialogFragment {
        arguments?.putString(ARG_MESSAGE, message)
        arguments?.putBoolean(ARG_IS_ERROR, true)
        return this
    }

    /**
     * A null manager means nothing is shown.
     */
    fun show(fm: FragmentManager?) {
        fm?.let { show(it, null) }
    }

    fun show(fm: FragmentManager?, title: String?, message: String?) {
        arguments?.putString(ARG_TITLE, title)
        arguments?.putString(ARG_MESSAGE, message)
        show(fm)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val builder = AlertDialog.Builder(requireActivity())
            .setTitle(args?.getString(ARG_TITLE))
            .setMessage(args?.getString(ARG_MESSAGE))
        if (args?.getBoolean(ARG_IS_ERROR) == true) {
            builder.setNeutralButton(android.R.string.ok, null)
        } else {
            builder.setPositiveButton(android.R.string.ok) { _, _ ->
                val data = Intent()
                args?.let { data.putExtras(it) }
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
            }
            builder.setNegativeButton(android.R.string.cancel) { _, _ ->
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
            }
        }
        return builder.create()
    }
}
