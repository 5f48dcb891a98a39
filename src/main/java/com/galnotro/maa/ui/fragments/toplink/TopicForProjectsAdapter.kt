/*
 * Binds a list of topics to RecyclerView rows in one of two layouts. Subclasses supply the row
 * type through getItemType and handle taps through onTopicClick. onCreateViewHolder inflates the
 * layout and holder for that type, and onBindViewHolder fills the holder from the topic at the
 * position. Both methods test the same constant, so each holder cast during binding matches the
 * holder created for that type.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils.loadImage
import com.galnotro.maa.common.ToplinkUtils.inflate
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink

abstract class TopicForProjectsAdapter(list: ArrayList<Toplink.Topic>?) : RecyclerViewArrayListAdapter<Toplink.Topic, RecyclerView.ViewHolder>(list) {

    abstract fun getItemType(): Int

    abstract fun onTopicClick(topic: Toplink.Topic)

    /**
     * Ignores the position, so every row in one adapter instance gets the same type and layout.
     */
    override fun getItemViewType(position: Int): Int {
        return getItemType()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only TYPE_HIGHLIGHTED_TOPIC picks the highlighted layout; any other value, including
        // TYPE_STANDARD_TOPIC, falls through to the standard one.
        return if (viewType == TYPE_HIGHLIGHTED_TOPIC) {
            //Highlighted Topics
            val view = parent.inflate(R.layout.topic_highlighted_list_item)
            HighlightedTopicsViewHolder(view)
        } else {
            //Standard topics
            val view = parent.inflate(R.layout.project_initiatives_list_item)
            InitiativesTopicsViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val topic = getData()?.get(position) as Toplink.Topic
        // Repeats the type test from onCreateViewHolder, so the cast below receives the holder
        // class that was built for this type.
        if (getItemViewType(position) == TYPE_HIGHLIGHTED_TOPIC) {
            //Highlighted Topics
            val highlightedTopicsHolder = holder as HighlightedTopicsViewHolder
            highlightedTopicsHolder.title.text = topic.name

            highlightedTopicsHolder.subtitle1.text = highlightedTopicsHolder.subtitle1.context.getString(R.string.topic)

            // Passes insight_placeholder for both drawable arguments, whereas the standard branch
            // passes null as the first one.
            highlightedTopicsHolder.backgroundImage.loadImage(topic.imageUrl,
                    R.drawable.insight_placeholder, R.drawable.insight_placeholder)

        } else {
            //Initiatives
            val initiativesOrPointHolder = holder as InitiativesTopicsViewHolder
            initiativesOrPointHolder.title.text = topic.name

            // Shows the count as plain digits with a fixed suffix, so a count of 3 gives "3
            // project(s)".
            initiativesOrPointHolder.subtitle1.text =
                    topic.numberOfProjects.toString() + " project(s)"

            initiativesOrPointHolder.backgroundImage.loadImage(topic.imageUrl,
                    null, R.drawable.insight_placeholder)
        }

        // Set again on every bind, so a recycled row reports the topic it now shows rather than
        // the one it showed before.
        holder.itemView.setOnClickListener { onTopicClick(topic) }
    }


    companion object {

        const val TYPE_HIGHLIGHTED_TOPIC = 0
        const val TYPE_STANDARD_TOPIC = 1
    }

    private class HighlightedTopicsViewHolder (itemView: View):RecyclerView.ViewHolder(itemView) {
        var backgroundImage: ImageView = itemView.findViewById(R.id.background_image)
        var title: TextView = itemView.findViewById(R.id.title)
        var subtitle1: TextView = itemView.findViewById(R.id.subtitle_1)
    }



    private inner class InitiativesTopicsViewHolder (itemView: View):RecyclerView.ViewHolder(itemView) {
        var backgroundImage: ImageView = itemView.findViewById(R.id.background_image)
        var title: TextView = itemView.findViewById(R.id.title)
        var subtitle1: TextView = itemView.findViewById(R.id.subtitle_1)
    }
}
