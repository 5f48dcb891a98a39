/*
 * Backs a community details screen: each load method runs one service call through executeAsync
 * and posts either the result or the caught exception into a paired pair of LiveData streams, and
 * the observe methods attach a lifecycle owner to both streams at once. The plain getters read the
 * current LiveData value directly, so they return null or false until a posted value has been
 * delivered. follow changes membership and then re-posts the follow flag and the current community
 * so both sets of observers refresh. Loaded permissions drive feedPermission and the
 * isLibraryAllowed, isGroupsAllowed and isCalendarAllowed checks.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class CommunityDetailsViewModel : BaseLiveViewModel() {

    internal val ldCommunity by lazy { MutableLiveData<Toplink.Community>() }
    internal val ldCommunityError by lazy { MutableLiveData<Exception>() }

    internal val ldManagers by lazy { MutableLiveData<Array<Toplink.Member>>() }
    internal val ldManagersError by lazy { MutableLiveData<Exception>() }

    internal val ldMembers by lazy { MutableLiveData<Array<Toplink.Member>>() }
    internal val ldMembersError by lazy { MutableLiveData<Exception>() }

    internal val ldSubcommunities by lazy { MutableLiveData<Array<Toplink.Community>>() }
    internal val ldSubcommunitiesError by lazy { MutableLiveData<Exception>() }

    internal val ldRelated by lazy { MutableLiveData<ArrayList<Toplink.Object>>() }
    /**
     * Private, so its only subscriber path is the error observer passed to observeRelated.
     */
    private val ldRelatedError by lazy { MutableLiveData<Exception>() }

    /**
     * Null until getPermissionsAllowedForLibraryAndGroupsAndFeed has succeeded and its posted
     * value has been delivered.
     */
    val feedPermission: com.galnotro.maa.data.toplink.Toplink.CommunityOrProjectPermission?
        get() = ldPermissionsForGroupsLibraryAndCalenndar.value?.feed

    internal val ldPermissionsForGroupsLibraryAndCalenndar by lazy { MutableLiveData<Toplink.CommunityOrProjectPermissions>() }

    internal val ldIsFollowing by lazy { MutableLiveData<Boolean>() }
    internal val ldIsFollowingError by lazy { MutableLiveData<Exception>() }

    val community: Toplink.Community?
        get() = ldCommunity.value

    /**
     * Uses value rather than postValue, so the change is immediate but must be made on the main
     * thread.
     */
    fun setCommunity(community: Toplink.Community?) {
        ldCommunity.value = community
    }

    val managers: Array<Toplink.Member>?
        get() = ldManagers.value

    val members: Array<Toplink.Member>?
        get() = ldMembers.value

    val subcommunities: Array<Toplink.Community>?
        get() = ldSubcommunities.value

    val related: ArrayList<Toplink.Object>?
        get() = ldRelated.value

    /**
     * Only ConnectionException is caught here; any other exception type escapes the async block
     * without reaching ldCommunityError.
     */
    fun loadCommunityDetails(communityId: String) {
        executeAsync {
            try {
                val community = ToplinkServiceManager.instance.getCommunity(communityId)
                ldCommunity.postValue(community)
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                ldCommunityError.postValue(e)
            }
        }
    }

    val isFollowing: Boolean
        get() = ldIsFollowing.value == true

    /**
     * Gives a quick answer from the cached user: false when there is no current user or no
     * followed-ids list. Because it posts, a later loadIsFollowing result overwrites it.
     */
    fun setInitialFollowingValueFromCache(communityId: String) {
        val currentUser = User.current
        val isFollowed = currentUser != null && currentUser.followedCommunitiesIds?.contains(communityId) == true
        ldIsFollowing.postValue(isFollowed)
    }

    /**
     * On failure the previous following value is kept and only the error stream fires.
     */
    fun loadIsFollowing(communityId: String) {
        executeAsync {
            try {
                val isFollowed = EventsServiceManager.instance.isFollowed(communityId)
                ldIsFollowing.postValue(isFollowed)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldIsFollowingError.postValue(e)
            }
        }
    }

    /**
     * isGroup selects the mechanism: groups are joined or left through ToplinkServiceManager,
     * other communities are followed or unfollowed through EventsServiceManager. For example,
     * follow=false with isGroup=true calls leaveGroup and then posts false.
     */
    fun follow(communityId: String, follow: Boolean, isGroup: Boolean) {
        executeAsync {
            try {
                if (isGroup) {
                    if (follow) {
                        ToplinkServiceManager.instance.joinGroup(communityId)
                    } else {
                        ToplinkServiceManager.instance.leaveGroup(communityId)
                    }
                } else if (follow) {
                    EventsServiceManager.instance.followCommunityAndSaveToUserCache(communityId)
                } else {
                    EventsServiceManager.instance.unfollowCommunityAndSaveToUserCache(communityId)
                }
                // Posts the requested state instead of asking the server again, so the UI reflects
                // the action as soon as the call returns.
                ldIsFollowing.postValue(follow)
                // Re-posting the same community instance makes LiveData notify community observers
                // again. If an earlier post is still pending, this reads the older value.
                val c = ldCommunity.value
                if (c != null) {
                    ldCommunity.postValue(c)
                }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                // A failure is sent to both error streams, so community error observers also react
                // to a failed follow.
                ldCommunityError.postValue(e)
                ldIsFollowingError.postValue(e)
            }
        }
    }

    fun loadManagers(communityId: String) {
        executeAsync {
            try {
                // Differs from loadMembers only in the boolean argument (true here) and the last
                // argument, 1000 here versus 10 there.
                val communityMembers = ToplinkServiceManager.instance.getCommunityMembers(communityId, true, 0, 1000)
                ldManagers.postValue(communityMembers)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldManagersError.postValue(e)
            }
        }
    }

    fun loadMembers(communityId: String) {
        executeAsync {
            try {
                val communityMembers = ToplinkServiceManager.instance.getCommunityMembers(communityId, false, 0, 10)
                ldMembers.postValue(communityMembers)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldMembersError.postValue(e)
            }
        }
    }

    fun loadSubcommunities(communityId: String) {
        executeAsync {
            try {
                // Requests offset 0 with a limit of 10, matching the page size used in
                // loadMembers.
                val subcomunities = ToplinkServiceManager.instance.getSubcomunities(communityId, 0, 10)
                ldSubcommunities.postValue(subcomunities)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldSubcommunitiesError.postValue(e)
            }
        }
    }

    fun loadRelated(communityId: String) {
        executeAsync {
            try {
                val communityRelated = ToplinkServiceManager.instance.getCommunityRelated(communityId)
                ldRelated.postValue(communityRelated)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldRelatedError.postValue(e)
            }
        }
    }

    /**
     * isProject selects the project or the community permission call. Errors are only logged and
     * there is no error stream, so on failure observers receive nothing and the isXAllowed getters
     * stay false.
     */
    fun getPermissionsAllowedForLibraryAndGroupsAndFeed(communityId: String, isProject: Boolean) {
        executeAsync {
            try {
                val perms = if (isProject) {
                    EventsServiceManager.instance.getProjectPermissions(communityId)
                } else {
                    EventsServiceManager.instance.getCommunityPermissions(communityId)
                }
                ldPermissionsForGroupsLibraryAndCalenndar.postValue(perms)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }

    /**
     * True only when permissions are loaded and library.view is true; a null at any level gives
     * false.
     */
    val isLibraryAllowed: Boolean
        get() {
            val permissions = ldPermissionsForGroupsLibraryAndCalenndar.value
            return permissions?.library?.view == true
        }

    val isGroupsAllowed: Boolean
        get() {
            val groups = ldPermissionsForGroupsLibraryAndCalenndar.value?.groups
            return groups?.view == true
        }

    val isCalendarAllowed: Boolean
        get() {
            val calendar = ldPermissionsForGroupsLibraryAndCalenndar.value?.calendar
            return calendar?.view == true
        }

    /**
     * Subscribes to values only; permission load failures have no stream to observe.
     */
    fun observeLibraryOrGroupsPermissionsAllowed(owner: LifecycleOwner, observer: Observer<Toplink.CommunityOrProjectPermissions>) {
        ldPermissionsForGroupsLibraryAndCalenndar.observe(owner, observer)
    }

    fun observeIsFollowing(owner: LifecycleOwner, observer: Observer<Boolean>, errorObserver: Observer<Exception>) {
        ldIsFollowing.observe(owner, observer)
        ldIsFollowingError.observe(owner, errorObserver)
    }

    fun observeCommunity(owner: LifecycleOwner, observer: Observer<Toplink.Community>, errorObserver: Observer<Exception>) {
        ldCommunity.observe(owner, observer)
        ldCommunityError.observe(owner, errorObserver)
    }

    fun observeManagers(owner: LifecycleOwner, observer: Observer<Array<Toplink.Member>>, errorObserver: Observer<Exception>) {
        ldManagers.observe(owner, observer)
        ldManagersError.observe(owner, errorObserver)
    }

    fun observeMembers(owner: LifecycleOwner, observer: Observer<Array<Toplink.Member>>, errorObserver: Observer<Exception>) {
        ldMembers.observe(owner, observer)
        ldMembersError.observe(owner, errorObserver)
    }

    fun observeSubcommunities(owner: LifecycleOwner, observer: Observer<Array<Toplink.Community>>, errorObserver: Observer<Exception>) {
        ldSubcommunities.observe(owner, observer)
        ldSubcommunitiesError.observe(owner, errorObserver)
    }

    fun observeRelated(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Object>>, errorObserver: Observer<Exception>) {
        ldRelated.observe(owner, observer)
        ldRelatedError.observe(owner, errorObserver)
    }
}
