/*
 * Builds ToplinkSuggestInsightAreasViewModel with constructor arguments, which a ViewModelProvider
 * cannot supply on its own. The factory stores each argument and passes all of them to the model's
 * full constructor when the provider asks for that class.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.data.toplink.Toplink
import java.util.Hashtable

class ToplinkSuggestInsightAreasViewModelFactory(var relevantTopicsIfAny: ArrayList<Toplink.Topic>?,
                                                 var mentionsAlreadyAdded: ArrayList<Hashtable<String, String>>?,
                                                 var objectId: String?,
                                                 var objectType: String?, var objectName: String?,
                                                 var pointId: String?,
                                                 var message: String?,
                                                 var link: String?, var willAdvertise: Boolean
) : ViewModelProvider.Factory {

    /**
     * Called by ViewModelProvider only when it has no cached model for the key, so the stored
     * arguments are used once per owner, not on every lookup.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ToplinkSuggestInsightAreasViewModel::class.java)) {
            // The cast holds because isAssignableFrom passed, meaning T is this model class or one
            // of its supertypes.
            @Suppress("UNCHECKED_CAST")
            return ToplinkSuggestInsightAreasViewModel(relevantTopicsIfAny,
                    mentionsAlreadyAdded,
                    objectId,
                    objectType, objectName,
                    pointId, message,
                    link, willAdvertise)
                    as T
        }
        // Any other requested class is rejected rather than built with the wrong type.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
