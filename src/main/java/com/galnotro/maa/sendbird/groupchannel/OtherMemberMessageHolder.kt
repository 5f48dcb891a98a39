/*
 * Renders a chat message from another member whose text is JSON holding a Toplink.Member inside a
 * GroupChatAdapter.IdiotObject wrapper. The parseMessage override decodes the payload, fills the
 * image, name and position views, tints both texts, and sets a row tap. The tap opens
 * MemberDetailFragment in MainActivity and then records the open through
 * BaseMyCustomMessageHolder.trackOpenAttachment.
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

class OtherMemberMessageHolder(itemView: View) : BaseOtherCustomMessageHolder(itemView) {

    private val memberImage: ImageView = itemView.findViewById(R.id.member_image)
    private val memberName: TextView = itemView.findViewById(R.id.member_name)
    private val memberPosition: TextView = itemView.findViewById(R.id.member_position)

    override fun parseMessage(context: Context?, message: UserMessage) {
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic argument at runtime, so Gson builds
        // the payload's object as a Toplink.Member rather than a plain map.
        val objectType = object : TypeToken<GroupChatAdapter.IdiotObject<Toplink.Member>>() {}.type
        val parsedMessage = gson.fromJson<GroupChatAdapter.IdiotObject<Toplink.Member>>(message.message, objectType)
        val member = parsedMessage.`object`

        // With no member in the payload, nothing below runs, and the views and click listener keep
        // whatever they held before.
        member?.let { currentMember ->
            SendbirdImageUtils.displayImageFromUrl(
                context,
                currentMember.thumbnail_url,
                memberImage,
                null
            )
            memberName.text = currentMember.name
            // Example: a position title of Director and an organization of Lab show as "Director,
            // Lab"; a null part appears as the text null.
            memberPosition.text = "${currentMember.positionTitle()}, ${currentMember.organizationName}"

            // A null context skips tinting, which leaves the layout's own colors.
            context?.resources?.getColor(R.color.groupChatTextOther)
                ?.let { color ->
                    memberName.setTextColor(color)
                    memberPosition.setTextColor(color)
                }

            itemView.setOnClickListener {
                if (context is MainActivity) {
                    // The detail screen and tracking run only inside the block given to the
                    // people:access check, and only when the context is a MainActivity.
                    context.checkUserPermissionAndAccessFeature("people:access", "Participants") {
                        val detailFragment = MemberDetailFragment.newInstance(
                            currentMember.id
                        )
                        context.showDetail(detailFragment, false)
                        BaseMyCustomMessageHolder.trackOpenAttachment(context,"User",currentMember.name)
                    }
                }
            }
        }
    }
}
