/*
 * Runs a recipient search in the background through executeAsync and reports the outcome on one of
 * two LiveData streams, a member list or an exception. Callers register both observers against one
 * lifecycle owner.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class RecipientSearchViewModel : BaseLiveViewModel() {

  private val ldRecipientSearchResult = MutableLiveData<List<Member>>()
  private val ldRecipientSearchResultError = MutableLiveData<Exception>()

  fun getRecipients(filter: String) {
    executeAsync {
      try {
        val members: Array<Member>? = EventsServiceManager.instance.getRecipientSearch(filter)
        // A null response becomes an empty list, so observers never receive null.
        val membersArray = members?.let { arrayListOf(*it) } ?: arrayListOf()
        // postValue is used because this runs off the main thread.
        ldRecipientSearchResult.postValue(membersArray)
      } catch (e: Exception) {
        Utils.printStackTrace(e)
        // Errors go to their own stream, and because each LiveData keeps its last value, a new
        // observer can receive an older result and an older error.
        ldRecipientSearchResultError.postValue(e)
      }
    }
  }

  fun observeRecipientSearchResult(owner: LifecycleOwner, observer: Observer<List<Member>>, errorObserver: Observer<Exception>) {
    ldRecipientSearchResult.observe(owner, observer)
    ldRecipientSearchResultError.observe(owner, errorObserver)
  }
}
