/*
 * Shows a simple alert with an OK button whose title and message are set by chained calls before
 * show. Subclasses can override onCLose to add behaviour.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

open class NotificationDialogFragment() : DialogFragment() {
    companion object {
        private val CLASS = NotificationDialogFragment::class.java.name
        private val ARG_TITLE = "$CLASS.title"
        private val ARG_MESSAGE = "$CLASS.message"
    }

    /**
     * An empty Bundle is created at construction so title and message have somewhere to write
     * before the dialog exists.
     */
    init {
        arguments = Bundle()
    }

    fun title(title: CharSequence?): NotificationDialogFragment {
        arguments?.putCharSequence(ARG_TITLE, title)
        return this
    }

    fun message(message: CharSequence?): NotificationDialogFragment {
        arguments?.putCharSequence(ARG_MESSAGE, message)
        return this
    }

    /**
     * A null FragmentManager means the dialog is silently not shown.
     */
    fun show(fm: FragmentManager?) {
        fm?.let {
            show(it, null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(arguments?.getCharSequence(ARG_TITLE)).setMessage(arguments?.getCharSequence(ARG_MESSAGE)).setCancelable(false).setNeutralButton(android.R.string.ok, null)
        // onCLose runs while the dialog is being built, before it is returned or shown, not when
        // it is closed.
        onCLose()
        return builder.create()
    }

    protected open fun onCLose() {
    }
}
