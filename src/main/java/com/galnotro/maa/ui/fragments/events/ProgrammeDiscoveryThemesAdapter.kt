/*
 * Base adapter for theme cards. It binds each theme's image, name and session count, paints a
 * colored strip from the theme's color, and leaves the click action to subclasses through
 * onItemClick. The class is abstract, so only subclasses that supply onItemClick can be created.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils.loadImage
import com.galnotro.maa.common.ToplinkUtils.inflate
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink

abstract class ProgrammeDiscoveryThemesAdapter(list: ArrayList<Toplink.Theme>?):
    RecyclerViewArrayListAdapter<Toplink.Theme, ProgrammeDiscoveryThemesAdapter.ThemeViewHolder>(list) {

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int) = ThemeViewHolder(parent.inflate(R.layout.theme_card))

    override fun onBindViewHolder(holder: ThemeViewHolder,
                                  position: Int) {
        data?.get(position)?.let { theme ->
            val placeholder = R.drawable.event_card_placeholder
            // Records whether a URL was handed to loadImage. Without one, because the URL was null
            // or empty, the placeholder is set directly.
            var load = false
            theme.photoUrlIfAny?.takeIf { it.isNotEmpty() }?.let {
                load = true
                holder.themeImage.loadImage(it, placeholder, placeholder)
            }
            if(!load)
                holder.themeImage.setImageResource(placeholder)
            holder.name.text = theme.name
            holder.nrOfSessions.text = "${theme.nrOfSessions} sessions"
            // The listener captures the theme bound at this call, so a recycled holder reports the
            // theme of its current row.
            holder.itemView.setOnClickListener { onItemClick(theme) }

            // A null color, or a string that Color.parseColor rejects by throwing, falls back to
            // Color.BLUE.
            val color = theme.color?.let { try {Color.parseColor(it)} catch (_: Throwable){Color.BLUE} } ?: Color.BLUE
            // Only the two bottom corners are rounded, 16 px each, and the top corners stay
            // square.
            val rectAdjust = ShapeAppearanceModel.builder()
                .setBottomLeftCorner(CornerFamily.ROUNDED, 16f)
                .setBottomRightCorner(CornerFamily.ROUNDED, 16f)
                .build()
            // A fresh drawable is built on every bind, so the strip always carries the bound
            // theme's color.
            val back: MaterialShapeDrawable = MaterialShapeDrawable(rectAdjust)
            back.fillColor = ColorStateList.valueOf(color)
            holder.topColor.background = back
        }
    }

    class ThemeViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var themeImage: ImageView = itemView.findViewById(R.id.theme_image)
        var name: TextView = itemView.findViewById(R.id.theme_name)
        var nrOfSessions: TextView = itemView.findViewById(R.id.theme_nr_of_sessions)
        var topColor: View = itemView.findViewById(R.id.top_color_label)
    }

    /**
     * Called with the theme whose card was tapped.
     */
    protected abstract fun onItemClick(theme: Toplink.Theme)
}
