/*
 * Passes a topic-row click to the holder's adapter, using the topic at the holder's current
 * position.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.view.View

import com.galnotro.maa.data.toplink.Toplink

class TopicHolderClickListener(private val holder: ProjectDetailsFragmentNew.SimpleTopicsAdapter.TopicHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The !! throws if the adapter's data is null.
        holder.adapter.onTopicClick(holder.adapter.data?.get(holder.adapterPosition)!!)
    }
}
