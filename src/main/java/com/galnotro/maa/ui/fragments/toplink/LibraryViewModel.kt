/*
 * Loads a Toplink library for a community, an event or a session, sorts its documents in place and
 * publishes the result through LiveData. Each loader runs inside executeAsync and posts either the
 * library to ldLibrary or the caught exception to ldLibraryError. All loaders share these two
 * holders, so observers see whichever load posted last.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class LibraryViewModel : BaseLiveViewModel() {

    private val ldLibrary = MutableLiveData<Toplink.Library>()
    private val ldLibraryError = MutableLiveData<Exception>()

    // Documents of the same category are ordered by title, otherwise by category
    private val comparator = Comparator<Toplink.Library.Document> { a, b ->
        val prop = if (a.category == b.category) {
            Toplink.Library.Document::title
        } else {
            Toplink.Library.Document::category
        }
        compareValues(prop.get(a), prop.get(b))
    }

    fun loadCommunityLibrary(communityId: String) = executeAsync {
        try {
            val response = EventsServiceManager.instance.getToplinkCommunityLibrary(communityId)
            response.data?.sortWith(comparator)
            ldLibrary.postValue(response)
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            ldLibraryError.postValue(e)
        }
    }

    fun loadEventLibrary(eventId: String, isLibraryAvailable: Boolean?) = executeAsync {
        // Only an explicit true fetches from the service; false or null posts a bare Exception to
        // the error observers instead.
        if (isLibraryAvailable == true) {
            try {
                val response = EventsServiceManager.instance.getToplinkEventLibrary(eventId)
                response.data?.sortWith(comparator)
                ldLibrary.postValue(response)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldLibraryError.postValue(e)
            }
        } else {
            ldLibraryError.postValue(Exception())
        }
    }

    fun loadSessionLibrary(sessionId: String?) = executeAsync {
        try {
            val response = EventsServiceManager.instance.getSessionLibrary(sessionId)
            // The service result may be null here, and a null response is still posted to
            // ldLibrary.
            response?.data?.sortWith(comparator)
            ldLibrary.postValue(response)
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            ldLibraryError.postValue(e)
        }
    }

    // region Getter and Observer section
    val communityLibrary: Toplink.Library?
        get() = ldLibrary.value

    /**
     * Both observers are tied to the owner's lifecycle, so they stop receiving values once that
     * owner is destroyed.
     */
    fun observeLibrary(owner: LifecycleOwner, observer: Observer<Toplink.Library>, errorObserver: Observer<Exception>) {
        ldLibrary.observe(owner, observer)
        ldLibraryError.observe(owner, errorObserver)
    }
    // endregion
}
