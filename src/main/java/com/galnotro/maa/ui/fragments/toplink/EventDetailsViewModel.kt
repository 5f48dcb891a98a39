/*
 * Holds the state of an event details screen as pairs of LiveData, each pairing a value with the
 * exception that stopped its load, for the event, its follow state, co-chairs, managers and
 * community. Each load method wraps its service call in executeAsync and publishes the result with
 * postValue. The setters write value directly, so they must run on the main thread, as LiveData
 * requires for a direct set. Screens attach through the observe methods, which bind both members
 * of a pair to one lifecycle owner, and LiveData drops those observers when that owner is
 * destroyed. Load and observe calls may come in either order, since an observer added later still
 * receives the latest value.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class EventDetailsViewModel : BaseLiveViewModel() {

    /**
     * A null value means not loaded yet or set to null by a caller; errors are kept apart, so a
     * failed load leaves an earlier value in place.
     */
    private val ldEvent = MutableLiveData<Toplink.Event?>()
    private val ldEventError = MutableLiveData<Exception?>()

    private val ldIsFollowing = MutableLiveData<Boolean?>()
    private val ldIsFollowingError = MutableLiveData<Exception?>()

    private val ldCoChairs = MutableLiveData<Array<Toplink.Member>?>()
    private val ldCoChairsError = MutableLiveData<Exception?>()

    private val ldManagers = MutableLiveData<Array<Toplink.Member>?>()
    private val ldManagersError = MutableLiveData<Exception?>()

    private val ldCommunity = MutableLiveData<Toplink.Community?>()
    private val ldCommunityError = MutableLiveData<Exception?>()

    /**
     * Reads and writes ldEvent synchronously, and a set notifies active observers from
     * observeEvent at once.
     */
    var event: Toplink.Event?
        get() = ldEvent.value
        set(event) {
            this.ldEvent.value = event
        }

    fun observeEvent(owner: LifecycleOwner, observer: Observer<Toplink.Event?>, errorObserver: Observer<Exception?>) {
        ldEvent.observe(owner, observer)
        ldEventError.observe(owner, errorObserver)
    }

    /**
     * Loads the event, then its follow state, as AffiliatedEventDetailsViewModel does.
     */
    fun loadEventDetails(eventId: String) {
        executeAsync {
            // The two calls have separate try blocks, so a failed event fetch is posted to
            // ldEventError and the follow check still runs.
            try {
                ldEvent.postValue(EventsServiceManager.instance.getToplinkEvent(eventId))
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldEventError.postValue(e)
            }
            // A failure here is only logged; nothing is posted to ldIsFollowingError, so observers
            // keep the previous follow state.
            try {
                ldIsFollowing.postValue(EventsServiceManager.instance.isFollowed(eventId))
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * |--------------------------------------------------------------------------
     * | Managers
     * |--------------------------------------------------------------------------
     */
    fun observeManagers(owner: LifecycleOwner, observer: Observer<Array<Toplink.Member>?>, errorObserver: Observer<Exception?>) {
        ldManagers.observe(owner, observer)
        ldManagersError.observe(owner, errorObserver)
    }

    fun getManagers(): Array<Toplink.Member>? {
        return this.ldManagers.value
    }

    fun loadManagers(eventId: String) {
        executeAsync {
            try {
                // Managers of the event object, first page of up to 1000 entries
                val managers = ToplinkServiceManager.instance.getCIObjectMembersOrManagers(eventId, "event", true, 0, 1000)
                ldManagers.postValue(managers)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldManagersError.postValue(e)
            }
        }
    }

    /**
     * |--------------------------------------------------------------------------
     * | Community
     * |--------------------------------------------------------------------------
     */
    fun observeCommunity(owner: LifecycleOwner, observer: Observer<Toplink.Community?>, errorObserver: Observer<Exception?>) {
        ldCommunity.observe(owner, observer)
        ldCommunityError.observe(owner, errorObserver)
    }

    fun getCommunity(): Toplink.Community? {
        return ldCommunity.value
    }

    fun setCommunity(community: Toplink.Community?) {
        ldCommunity.value = community
    }

    fun loadCommunityDetails(communityId: String) {
        executeAsync {
            // Only ConnectionException is caught here, so any other exception from getCommunity is
            // not posted to ldCommunityError.
            try {
                val community: Toplink.Community? = ToplinkServiceManager.instance.getCommunity(communityId)
                ldCommunity.postValue(community)
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                ldCommunityError.postValue(e)
            }
        }
    }

    /**
     * |--------------------------------------------------------------------------
     * | Following actions
     * |--------------------------------------------------------------------------
     */
    fun observeIsFollowing(owner: LifecycleOwner, observer: Observer<Boolean?>, errorObserver: Observer<Exception?>) {
        ldIsFollowing.observe(owner, observer)
        ldIsFollowingError.observe(owner, errorObserver)
    }

    fun isFollowing(): Boolean {
        // A null value, before any load or follow call has posted, counts as not following.
        return ldIsFollowing.value == true
    }

    fun follow(eventId: String?, start: Boolean) {
        // A null ID returns without work and posts neither a value nor an error.
        if (eventId != null) {
            executeAsync {
                try {
                    if (start) {
                        EventsServiceManager.instance.followObject(eventId)
                    } else {
                        EventsServiceManager.instance.unfollowObject(eventId)
                    }
                    // Posted only after the follow or unfollow call returns, so the shown state
                    // never runs ahead of the service; on failure the previous value stays and the
                    // error goes to ldIsFollowingError.
                    ldIsFollowing.postValue(start)
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                    ldIsFollowingError.postValue(e)
                }
            }
        }
    }

    /**
     * |--------------------------------------------------------------------------
     * | CoChairs
     * |--------------------------------------------------------------------------
     */
    fun getCoChairs(): Array<Toplink.Member>? {
        return ldCoChairs.value
    }

    /**
     * Lets a caller supply co-chairs it already has instead of calling loadEventCoChairs;
     * observers are notified at once.
     */
    fun setCoChairs(coChairs: Array<Toplink.Member>?) {
        ldCoChairs.value = coChairs
    }

    fun observeCoChairs(owner: LifecycleOwner, observer: Observer<Array<Toplink.Member>?>, errorObserver: Observer<Exception?>) {
        ldCoChairs.observe(owner, observer)
        ldCoChairsError.observe(owner, errorObserver)
    }

    fun loadEventCoChairs(eventId: String) {
        executeAsync {
            try {
                ldCoChairs.postValue(EventsServiceManager.instance.getToplinkEventCoChairs(eventId))
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldCoChairsError.postValue(e)
            }
        }
    }
}
