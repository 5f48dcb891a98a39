/*
 * Preference for the framework preference screens that restyles its title after the standard bind:
 * gray color, a size from a dimension resource, wrapping onto several lines, and 1.2 line spacing.
 */
package com.galnotro.maa.ui.preferences

import android.content.Context
import android.preference.Preference
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.galnotro.maa.R

open class CustomStylePreference : Preference {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context)


    override fun onBindView(view: View) {
        super.onBindView(view)

        val title: TextView = view.findViewById(android.R.id.title)
        title.setTextColor(title.context.resources.getColor(R.color.gray_list_item_title))
        // getDimension already returns pixels for the current display, so the size is set in raw
        // pixel units and not scaled again as sp.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.context.resources.getDimension(R.dimen.text_size_list_item_title))
        title.isSingleLine = false
        title.setLineSpacing(0f, 1.2f)
    }
}
