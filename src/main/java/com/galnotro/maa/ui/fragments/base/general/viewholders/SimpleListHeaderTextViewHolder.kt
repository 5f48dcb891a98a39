package com.galnotro.maa.ui.fragments.base.general.viewholders

import android.view.View
import android.widget.TextView
import com.galnotro.maa.R
import com.galnotro.maa.ui.fragments.base.general.GeneralViewHolder

/**
 * View Holder for a list header showing the text of an "ImageTextObject"
 */
class SimpleListHeaderTextViewHolder(itemView: View) : GeneralViewHolder(itemView) {

    internal var textView: TextView? = null

    override fun linkViewsToLayout(itemView: View) {
        textView = itemView.findViewById(R.id.text)
    }

    /**
     * Only the text is bound. Objects that are not an ImageTextObject leave the header as it was.
     */
    override fun configureItemViewWithObject(dataObject: Any) {
        if (dataObject is ImageTextObject) {
            textView?.text = dataObject.text
        }
    }

    override fun onItemClick(dataObject: Any) {
        // Nothing to do here
    }
}
