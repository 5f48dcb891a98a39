/*
 * Base holder for general list rows. Its constructor calls linkViewsToLayout, so a subclass finds
 * its views there before it is configured or clicked.
 */
package com.galnotro.maa.ui.fragments.base.general

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class GeneralViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    init {
        linkViewsToLayout(itemView)
    }

    abstract fun linkViewsToLayout(itemView: View)
    abstract fun configureItemViewWithObject(dataObject: Any)
    abstract fun onItemClick(dataObject: Any)
}
