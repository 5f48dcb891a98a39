/*
 * Holds a topic's screen state in LiveData: the topic itself, its managers, and whether the
 * current user follows it, each with an error stream where one is posted. Load and follow methods
 * run service calls through executeAsync and publish the results with postValue. The observe
 * methods attach a lifecycle owner to the value and error streams, and the getters expose the
 * latest values for synchronous reads.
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

class TopicViewModel: BaseLiveViewModel() {
    private val ldTopic = MutableLiveData<Toplink.Topic?>()
    private val ldManagers = MutableLiveData<Array<Toplink.Member>?>()
    private val ldManagersError = MutableLiveData<Exception?>()
    private val ldIsFollowing = MutableLiveData<Boolean>()
    private val ldIsFollowingError = MutableLiveData<Exception?>()

    /**
     * Writes through value, so the setter must be called on the main thread, unlike the posting
     * done in the async methods.
     */
    var topic: Toplink.Topic?
        set(value) {
            ldTopic.value = value
        }
        get() {
            return ldTopic.value
        }

    val managers
        get() = ldManagers.value

    /**
     * Reads false until a value has been set, for example before either loader or the cache method
     * has posted.
     */
    val isFollowing
        get() = ldIsFollowing.value?:false

    /**
     * Posts true only when a current user exists and its cached followed ids contain topicId; a
     * missing user or a missing id set gives false.
     */
    fun setInitialFollowingValueFromCache(topicId: String) {
        if (User.getCurrent()?.followedTopicsIds?.contains(topicId) == true) {
            ldIsFollowing.postValue(true)
        } else {
            ldIsFollowing.postValue(false)
        }
    }

    fun loadIsFollowing(topicId: String) {
        this.executeAsync ({
            try {
                val following = EventsServiceManager.instance.isFollowed(topicId)
                ldIsFollowing.postValue(following)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldIsFollowingError.postValue(e)
            }
        })
    }

    fun follow(eventId: String, follow: Boolean) {
        this.executeAsync ({
            try {
                if (follow) {
                    EventsServiceManager.instance.followTopicAndSaveToUserCache(eventId)
                } else {
                    EventsServiceManager.instance.unfollowTopicAndSaveToUserCache(eventId)
                }
                // Posted only after the service call returns, so on failure the previous following
                // state stays and the error stream fires instead.
                ldIsFollowing.postValue(follow)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldIsFollowingError.postValue(e)
            }
        })
    }

    fun observeIsFollowing(owner: LifecycleOwner, observer: Observer<Boolean>, errorObserver: Observer<Exception?>) {
        ldIsFollowing.observe(owner, observer)
        ldIsFollowingError.observe(owner, errorObserver)
    }

    fun loadTopic(topicId: String?) {
        this.executeAsync ({
            try {
                val topic = ToplinkServiceManager.instance.getTopic(topicId)
                // A null topic leaves the current value untouched, and failures are only logged
                // because the topic has no error stream.
                if (topic != null) {
                    ldTopic.postValue(topic)
                }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        })
    }

    fun observeTopic(lifecycleOwner: LifecycleOwner, observer: Observer<Toplink.Topic?>) {
        ldTopic.observe(lifecycleOwner, observer)
    }

    fun loadManagers(topicId: String) {
        this.executeAsync ({
            try {
                val managers = ToplinkServiceManager.instance.getCIObjectMembersOrManagers(topicId, "topic", true, 0, 1000)
                ldManagers.postValue(managers)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldManagersError.postValue(e)
            }
        })
    }

    fun observeManagers(owner: LifecycleOwner, observer: Observer<Array<Toplink.Member>?>, errorObserver: Observer<Exception?>) {
        ldManagers.observe(owner, observer)
        ldManagersError.observe(owner, errorObserver)
    }
}
