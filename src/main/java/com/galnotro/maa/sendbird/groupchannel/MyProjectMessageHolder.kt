/*
 * Turns a chat message holding a JSON project into a card for a BaseMyCustomMessageHolder.
 * parseMessage decodes the text with Gson into GroupChatAdapter.IdiotObject<Toplink.Project> and
 * shows the photo, title and organizers string in groupChatTextMe. A click from MainActivity is
 * routed through checkUserPermissionAndAccessFeature with "projects:access". The lambda it passes
 * builds ProjectDetailsFragment from the project's id, title and photoUrl, shows it and tracks the
 * "Project" label. Nothing changes when the decoded `object` is null.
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

internal class MyProjectMessageHolder(itemView: View) : BaseMyCustomMessageHolder(itemView) {

    private val projectImage: ImageView = itemView.findViewById(R.id.project_image)
    private val projectName: TextView = itemView.findViewById(R.id.project_name)
    private val projectOrganizers: TextView = itemView.findViewById(R.id.project_organizers)

    override fun parseMessage(context: Context?, message: UserMessage) {
        val type = object : TypeToken<GroupChatAdapter.IdiotObject<Toplink.Project>>() {}.type
        val project = Gson().fromJson<GroupChatAdapter.IdiotObject<Toplink.Project>>(message.message, type).`object`

        if (project != null) {
            // photoUrl is passed directly to the image loader, with no null check here.
            SendbirdImageUtils.displayImageFromUrl(
                    context,
                    project.photoUrl,
                    projectImage,
                    null
            )
            projectName.text = project.title
            projectOrganizers.text = project.organizers

            // A null context skips tinting, so both texts keep their current color.
            context?.resources?.getColor(R.color.groupChatTextMe)?.let {
                projectName.setTextColor(it)
                projectOrganizers.setTextColor(it)
            }

            itemView.setOnClickListener {
                if (context is MainActivity) {
                    context.checkUserPermissionAndAccessFeature("projects:access", "Initiatives") {
                        // The id, title and photoUrl come straight from the decoded project; the
                        // fourth argument is null.
                        val fragment = ProjectDetailsFragment.newInstance(
                                context,
                                project.id,
                                project.title,
                                null,
                                project.photoUrl
                        )
                        (context as? MainActivity)?.showDetail(fragment, false)

                        context.trackOpenAttachment("Project", project.title)
                    }
                }
            }
        }
    }
}
