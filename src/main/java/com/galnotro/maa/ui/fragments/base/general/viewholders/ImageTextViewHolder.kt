/*
 * Binds an ImageTextObject to a row with an optional image and a text, using the same rules as the
 * checkmark variant but without the checked flag. linkViewsToLayout must fill the cached views
 * before configureItemViewWithObject can set them. Views absent from the layout stay null and are
 * skipped.
 */
package com.galnotro.maa.ui.fragments.base.general.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.ui.fragments.base.general.GeneralViewHolder

/**
 * View Holder for any view linked to the "ImageTextObject" class
 */
abstract class ImageTextViewHolder(itemView: View) : GeneralViewHolder(itemView) {

    internal var imageView: ImageView? = null
    internal var textView: TextView? = null

    override fun linkViewsToLayout(itemView: View) {
        imageView = itemView.findViewById(R.id.image)
        textView = itemView.findViewById(R.id.text)
    }

    override fun configureItemViewWithObject(dataObject: Any) {

        if (dataObject is ImageTextObject) {

            if (imageView != null) {
                imageView?.let {
                    // The image source is chosen in this order: the URL first, then a positive
                    // imageResId, and otherwise the image is set to GONE so it takes no space.
                    if (dataObject.imageUrl != null) {
                        it.visibility = View.VISIBLE
                        ImageUtils.loadImage(it, dataObject.imageUrl, dataObject.placeholderResId)
                    } else if (dataObject.imageResId > 0) {
                        it.visibility = View.VISIBLE
                        it.setImageResource(dataObject.imageResId)
                    } else {
                        it.visibility = View.GONE
                    }
                }
            }

            // textColor is used as a color resource id and applied only when it is positive;
            // otherwise the existing color is kept.
            if (dataObject.textColor > 0) {
                textView?.let {
                    it.setTextColor(App.instance.resources.getColor(dataObject.textColor))
                }
            }
            textView?.text = dataObject.text
        }

    }
}
