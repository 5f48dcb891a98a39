package com.galnotro.maa.ui.fragments.base

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.LoaderPayload
import org.json.JSONException

/**
 * Fragment contract for loading data on separated threads.
 */
interface LoaderFragmentInterface : ModelFragmentInterface {

    var loaderViewModel: LoaderViewModel?

    /**
     * Initialize data model, creates viewModel instance and adds observers
     */
    fun initLoaderViewModel() {
        // Observers are attached only when the view model is first obtained, so repeated init
        // calls do not register duplicates.
        if (loaderViewModel == null) {
            loaderViewModel = ViewModelProvider(fragment).get(LoaderViewModel::class.java)
            loaderViewModel?.observeLoader(fragment, Observer {
                onDataFinishedLoaded(it.first, it.second)
            }, Observer {
                onDataError(it.first, it.second)
            })
        }
    }

    /**
     * optional callback method when new loading of data is on going
     */
    fun onBeforeLoadingData(loaderId: Int = SINGLE_LOADER_ID, args: Bundle?) {}

    /**
     * Callback method when new data was returned by given loader which we might want to check
     * and decide if we should do something with this data or not
     *
     * @param loaderId loader id
     * @param payload wrapper for data
     */
    fun onDataFinishedLoaded(loaderId: Int = SINGLE_LOADER_ID, payload: LoaderPayload)

    /**
     * Callback method when new data was returned by given loader and some error happened which is required
     * to be shown to the user
     *
     * @param loaderId loader id
     * @param errorPayload wrapper for error object
     */
    fun onDataError(loaderId: Int = SINGLE_LOADER_ID, errorPayload: LoaderPayload)

    /**
     * Calls [onBeforeLoadingData] and then loads new data on another thread via [getLoaderData].
     * The result is posted to [onDataFinishedLoaded]; a thrown exception is wrapped into
     * [LoaderPayload] and posted to [onDataError].
     */
    fun loadAsyncData(viewModel: LoaderViewModel?, args: Bundle?, loaderId: Int = SINGLE_LOADER_ID) {

        // Runs on the calling thread before the background task is queued.
        onBeforeLoadingData(loaderId, args)

        // A null view model skips loading, although onBeforeLoadingData has already run.
        viewModel?.executeAsync {
            try {
                val loaderData = getLoaderData(loaderId, args)
                viewModel.postLoaderValue(loaderId, loaderData)
            } catch (e: Exception) {
                viewModel.postErrorValue(loaderId, LoaderPayload(LoaderPayload.STATUS_ERROR, e))
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * Load data for the given loader id and extra arguments
     */
    @Throws(ConnectionException::class, JSONException::class)
    fun getLoaderData(loaderId: Int = SINGLE_LOADER_ID, args: Bundle?): LoaderPayload

    companion object {
        /**
         * Default id for a fragment that runs a single loader.
         */
        const val SINGLE_LOADER_ID = -1
    }
}
