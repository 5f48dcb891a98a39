/*
 * Holds one platform and fetches that platform's members and organizations, delivering each
 * through LiveData to a callback the caller passes in. setPlatform must be called first, and its
 * posted value must have arrived, because both fetches read the platform id from ldPlatform.value.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class PlatformContributorsViewModel : BaseLiveViewModel() {
    private val ldPlatform = MutableLiveData<Toplink.Platform?>()
    private val ldMembers = MutableLiveData<Array<Toplink.Member>>()
    private val ldOrganizations = MutableLiveData<ArrayList<Toplink.Organization>>()

    /**
     * set platform
     *
     * @param platform
     */
    fun setPlatform(owner: LifecycleOwner, platform: Toplink.Platform?, observer: (Toplink.Platform?) -> Unit) {
        // Clearing this owner's observers first makes each call replace the callback instead of
        // adding another one; observers of other owners stay.
        ldPlatform.removeObservers(owner)
        ldPlatform.observe(owner, { postedPlatform -> observer(postedPlatform) })
        // postValue delivers later on the main thread, so the observer, and ldPlatform.value, see
        // the platform only after this call returns.
        ldPlatform.postValue(platform)
    }

    /**
     * Get platform members
     *
     * @param observer
     */
    fun getMembers(owner: LifecycleOwner, observer: (Array<Toplink.Member>) -> Unit) {
        ldMembers.removeObservers(owner)
        ldMembers.observe(owner, { members -> observer(members) })
        executeAsync({
            try {
                // If no platform has been posted or its id is null, the request is skipped and the
                // members observer is never called.
                ldPlatform.value?.id?.let {
                    ToplinkServiceManager.instance.getCommunityMembers(
                        it, false, 0, 20
                    ).let { array -> ldMembers.postValue(array) }
                }
            } catch (e: Exception) {
                // A failed request is only logged. Nothing is posted, so the UI keeps its current
                // state.
                Utils.printStackTrace(e)
            }
        })
    }

    /**
     * Get platform organizations
     *
     * @param observer
     */
    fun getOrganizations(owner: LifecycleOwner, limit: Boolean, observer: (ArrayList<Toplink.Organization>) -> Unit) {
        ldOrganizations.removeObservers(owner)
        ldOrganizations.observe(owner, { organizations -> observer(organizations) })
        executeAsync({
            try {
                // Uses the same guard and error handling as getMembers; limit is passed through
                // unchanged.
                ldPlatform.value?.id?.let {
                    EventsServiceManager.instance.getPlatformOrganizations(
                        it, limit
                    ).let { list -> ldOrganizations.postValue(list) }
                }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        })
    }
}
