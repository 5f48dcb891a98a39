/*
 * Shows a list of prebuilt view holders, one per GeneralListConfiguratorObject, in a RecyclerView.
 * getItemViewType returns the position itself, so onCreateViewHolder uses the view type as an
 * index. It hands back the holder stored in that position's configurator object, or an
 * empty-content holder when none is stored. onBindViewHolder then gives the holder its data object
 * and wires its click handler.
 */
package com.galnotro.maa.ui.fragments.base.general

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder

class GeneralAdapter(data: ArrayList<GeneralListConfiguratorObject>) :
    RecyclerViewArrayListAdapter<GeneralListConfiguratorObject, RecyclerView.ViewHolder>(data) {
    /**
     * Returns the holder stored at an index, or null when the list or the stored holder is null.
     * An index outside the list throws.
     */
    fun getViewHolder(viewType: Int): GeneralViewHolder? {
        val configuratorObject = if (data != null) data!![viewType] else null
        return if (configuratorObject != null) configuratorObject.viewHolder else null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder = getViewHolder(viewType) ?: let {
            val emptyView = LayoutInflater.from(parent.context)
                .inflate(R.layout.empty_feed_view, parent, false)
            emptyView.visibility = View.VISIBLE
            return EmptyContentViewHolder(emptyView)
        }
        return holder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val configuratorObject: GeneralListConfiguratorObject? =
            if (data != null) data!![position] else null

        val viewHolder = getViewHolder(position)

        if (viewHolder == null || configuratorObject == null) {
            return
        }

        val dataObject = configuratorObject.dataObject
        // Binding goes ahead only if the created holder has the same class as the one stored for
        // this position.
        if (dataObject == null || holder !is GeneralViewHolder || holder.javaClass != viewHolder!!.javaClass) {
            return
        }
        // Once the stored holder is cleared, a later bind of this position stops at the null check
        // above, and the row keeps what it was first given.
        configuratorObject.viewHolder = null
        (holder as GeneralViewHolder).configureItemViewWithObject(dataObject)
        holder.itemView.setOnClickListener { view ->
            (holder as GeneralViewHolder).onItemClick(dataObject)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }
}
