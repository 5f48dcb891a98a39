/*
 * Turns a JSON event message into a card for a BaseOtherCustomMessageHolder, following the same
 * steps as MyEventMessageHolder. parseMessage decodes message.message through Gson into
 * GroupChatAdapter.IdiotObject<Toplink.Event>. It fills the image, the name and a "location,
 * country, period" line. The text is tinted with groupChatTextOther instead of groupChatTextMe. A
 * click listener opens EventDetailsFragment in MainActivity. When the decoded `object` is null,
 * the views and listener are left untouched.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sendbird.android.UserMessage
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.utils.SendbirdImageUtils
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment
import java.text.SimpleDateFormat

class OtherEventMessageHolder(itemView: View) : BaseOtherCustomMessageHolder(itemView) {
    private val eventImage: ImageView = itemView.findViewById(R.id.event_image)
    private val eventName: TextView = itemView.findViewById(R.id.test_event_name)
    private val eventDescription: TextView = itemView.findViewById(R.id.event_description)

    override fun parseMessage(context: Context?, message: UserMessage) {
        val type = object : TypeToken<GroupChatAdapter.IdiotObject<Toplink.Event>>() {}.type
        val event = Gson().fromJson<GroupChatAdapter.IdiotObject<Toplink.Event>>(message.message, type).`object`
        if (event != null) {
            // The image is loaded only when photoUrl() is non-null; otherwise eventImage keeps its
            // current content.
            event.photoUrl()?.let {
                SendbirdImageUtils.displayImageFromUrl(
                        context,
                        it,
                        eventImage,
                        null
                )
            }
            eventName.text = event.name

            // Kotlin == on a nullable String is null-safe, so a null format falls through to the
            // city branch.
            val location = if (event.format == "Virtual") {
                App.instance.getString(R.string.virtual_event_location_text)
            } else {
                event.city
            }
            // Dates are parsed with the yyyy-MM-dd pattern in LocaleUtils.locale. A null date
            // skips parsing and reaches getEventPeriod as null.
            val format = SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale)
            val startDate = event.startDate?.let { format.parse(it) }
            val endDate = event.endDate?.let { format.parse(it) }
            val eventPeriod = EventDetailsFragment.getEventPeriod(startDate, endDate)
            eventDescription.text = "$location, ${event.country}, $eventPeriod"

            // This color is the only visual difference from MyEventMessageHolder; a null context
            // skips it.
            context?.resources?.getColor(R.color.groupChatTextOther)?.let {
                eventName.setTextColor(it)
                eventDescription.setTextColor(it)
            }

            // Outside MainActivity a click does nothing. Inside it, the event opens with no
            // permission check and is tracked as "Event".
            itemView.setOnClickListener {
                if (context is MainActivity) {
                    val fragment = EventDetailsFragment.newInstance(event)
                    context.showDetail(fragment, false)

                    context.trackOpenAttachment("Event", event.name)
                }
            }
        }
    }

}
