/*
 * Shows a progress dialog with a Boolean result from a fragment and sends the task's outcome back
 * through the fragment result API under one request key.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.os.Bundle
import androidx.fragment.app.Fragment

abstract class SimpleProgressDialogFragment : ProgressDialogFragment2<Boolean>() {
    companion object {
        val CLASS: String = AcceptMeetingDialogFragment::class.java.name
        val KEY_SIMPLE_PROGRESS_DIALOG = "$CLASS.simpleProgressDialog"
        private val ARG_RESULT = "$CLASS.RESULT"
    }

    fun show(fragment: Fragment, listener: (result: Boolean) -> Any) {
        // The dialog is added to this same child manager, which becomes its parentFragmentManager.
        // The result set in onFinished therefore reaches this listener, which is bound to the
        // calling fragment's view lifecycle.
        fragment.childFragmentManager.setFragmentResultListener(
            KEY_SIMPLE_PROGRESS_DIALOG,
            fragment.viewLifecycleOwner
        ) { requestKey, bundle ->
            if (requestKey == KEY_SIMPLE_PROGRESS_DIALOG)
                listener(bundle.getBoolean(ARG_RESULT))
        }

        super.show(fragment.childFragmentManager, null)
    }

    override val onFinished: (Boolean.() -> Unit)? = {
        dismiss()
        val bundle = Bundle()
        bundle.putBoolean(ARG_RESULT, this)
        parentFragmentManager.setFragmentResult(
            KEY_SIMPLE_PROGRESS_DIALOG,
            bundle
        )
    }
}
