/*
 * Shows an indeterminate spinner while a background task stops the data loader and clears the
 * database, IOUtils and profile state. On success it opens the event programme for the loaded
 * current event; on failure it shows an error notification. The nested ViewModel starts the task
 * at most once and hands its result to the observer at most once, even when a recreated fragment
 * calls execute again.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.R
import com.galnotro.maa.common.IOUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.Profile
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import com.galnotro.maa.ui.fragments.toplink.EventProgrammeFragment

class GoToProgrammeDialogFragment : DialogFragment()
{
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val dialog = ProgressDialog(activity, theme)
        dialog.isIndeterminate = true
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialog.setMessage(getString(R.string.processing))
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        // The ViewModel outlives configuration changes, so the task runs only once for the
        // ViewModel.
        ViewModelProvider(this).get(ViewModel::class.java).execute(
            this,
            {
                // The clearing steps run in this order; an exception stops the remaining steps and
                // reports false.
                try {
                    AppDataLoader.instance.stop()
                    DbProvider.getInstance().clear()
                    IOUtils.clear()
                    Profile.clear()
                    true
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                    false
                }
            },
            { success ->
                if (success) {
                    // With no activity attached the result is consumed without navigating.
                    activity?.let {
                        EventProgrammeFragment.goToProgramme(it, CurrentEvent.load())
                    }
                } else {
                    runIfStarted {
                        NotificationDialogFragment()
                            .title(getString(R.string.app_name))
                            .message(getString(R.string.action_error))
                            .show(fragmentManager)
                    }
                }
            }
        )
    }

    class ViewModel : BaseLiveViewModel()
    {
        /**
         * The value is set from the background task with postValue, which delivers it on the main
         * thread.
         */
        val ldResult = MutableLiveData<Boolean>()
        private var started = false
        private var delivered = false

        fun execute(
            owner: LifecycleOwner,
            task:  () -> Boolean,
            observer: (Boolean) -> Unit
        ) {
            // Dropping the owner's earlier observers means a repeated call replaces the observer
            // rather than adding a second one.
            ldResult.removeObservers(owner)
            ldResult.observe(owner) {
                // LiveData hands its last value to every new observer, so without this flag a
                // recreated fragment would navigate or show the error again.
                if (!delivered) {
                    delivered = true
                    observer(it)
                }
            }
            if (!started) {
                // Setting the flag before starting means a call that arrives while the task is
                // running does not launch it a second time.
                started = true
                executeAsync {
                    ldResult.postValue(task())
                }
            }
        }
    }
}
