/*
 * Binds an event card row to either a CurrentEvent or a Toplink.Event, filling a name label, a
 * second text line, a registration badge and a background image. linkViewsToLayout has to run
 * before configureItemViewWithObject, because binding writes only through the nullable view fields
 * and skips any view that is still null. Objects of other types leave the views as they were.
 */
package com.galnotro.maa.ui.fragments.base.general.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.general.GeneralViewHolder
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment

abstract class EventCardViewHolder(itemView: View) : GeneralViewHolder(itemView) {
    var nameTV: TextView? = null
    var dateTV: TextView? = null
    var registeredTV: TextView? = null
    var image: ImageView? = null

    /**
     * Each lookup leaves its field null when the id is not in the inflated layout, and binding
     * then skips that view.
     */
    override fun linkViewsToLayout(itemView: View) {
        nameTV = itemView.findViewById(R.id.event_name_tv)
        dateTV = itemView.findViewById(R.id.event_date_tv)
        registeredTV = itemView.findViewById(R.id.test_registered)
        image = itemView.findViewById(R.id.background_image)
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
            nameTV?.text = dataObject.englishName
            // For the current event, the second line shows a fixed prompt in place of a date.
            dateTV?.text = "Click here to switch event"
            // The badge is shown only when this check on the event id returns true; otherwise it
            // is set to GONE so it takes no space.
            val isRegistered = Toplink.Event.isRegisteredEventIfWeDontHaveRegistrationsObject(dataObject.id)
            if (isRegistered) registeredTV?.visibility = View.VISIBLE
            else registeredTV?.visibility = View.GONE
        } else if (dataObject is Toplink.Event) {
            val event: Toplink.Event = dataObject
            nameTV?.text = event.englishName
            val eventPeriod = EventDetailsFragment.getEventPeriod(eventDetails = event)
            // Virtual events show a localized location text instead of the city, which may be null
            // or blank. For example, city "Paris" with period P gives "Paris, P", while a blank
            // city gives just P.
            val eventCityStr = if (event.format == "Virtual") {
                App.instance.getString(R.string.virtual_event_location_text)
            } else {
                event.city
            }
            if (!eventCityStr.isNullOrBlank()) {
                dateTV?.text = "$eventCityStr, $eventPeriod"
            } else {
                dateTV?.text = eventPeriod
            }
            image?.apply { ImageUtils.loadEventCardBackground(event.photoUrl(), this) }

            // A null status hides the badge. Otherwise the event's own text replaces the badge
            // text, whereas the CurrentEvent branch only toggles visibility and keeps whatever
            // text the layout holds.
            val registrationStatusText = event.registrationStatusToDisplay
            if (registrationStatusText != null) {
                registeredTV?.visibility = View.VISIBLE
                registeredTV?.text = registrationStatusText
            } else {
                registeredTV?.visibility = View.GONE
            }
        }
    }
}
