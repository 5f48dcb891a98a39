/*
 * Turns a chat message holding a JSON member into a card for a BaseMyCustomMessageHolder.
 * parseMessage decodes the text through Gson into GroupChatAdapter.IdiotObject<Toplink.Member>,
 * then fills the photo, the name and a "position, organization" line, tinted with groupChatTextMe.
 * A click inside MainActivity goes through checkUserPermissionAndAccessFeature. The lambda it
 * receives opens MemberDetailFragment for member.id and calls trackOpenAttachment with the "User"
 * label. A null decoded `object` leaves the views and the listener untouched.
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
import com.galnotro.maa.common.checkUserPermissionAndAccessFeature
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.sendbird.utils.SendbirdImageUtils
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

internal class MyMemberMessageHolder(itemView: View) : BaseMyCustomMessageHolder(itemView) {

    private val memberImage: ImageView = itemView.findViewById(R.id.member_image)
    private val memberName: TextView = itemView.findViewById(R.id.member_name)
    private val memberPosition: TextView = itemView.findViewById(R.id.member_position)

    override fun parseMessage(context: Context?, message: UserMessage) {
        val type = object : TypeToken<GroupChatAdapter.IdiotObject<Toplink.Member>>() {}.type
        val member = Gson().fromJson<GroupChatAdapter.IdiotObject<Toplink.Member>>(message.message, type).`object`

        if (member != null) {
            SendbirdImageUtils.displayImageFromUrl(
                    context,
                    member.thumbnail_url,
                    memberImage,
                    null
            )
            memberName.text = member.name
            // positionTitle() and organizationName are joined with a comma and a space.
            memberPosition.text = "${member.positionTitle()}, ${member.organizationName}"

            // With a null context the safe-call chain skips tinting, so both texts keep their
            // current color.
            context?.resources?.getColor(R.color.groupChatTextMe)?.let {
                memberName.setTextColor(it)
                memberPosition.setTextColor(it)
            }

            itemView.setOnClickListener {
                if (context is MainActivity) {
                    // Navigation and tracking are handed over as a lambda. Whether they run is
                    // decided by checkUserPermissionAndAccessFeature with the "people:access" key
                    // and the "Participants" label.
                    context.checkUserPermissionAndAccessFeature("people:access", "Participants") {
                        val fragment = MemberDetailFragment.newInstance(member.id)
                        (context as? MainActivity)?.showDetail(fragment, false)

                        context.trackOpenAttachment("User", member.name)
                    }
                }
            }
        }
    }
}
