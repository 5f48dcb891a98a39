/*
 * Renders a chat message from another member whose text is JSON holding a Toplink.Project inside a
 * GroupChatAdapter.IdiotObject wrapper. The parseMessage override decodes the payload, loads the
 * project photo, shows the title and organizers in the other-member color, and sets a row tap.
 * Inside the projects:access permission block, the tap opens ProjectDetailsFragment in
 * MainActivity and records the open with the project title.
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
import com.galnotro.maa.ui.fragments.toplink.ProjectDetailsFragment

class OtherProjectMessageHolder(itemView: View) : BaseOtherCustomMessageHolder(itemView) {
    private val projectImage: ImageView = itemView.findViewById(R.id.project_image)
    private val projectName: TextView = itemView.findViewById(R.id.project_name)
    private val projectOrganizers: TextView = itemView.findViewById(R.id.project_organizers)

    override fun parseMessage(context: Context?, message: UserMessage) {
        val gson = Gson()
        // The TypeToken subclass carries the generic type so Gson decodes the inner object as
        // Toplink.Project.
        val objectType = object : TypeToken<GroupChatAdapter.IdiotObject<Toplink.Project>>() {}.type
        val parsedMessage = gson.fromJson<GroupChatAdapter.IdiotObject<Toplink.Project>>(message.message, objectType)
        val project = parsedMessage.`object`

        // A payload without a project leaves every view and listener as it was.
        project?.let { currentProject ->
            SendbirdImageUtils.displayImageFromUrl(
                context,
                currentProject.photoUrl,
                projectImage,
                null
            )

            projectName.text = currentProject.title
            // Organizers are shown exactly as received, with no formatting.
            projectOrganizers.text = currentProject.organizers

            // If the context is null, no color is resolved and the text keeps its layout color.
            context?.resources?.getColor(R.color.groupChatTextOther)
                ?.let { color ->
                    projectName.setTextColor(color)
                    projectOrganizers.setTextColor(color)
                }

            // The listener captures this project, so each bind replaces it with the current
            // message's project.
            itemView.setOnClickListener {
                if (context is MainActivity) {
                    context.checkUserPermissionAndAccessFeature("projects:access", "Initiatives") {
                        // The photo URL shown in the thumbnail is passed on to the detail screen,
                        // with null in the fourth argument.
                        val detailFragment = ProjectDetailsFragment.newInstance(
                            context,
                            currentProject.id,
                            currentProject.title,
                            null,
                            currentProject.photoUrl)


                        context.showDetail(detailFragment, false)
                        BaseMyCustomMessageHolder.trackOpenAttachment(context,"Project",currentProject.title)
                    }
                }
            }
        }
    }
}
