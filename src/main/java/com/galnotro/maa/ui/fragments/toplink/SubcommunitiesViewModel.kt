/*
 * Loads a community's subcommunities in the background and publishes them to
 * SubcommunitiesFragment through LiveData. loadSubcommunities fetches the list, sorts it by name
 * and posts it, or posts a connection error to a separate LiveData. observeSubcommunities attaches
 * both observers to one lifecycle owner.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink.Community
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

import java.util.Locale

class SubcommunitiesViewModel : BaseLiveViewModel() {
    val ldSubcommunities = MutableLiveData<ArrayList<Community>>()
    val ldSubcommunitiesError = MutableLiveData<Exception>()

    fun loadSubcommunities(communityId: String) {
        executeAsync {
            try {
                // Results are delivered with postValue, which may be called from any thread.
                val communities = ToplinkServiceManager.instance.getSubcomunities(
                    communityId, 0, 1000)
                communities?.let {
                    if (it.size > 1) {
                        // Sorts the array in place by lowercase name in the default locale, so
                        // "beta" comes before "Gamma"; communities without a name sort first.
                        it.sortBy{ it.name?.lowercase(Locale.getDefault())}
                    }

                    ldSubcommunities.postValue(arrayListOf(*it))
                }
            } catch (e: ConnectionException) {
                Utils.printStackTrace(e)
                ldSubcommunitiesError.postValue(e)
            }
        }
    }

    fun observeSubcommunities(owner: LifecycleOwner, observer: Observer<ArrayList<Community>>, errorObserver: Observer<Exception>
    ) {
        ldSubcommunities.observe(owner, observer)
        ldSubcommunitiesError.observe(owner, errorObserver)
    }
}
