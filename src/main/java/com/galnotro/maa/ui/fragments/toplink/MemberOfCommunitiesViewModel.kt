/*
 * Runs two independent loads, the user's own communities and the community sub-groups the user can
 * post in, and gives each its own pair of LiveData, one for the list and one for a
 * ConnectionException. A caller registers observers through the matching observe method and then
 * calls the load method. The request runs inside executeAsync, and results are published with
 * postValue, which hands them to observers on the main thread. Only ConnectionException is caught
 * and routed to the error LiveData. communitiesMine() reads the last posted list synchronously and
 * returns null until a load has succeeded.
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

/** Member of communities view model
 */
class MemberOfCommunitiesViewModel : BaseLiveViewModel() {

    /**
     * Holds the last successful communities result; a failed load leaves it unchanged because
     * errors go to a separate LiveData.
     */
    private val ldCommunitiesMine = MutableLiveData<ArrayList<Toplink.Community>>()

    fun communitiesMine(): ArrayList<Toplink.Community>? {
        return ldCommunitiesMine.value
    }

    private val ldCommunitiesMineError = MutableLiveData<Exception>()

    fun loadCommunitiesMine() {
        executeAsync {
            try {
                val communitiesMine = EventsServiceManager.instance.getCommunitiesMine()
                ldCommunitiesMine.postValue(communitiesMine)
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                // The error LiveData keeps its last exception, so an observer added later still
                // receives it.
                ldCommunitiesMineError.postValue(e)
            }
        }
    }

    /**
     * Both observers are bound to the same owner, so they are removed together when that owner is
     * destroyed.
     */
    fun observeCommunitiesMine(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.Community>>, errorObserver:Observer<Exception>) {
        ldCommunitiesMine.observe(owner, observer)
        ldCommunitiesMineError.observe(owner, errorObserver)
    }

    private val ldObjectsWhereICanPost = MutableLiveData<ArrayList<Toplink.EngagementsMineResponse>>()
    private val ldObjectsWhereICanPostError = MutableLiveData<Exception>()

    fun loadMyGroups() {
        executeAsync {
            try {
                // Only community sub-groups that have a parent
                val objectsToReturn = ToplinkServiceManager.instance.getObjectsWhereICanPost()?.filter { it.getType() == "community"
                        && it.issubgroup == true
                        && it.parent != null}
                // A null service response is posted as an empty list, so on success observers
                // always receive a non-null list (null becomes []).
                if (objectsToReturn != null) {
                    // filter returns a read-only List, so it is copied into the ArrayList type
                    // that the LiveData holds.
                    ldObjectsWhereICanPost.postValue(ArrayList(objectsToReturn))
                } else {
                    ldObjectsWhereICanPost.postValue(ArrayList())
                }
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                ldObjectsWhereICanPostError.postValue(e)
            }
        }
    }

    fun observeMyGroups(owner: LifecycleOwner, observer: Observer<ArrayList<Toplink.EngagementsMineResponse>>, errorObserver:Observer<Exception>) {
        ldObjectsWhereICanPost.observe(owner, observer)
        ldObjectsWhereICanPostError.observe(owner, errorObserver)
    }

}
