/*
 * Turns a chat message holding a JSON session into a card for a BaseMyCustomMessageHolder.
 * parseMessage decodes the text through Gson into GroupChatAdapter.IdiotObject<Toplink.Session>.
 * It shows the thumbnail, the name and a start–end time line, tinted with groupChatTextMe. A click
 * from MainActivity opens SessionDetailFragment straight away, with no permission check, and
 * tracks the "Session" label. A null decoded `object` leaves the card and its listener unchanged.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sendbird.android.UserMessage
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.utils.SendbirdImageUtils
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment

internal class MySessionMessageHolder(itemView: View) : BaseMyCustomMessageHolder(itemView) {

    private val sessionImage: ImageView = itemView.findViewById(R.id.session_image)
    private val sessionName: TextView = itemView.findViewById(R.id.session_name)
    private val sessionDate: TextView = itemView.findViewById(R.id.session_date)

    override fun parseMessage(context: Context?, message: UserMessage) {
        val type = object : TypeToken<GroupChatAdapter.IdiotObject<Toplink.Session>>() {}.type
        val session = Gson().fromJson<GroupChatAdapter.IdiotObject<Toplink.Session>>(message.message, type).`object`

        if (session != null) {
            SendbirdImageUtils.displayImageFromUrl(
                    context,
                    session.thumbnailUrl,
                    sessionImage,
                    null
            )
            sessionName.text = session.name
            // The date line is made visible on every bind with a decoded session, before its text
            // is set.
            sessionDate.visibility = View.VISIBLE
            // The start uses the full weekday, two-digit day, short month and 24-hour time. The
            // end shows only HH:mm, giving text that ends like "14:00 - 15:30", so the end's day
            // never appears.
            val startDatetime = Utils.formatLocalDateTIme(session.startDatetime, "EEEE dd MMM, HH:mm")
            val endDatetime = Utils.formatLocalDateTIme(session.endDatetime, "HH:mm")
            sessionDate.text = "$startDatetime - $endDatetime"

            // Tinting is skipped when the context is null.
            context?.resources?.getColor(R.color.groupChatTextMe)?.let {
                sessionName.setTextColor(it)
                sessionDate.setTextColor(it)
            }

            itemView.setOnClickListener {
                if (context is MainActivity) {
                    // Both the session's and its event's ids and names are forwarded, so the
                    // detail screen gets the parent event as well.
                    val fragment = SessionDetailFragment.newInstance(
                            session.id,
                            session.name,
                            session.eventId,
                            session.eventName
                    )
                    (context as? MainActivity)?.showDetail(fragment, false)

                    context.trackOpenAttachment("Session", session.name)
                }
            }
        }
    }
}
