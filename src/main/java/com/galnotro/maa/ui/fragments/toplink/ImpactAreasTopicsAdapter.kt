/*
 * A simple topics adapter over the given list that sends every topic click to the owning project
 * details fragment.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.data.toplink.Toplink

import java.util.ArrayList

class ImpactAreasTopicsAdapter(private val fragment: ProjectDetailsFragmentNew, private val topics: Array<Toplink.Topic>, data: ArrayList<Toplink.Topic>) : ProjectDetailsFragmentNew.SimpleTopicsAdapter(data) {
    override fun onTopicClick(topic: Toplink.Topic) {
        fragment.onTopicClick(topic)
    }
}
