/*
 * Runs a task behind a spinner dialog and passes its non-null result to an optional onFinished
 * block. The work is kept in a fragment-scoped ViewModel, so it is not restarted when the dialog
 * is recreated. The dialog subscribes through execute in onActivityCreated. The ViewModel posts
 * the task's result, or null if it threw, to LiveData whose observer dismisses the dialog.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.R
import com.galnotro.maa.common.print
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

abstract class ProgressDialogFragment2<T : Any> : DialogFragment() {
    val viewModel: ViewModel<T> by viewModels()

    protected open val onFinished: (T.() -> Any)? = null

    abstract val task: () -> T

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return ProgressDialog(activity, theme).apply {
            isIndeterminate = true
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setMessage(getString(R.string.processing))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Every call registers the observer again; the task runs only once per ViewModel.
        viewModel.execute(this, task) { data ->
            dismiss()
            // A null value means the task failed, so onFinished is skipped and no result is
            // delivered.
            if (data != null) onFinished?.also { data.it() }
        }
    }

    class ViewModel<T : Any> : BaseLiveViewModel() {
        private val ldData = MutableLiveData<T>()
        private var started = false

        fun execute(owner: LifecycleOwner, task: () -> T, observer: Observer<T>) {
            // The old observers for this owner are dropped first, so a second call does not
            // deliver each value twice.
            ldData.removeObservers(owner)
            ldData.observe(owner, observer)
            if (started) return
            started = true
            executeAsync {
                ldData.postValue(
                    try {
                        task()
                    } catch (e: Exception) {
                        e.print()
                        null
                    }
                )
            }
        }
    }
}
