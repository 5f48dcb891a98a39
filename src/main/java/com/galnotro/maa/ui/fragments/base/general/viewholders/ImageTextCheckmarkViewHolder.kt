/*
 * Binds an ImageTextObject to a row with an optional image, a text, and a checkmark/arrow pair
 * whose visibility follows the object's checked flag. linkViewsToLayout caches the views, and
 * configureItemViewWithObject works only through those cached fields, so the first must run on the
 * item view before the second can show anything. Any view missing from the layout stays null, and
 * that part of the binding is skipped. Objects of any other type leave the row untouched.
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
 * View Holder for any view linked to the "ImageTextObject" class, with a checkmark or an arrow
 */
abstract class ImageTextCheckmarkViewHolder(itemView: View) : GeneralViewHolder(itemView) {

    internal var imageView: ImageView? = null
    internal var imageViewArrow: ImageView? = null
    internal var imageViewcheckmark: ImageView? = null
    internal var textView: TextView? = null

    /**
     * findViewById returns null when the layout has no view with that id, so a layout without an
     * image or without the arrow/checkmark pair simply drops those parts of the binding.
     */
    override fun linkViewsToLayout(itemView: View) {
        imageView = itemView.findViewById(R.id.image)
        imageViewArrow = itemView.findViewById(R.id.arrow)
        imageViewcheckmark = itemView.findViewById(R.id.checkmark)
        textView = itemView.findViewById(R.id.text)
    }

    override fun configureItemViewWithObject(dataObject: Any) {

        if (dataObject is ImageTextObject) {

            if (imageView != null) {
                // The URL takes priority over the resource id. With no URL and an imageResId of 0
                // or below, the image is hidden: for example, imageUrl = null and imageResId = 0
                // gives GONE.
                if (dataObject.imageUrl != null) {
                    imageView?.let {
                        it.visibility = View.VISIBLE
                        ImageUtils.loadImage(it, dataObject.imageUrl, dataObject.placeholderResId)
                    }
                } else if (dataObject.imageResId > 0) {
                    imageView?.let {
                        it.visibility = View.VISIBLE
                    }
                    imageView?.setImageResource(dataObject.imageResId)
                } else {
                    imageView?.let {
                        it.visibility = View.GONE
                    }
                }
            }

            // Both views must be present; if either one is missing, neither visibility is changed.
            if (imageViewArrow != null && imageViewcheckmark != null) {
                if (dataObject.checked) {
                    imageViewcheckmark?.let {
                        it.visibility = View.VISIBLE
                    }
                    imageViewArrow?.let {
                        it.visibility = View.GONE
                    }
                } else {
                    imageViewcheckmark?.let {
                        it.visibility = View.GONE
                    }
                    imageViewArrow?.let {
                        it.visibility = View.VISIBLE
                    }
                }
            }

            // A textColor of 0 or less means no color is given, and the text keeps whatever color
            // the view already has.
            if (dataObject.textColor > 0) {
                textView?.let {
                    it.setTextColor(App.instance.resources.getColor(dataObject.textColor))
                }
            }
            textView?.text = dataObject.text
        }

    }
}
