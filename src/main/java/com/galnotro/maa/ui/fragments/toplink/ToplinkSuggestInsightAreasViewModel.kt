/*
 * Holds the inputs for suggesting insight areas on one object: candidate topics, mentions, the
 * object's id, type and name, a point id, message, link and an advertise flag. The full
 * constructor also keeps a second list of the mentions as they were at construction, separate from
 * the working list.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel
import java.util.Hashtable

class ToplinkSuggestInsightAreasViewModel : BaseLiveViewModel {

    var relevantTopicsIfAny: ArrayList<Toplink.Topic>? = null
    var mentionsAlreadyAdded: ArrayList<Hashtable<String, String>>? = null
    var mentionsAlreadyAddedAtFirst: ArrayList<Hashtable<String, String>>? = null
    var objectId: String? = null
    var objectType: String? = null
    var objectName: String? = null
    var pointId: String? = null
    var message: String? = null
    var link: String? = null
    var willAdvertise = false

    constructor()

    constructor(relevantTopicsIfAny: ArrayList<Toplink.Topic>?,
                mentionsAlreadyAdded: ArrayList<Hashtable<String, String>>?,
                objectId: String?, objectType: String?, objectName: String?,
                pointId: String?,
                message: String?, link: String?, willAdvertise: Boolean) {
        this.relevantTopicsIfAny = relevantTopicsIfAny
        this.mentionsAlreadyAdded = mentionsAlreadyAdded
        // Shallow copy: a new list holding the same Hashtable instances, so adding or removing
        // mentions in mentionsAlreadyAdded leaves this snapshot unchanged, while edits inside a
        // shared Hashtable show in both; a null input leaves the snapshot null.
        this.mentionsAlreadyAddedAtFirst = mentionsAlreadyAdded?.let {
            ArrayList(mentionsAlreadyAdded)
        }
        this.objectId = objectId
        this.objectType = objectType
        this.pointId = pointId
        this.message = message
        this.link = link
        this.willAdvertise = willAdvertise
        this.objectName = objectName
    }
}
