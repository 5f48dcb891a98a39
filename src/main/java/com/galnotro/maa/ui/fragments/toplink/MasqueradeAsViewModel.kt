/*
 * Looks up users for the masquerade search and publishes the outcome through two LiveData, one for
 * results and one for exceptions. getUsersList runs the lookup inside executeAsync and posts
 * whatever it gets, and observeUsersList attaches a screen's observers to both. Each result is
 * tagged with the text that produced it, so a screen can ignore answers that arrive for text the
 * user has already changed.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.MasqueradeUser
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class MasqueradeAsViewModel : BaseLiveViewModel() {

    /**
     * Holds the query text and its matching users; it is set to null when the lookup returns no
     * list.
     */
    val ldUsersList = MutableLiveData<Pair<String, ArrayList<MasqueradeUser>>>()
    val ldUsersListError = MutableLiveData<Exception>()

    /**
     * Results go out with postValue, which can be called from any thread and delivers to observers
     * on the main thread.
     */
    fun getUsersList(searchText: String) {
        executeAsync {
            try {
                var usersList: java.util.ArrayList<MasqueradeUser>? = null

                // An 18-character text starting with "001" is looked up as a single user id
                if (searchText.startsWith("001") && searchText.length == 18) {
                    val un =
                        EventsServiceManager.instance.getUserInfo(searchText)
                    // If that lookup finds no user, usersList stays null and null is posted.
                    if (un != null) {
                        val user =
                            MasqueradeUser(
                                un.id,
                                un.full_name,
                                un.positionTitle(),
                                un.organizationName,
                                un.photoUrlToDisplay
                            )
                        usersList = arrayListOf(user)
                    }
                } else {
                    usersList =
                        EventsServiceManager.instance.getUsersForSearchText(searchText)
                }

                if (usersList != null) {
                    ldUsersList.postValue(Pair(searchText, usersList))
                } else {
                    ldUsersList.postValue(null)
                }
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldUsersListError.postValue(e)
            }
        }
    }

    fun observeUsersList(
        owner: LifecycleOwner,
        observer: Observer<Pair<String, java.util.ArrayList<MasqueradeUser>>>,
        errorObserver: Observer<Exception>
    ) {

        // Both observers are tied to the owner's lifecycle, so LiveData removes them when the
        // owner is destroyed.
        ldUsersList.observe(owner, observer)
        ldUsersListError.observe(owner, errorObserver)
    }

}
