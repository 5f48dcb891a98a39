/*
 * Fetches one affiliated event and its follow state on a background task and publishes them, along
 * with load errors, through LiveData that a screen observes. Observers are registered through
 * observeEvent and observeIsFollowing. loadEventDetails and follow both post their results
 * asynchronously, so values arrive later on the main thread.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class AffiliatedEventDetailsViewModel : BaseLiveViewModel() {


    val ldEvent: MutableLiveData<Toplink.AffiliatedEvent> = MutableLiveData()
    val ldEventError: MutableLiveData<Exception> = MutableLiveData()
    private val ldIsFollowing: MutableLiveData<Boolean> = MutableLiveData()
    var platformForEvent: Toplink.Platform? = null

    /**
     * The setter assigns the LiveData value directly, so it must be called on the main thread,
     * unlike the background posts.
     */
    var event: Toplink.AffiliatedEvent?
        get() = ldEvent.value
        set(event) {
            ldEvent.value = event
        }

    /**
     * An unknown state counts as not following. This covers the time before any load, and a follow
     * check that failed.
     */
    fun isFollowing(): Boolean {
        return if (ldIsFollowing.value != null) {
            ldIsFollowing.value!!
        } else {
            false
        }
    }

    fun observeEvent(
        owner: LifecycleOwner,
        observer: Observer<Toplink.AffiliatedEvent>,
        errorObserver: Observer<Exception>
    ) {
        ldEvent.observe(owner, observer)
        ldEventError.observe(owner, errorObserver)
    }

    fun observeIsFollowing(
        owner: LifecycleOwner,
        observer: Observer<Boolean>
    ) {
        ldIsFollowing.observe(owner, observer)
    }

    /**
     * The event fetch and the follow check run one after the other on the same background task.
     */
    fun loadEventDetails(eventId: String) {
        executeAsync {
            try {
                val affiliatedEvent = EventsServiceManager.instance
                    .getAffiliatedEvent(eventId)
                ldEvent.postValue(affiliatedEvent)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldEventError.postValue(e)
            }
            // The follow check runs even if the event fetch failed. If the check fails, the last
            // known state is kept rather than false being posted.
            var followed: Boolean? = null
            try {
                followed = EventsServiceManager.instance.isFollowed(eventId)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
            if (followed != null) {
                ldIsFollowing.postValue(followed)
            }
        }
    }

    fun follow(eventId: String, follow: Boolean) {
        executeAsync {
            try {
                if (follow) {
                    EventsServiceManager.instance.followObject(eventId)
                } else {
                    EventsServiceManager.instance.unfollowObject(eventId)
                }
                // The state is posted only after the service call returns, so a failed request
                // leaves observers showing the old state.
                ldIsFollowing.postValue(follow)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }
}
