/*
 * Holds the knowledge profile loaded for a user and the language toggles made since then, and
 * sends those toggles to the Toplink service. Loading and updating both run through executeAsync,
 * and their results reach observers through postValue. Toggles are keyed by language name, so
 * toggling one language several times keeps only its last state.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

import java.util.HashMap

class KnowledgePreferencesViewModel : BaseLiveViewModel() {
    private val ldUserProfile = MutableLiveData<Toplink.KnowledgeUserProfile?>()
    private val modifiedLanguages = HashMap<String, Boolean> ()
    private val ldFidFinishUpdatingLanguages = MutableLiveData<Boolean>()

    fun updateLanguageToModifiedLanguages(language: Toplink.KnowledgeLanguage) {
        modifiedLanguages[language.name] = language.isEnabled
    }

    val userProfile: Toplink.KnowledgeUserProfile?
        get() = ldUserProfile.value

    fun loadUserProfile(userId: String) {
        executeAsync {
            try {
                val userProfile: Toplink.KnowledgeUserProfile? = ToplinkServiceManager.instance.getUserProfile(userId)
                ldUserProfile.postValue(userProfile)
            } catch (ex: Exception) {
                Utils.printStackTrace(ex)
            }
        }
    }

    fun postUpdatedLanguages() {
        executeAsync {
            for (key in modifiedLanguages.keys) {
                val isEnabled = modifiedLanguages[key] == true
                // A failed update is logged and the loop goes on, and true is posted even if every
                // call failed or User.current is null.
                try {
                    User.current?.id?.let { id ->
                        ToplinkServiceManager.instance.updateUserProfileLanguage(id, key, isEnabled)
                    }
                } catch(ex: Exception) {
                    Utils.printStackTrace(ex)
                }
            }
            ldFidFinishUpdatingLanguages.postValue(true)
        }
    }

    fun observeUserProfile(owner: LifecycleOwner, observer: Observer<Toplink.KnowledgeUserProfile?>) {
        ldUserProfile.observe(owner, observer)
    }

    fun observeDidFinishUpdating(owner: LifecycleOwner, observer: Observer<Boolean>) {
        ldFidFinishUpdatingLanguages.observe(owner, observer)
    }
}
