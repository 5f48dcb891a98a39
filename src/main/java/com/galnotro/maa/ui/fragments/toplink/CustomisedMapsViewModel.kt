/*
 * Loads customised map topics and followed-topic flags in the background. Each kind of data is
 * exposed through its own pair of LiveData, one for data and one for errors. A screen registers
 * through observeCustomisedMaps or observeFollowingTopics and then calls the matching load method.
 * Followed topics can be seeded first from the current user's cached ids and later replaced by the
 * service result. The getters return the last stored value without observing.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class CustomisedMapsViewModel : BaseLiveViewModel() {
    private val ldCustomisedMaps = MutableLiveData<ArrayList<Toplink.Topic>>()
    private val ldCustomisedMapsError = MutableLiveData<Exception>()

    private val ldFollowingTopics = MutableLiveData<ArrayList<Toplink.Flag>>()
    private val ldFollowingTopicsError = MutableLiveData<Exception>()

    val customisedMaps: ArrayList<Toplink.Topic>?
    get() {
        return ldCustomisedMaps.value
    }

    val followingTopics: ArrayList<Toplink.Flag>?
        get() {
            return ldFollowingTopics.value
        }

    /**
     * Each cached id becomes a Flag with objectType "topic", so the ids [a, b] give two flags.
     * Nothing is posted when there is no current user or no cached ids.
     */
    fun setInitialFollowedTopicsFromCached() {
        User.getCurrent()?.let {
            it.followedTopicsIds?.let {
                val flags = ArrayList<Toplink.Flag>()

                it.forEach {
                    val flag = Toplink.Flag()
                    flag.objectType = "topic"
                    flag.targetId = it

                    flags.add(flag)
                }
                // postValue delivers asynchronously, so followingTopics may still return the old
                // value right after this call.
                ldFollowingTopics.postValue(flags)
            }
        }
    }

    fun loadCustomisedMaps() {
        executeAsync {
            try {
                val customisedMaps = ToplinkServiceManager.instance.getCustomisedMaps()
                // A null result posts nothing, leaving the previous value in place without
                // reporting an error.
                customisedMaps?.let { topics ->
                    ldCustomisedMaps.postValue(ArrayList(topics.toList()))
                }
            } catch (error: Exception) {
                Utils.printStackTrace(error)
                // On failure only the error LiveData changes, and the last loaded topics stay
                // available.
                ldCustomisedMapsError.postValue(error)
            }
        }
    }

    /**
     * Both observers are bound to the same owner, so both stop together when the owner's lifecycle
     * is destroyed.
     */
    fun observeCustomisedMaps(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Topic>>, errorObserver: Observer<Exception>) {
        ldCustomisedMaps.observe(owner, observer)
        ldCustomisedMapsError.observe(owner, errorObserver)
    }

    fun loadFollowingTopics() {
        executeAsync {
            try {
                // The service call also writes the result into the user cache that
                // setInitialFollowedTopicsFromCached reads.
                val followingTopics = EventsServiceManager.instance.getAndSaveFollowedTopicsToUserCache()
                followingTopics?.let { flags ->
                    ldFollowingTopics.postValue(flags)
                }
            } catch (error: Exception) {
                Utils.printStackTrace(error)
                ldFollowingTopicsError.postValue(error)
            }
        }
    }

    fun observeFollowingTopics(owner: LifecycleOwner, observer: Observer<kotlin.collections.ArrayList<Toplink.Flag>>, errorObserver: Observer<Exception>) {
        ldFollowingTopics.observe(owner, observer)
        ldFollowingTopicsError.observe(owner, errorObserver)
    }
}
