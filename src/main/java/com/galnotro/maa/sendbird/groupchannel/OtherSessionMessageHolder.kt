/*
 * Renders a chat message from another member whose text is JSON holding a Toplink.Session inside a
 * GroupChatAdapter.IdiotObject wrapper. The parseMessage override decodes the payload, loads the
 * thumbnail, shows the name and a start–end time line, and tints both texts. Unlike the member and
 * project holders, the tap opens SessionDetailFragment directly with no permission wrapper, then
 * records the open with the session name.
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

class OtherSessionMessageHolder(itemView: View) : BaseOtherCustomMessageHolder(itemView) {
    private val sessionImage: ImageView = itemView.findViewById(R.id.session_image)
    private val sessionName: TextView = itemView.findViewById(R.id.session_name)
    private val sessionDate: TextView = itemView.findViewById(R.id.session_date)

    override fun parseMessage(context: Context?, message: UserMessage) {
        val gson = Gson()
        // The TypeToken subclass keeps the generic argument, so Gson decodes the inner object as
        // Toplink.Session.
        val objectType = object : TypeToken<GroupChatAdapter.IdiotObject<Toplink.Session>>() {}.type
        val parsedMessage = gson.fromJson<GroupChatAdapter.IdiotObject<Toplink.Session>>(message.message, objectType)
        val session = parsedMessage.`object`


        // A payload without a session changes nothing, and the date view keeps its previous
        // visibility and text.
        session?.let { currentSession ->
            SendbirdImageUtils.displayImageFromUrl(
                context,
                currentSession.thumbnailUrl,
                sessionImage,
                null
            )
            sessionName.text = currentSession.name

            // The date view is shown again on each bind that has a session, in case it was hidden
            // before.
            sessionDate.visibility = View.VISIBLE
            // With these two patterns, a Tuesday session from 14:00 to 15:30 reads "Tuesday 05
            // Mar, 14:00 - 15:30". The end shows only the time, so a session that ends on another
            // day gives no end date.
            val startDateTime: String =
                Utils.formatLocalDateTIme(currentSession.startDatetime, "EEEE dd MMM, HH:mm")
            val endDateTime: String =
                Utils.formatLocalDateTIme(currentSession.endDatetime, "HH:mm")
            val sessionInterval = "$startDateTime - $endDateTime"
            sessionDate.text = sessionInterval
            // The value is null when the context is null, and then no tint is applied.
            val textYellow = context?.resources?.getColor(R.color.groupChatTextOther)
            textYellow?.let {
                sessionName.setTextColor(it)
                sessionDate.setTextColor(it)
            }

            itemView.setOnClickListener {
                if (context is MainActivity) {
                    // The session and its event are passed by both ID and name.
                    val detailFragment = SessionDetailFragment.newInstance(
                        currentSession.id,
                        currentSession.name,
                        currentSession.eventId,
                        currentSession.eventName
                    )
                    context.showDetail(detailFragment, false)
                    BaseMyCustomMessageHolder.trackOpenAttachment(context,"Session",currentSession.name)
                }
            }
        }
    }
}
