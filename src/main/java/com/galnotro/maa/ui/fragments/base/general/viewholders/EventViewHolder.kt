/*
 * Binds an image, title and subtitle row for a CurrentEvent, showing its photo, English name and a
 * fixed switch-event prompt. linkViewsToLayout must be called first, since binding writes only
 * through the nullable fields; other objects leave the row as it was.
 */
package com.galnotro.maa.ui.fragments.base.general.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.general.GeneralViewHolder

import us.zoom.androidlib.R

abstract class EventViewHolder(itemView: View) : GeneralViewHolder(itemView) {
    internal var image: ImageView? = null
    internal var title: TextView? = null
    internal var subtitle: TextView? = null

    override fun linkViewsToLayout(itemView: View) {
        // The image id comes from the us.zoom.androidlib R class, while title and subtitle use the
        // app's own R class. The view is only found if the inflated layout carries that id.
        image = itemView.findViewById(R.id.image)
        title = itemView.findViewById(com.galnotro.maa.R.id.title)
        subtitle = itemView.findViewById(com.galnotro.maa.R.id.subtitle)
    }

    override fun configureItemViewWithObject(dataObject: Any) {
        if (dataObject is com.galnotro.maa.data.CurrentEvent) {
            image?.apply {
                ImageUtils.loadImage(
                    imageFileName = dataObject.photoUrl(),
                    imageView = this,
                    defResId = -1
                )
            }
            title?.text = dataObject.englishName
            subtitle?.text = "Click here to switch event"
        } else if (dataObject is Toplink.Event) {
        }
    }
}
