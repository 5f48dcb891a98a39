/*
 * Loads a session's team members in a background task and flattens them into one list in which
 * each distinct role is followed by the users holding that role. The result or the caught
 * exception is published through two separate LiveData streams. Callers attach both observers with
 * observeTeamMembers, and teamMembers returns the last posted list synchronously.
 */
package com.galnotro.maa.ui.fragments.events

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink.Member
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class SessionTeamMembersViewModel : BaseLiveViewModel() {
    private val ldTeamMembers = MutableLiveData<ArrayList<Member>?>()
    private val ldTeamMembersError = MutableLiveData<Exception?>()

    val teamMembers: ArrayList<Member>?
        get() = ldTeamMembers.value

    fun loadTeamMembers(sessionId: String) {
        executeAsync {
            try {
                val teamMembers = EventsServiceManager.instance.getTeamMembers(sessionId)

                // A null response gives an empty role set, so an empty list is posted rather than
                // an error. toSet keeps the order in which roles first appear.
                val roles = teamMembers?.map { it.role }?.toSet() ?: emptySet()

                // Each role becomes a header entry, followed by the users holding that role
                val result = ArrayList<Member>()
                roles.forEach { role ->
                    val roleMember = Member()
                    roleMember.full_name = role
                    roleMember.name = role
                    result.add(roleMember)
                    // Entries whose user is null are dropped, so a role can end up with a header
                    // and no users.
                    val members = teamMembers?.filter { it.role == role }?.mapNotNull { it.user }
                    if (members != null) {
                        result.addAll(members)
                    }
                }

                // postValue hands the list to the main thread, so it can be called from off the
                // main thread.
                ldTeamMembers.postValue(result)
            } catch (e: Exception) {
                Utils.printStackTrace(e)
                ldTeamMembersError.postValue(e)
            }
        }
    }

    fun observeTeamMembers(owner: LifecycleOwner,
                                   observer: Observer<ArrayList<Member>?>,
                                   errorObserver: Observer<Exception?>) {
        ldTeamMembers.observe(owner, observer)
        ldTeamMembersError.observe(owner, errorObserver)
    }
}
