package com.galnotro.maa.ui.fragments.base

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.data.LoaderPayload
import kotlin.Pair

class LoaderViewModel : BaseLiveViewModel() {

    /**
     * All loader ids share this one LiveData, so the id travels in the pair. Each value is set on
     * the main thread in its own turn, so every result reaches the observer, in order.
     */
    private val ldLoaderData = MutableLiveData<Pair<Int, LoaderPayload>>()
    private val ldLoaderError = MutableLiveData<Pair<Int, LoaderPayload>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun observeLoader(lifecycleOwner: LifecycleOwner, loaderObserver: Observer<Pair<Int, LoaderPayload>>,
                      errorObserver: Observer<Pair<Int, LoaderPayload>>) {
        ldLoaderData.observe(lifecycleOwner, loaderObserver)
        ldLoaderError.observe(lifecycleOwner, errorObserver)
    }

    fun postLoaderValue(loaderId: Int, loaderData: LoaderPayload) {
        mainHandler.post { ldLoaderData.value = Pair(loaderId, loaderData) }
    }

    fun postErrorValue(loaderId: Int, loaderError: LoaderPayload) {
        mainHandler.post { ldLoaderError.value = Pair(loaderId, loaderError) }
    }
}
