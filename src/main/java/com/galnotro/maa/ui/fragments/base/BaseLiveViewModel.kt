package com.galnotro.maa.ui.fragments.base

import androidx.lifecycle.ViewModel
import com.galnotro.maa.common.Utils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Base of the screens' view models: background work goes through [executeAsync], one task at a
 * time in the order submitted, and results are published with LiveData.postValue.
 */
open class BaseLiveViewModel : ViewModel() {

    private val mExecutorService: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Runs the task off the main thread; an exception it throws is caught and logged.
     */
    fun executeAsync(task: Runnable) {
        mExecutorService.execute {
            try {
                task.run()
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        mExecutorService.shutdown()
    }
}
