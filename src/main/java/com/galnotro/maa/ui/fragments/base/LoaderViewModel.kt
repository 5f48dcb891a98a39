package com.galnotro.maa.ui.fragments.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.data.LoaderPayload
import kotlin.Pair

class LoaderViewModel : BaseLiveViewModel() {

    /**
     * All loader ids share this one LiveData, so the id travels in the pair. Values posted close
     * together may be merged, and then only the last is delivered.
     */
    private val ldLoaderData = MutableLiveData<Pair<Int, LoaderPayload>>()
    private val ldLoaderError = MutableLiveData<Pair<Int, LoaderPayload>>()

    fun observeLoader(lifecycleOwner: LifecycleOwner, loaderObserver: Observer<Pair<Int, LoaderPayload>>,
                      errorObserver: Observer<Pair<Int, LoaderPayload>>) {
        ldLoaderData.observe(lifecycleOwner, loaderObserver)
        ldLoaderError.observe(lifecycleOwner, errorObserver)
    }

    fun postLoaderValue(loaderId: Int, loaderData: LoaderPayload) {
        ldLoaderData.postValue(Pair(loaderId, loaderData))
    }

    fun postErrorValue(loaderId: Int, loaderError: LoaderPayload) {
        ldLoaderError.postValue(Pair(loaderId, loaderError))
    }
}
