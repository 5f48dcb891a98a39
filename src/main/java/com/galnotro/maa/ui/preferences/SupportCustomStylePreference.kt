/*
 * Preference for androidx preference screens that gives its title the same styling as
 * CustomStylePreference whenever its view holder is bound. It also gives the icon view a minimum
 * size of 100 dp in each direction.
 */
package com.galnotro.maa.ui.preferences

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.galnotro.maa.R

open class SupportCustomStylePreference : Preference {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context)


    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val title: TextView = holder.itemView.findViewById(android.R.id.title)
        title.setTextColor(title.context.resources.getColor(R.color.gray_list_item_title))
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                title.context.resources.getDimension(R.dimen.text_size_list_item_title))
        title.isSingleLine = false
        title.setLineSpacing(0f, 1.2f)

        // The bound layout must contain android.R.id.icon; a missing view fails this non-null
        // assignment.
        val icon: ImageView = holder.itemView.findViewById(android.R.id.icon)
        // Density turns dp into pixels and the result is truncated: density 2.0 gives 200 px, and
        // 1.5 gives 150 px.
        icon.minimumHeight = (100 * icon.context.resources.displayMetrics.density).toInt()
        icon.minimumWidth = (100 * icon.context.resources.displayMetrics.density).toInt()
    }

}
