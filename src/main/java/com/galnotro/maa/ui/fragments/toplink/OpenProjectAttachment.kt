/*
 * Opens a project attached to a post in the project detail screen, then records an analytics event
 * about the attachment and its post.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class OpenProjectAttachment(
    private val content: Toplink.Point.Content,
    private val owner: BaseNewsfeedFragment,
    private val discussion: Toplink.Discussion
) : () -> Unit {
    override fun invoke() {
        // Throws ClassCastException unless the content body is a Toplink.Project.
        val item = content.body as Toplink.Project
        // The fourth argument is null, and the photo comes from photoUrlToLoadIfAny.
        val detail = ProjectDetailsFragment.newInstance(owner.context,
                item.id, item.title, null, item.photoUrlToLoadIfAny)
        (owner.activity as? MainActivity)?.showDetail(detail, false)
        // Tracking runs even when no MainActivity shows the screen. isSubpoint is true when the
        // discussion has a parent point, and a missing point or container is sent as null.
        Tracker.track(owner.context, "Open attachment",
                "source", "Post",
                "isSubpoint", discussion.parent_point != null,
                "pointId", discussion.point?.id,
                "attachmentType", "Project",
                "attachmentName", item.name,
                "parentId", discussion.parent_point?.id,
                "entityId", discussion.container?.id,
                "entityType", discussion.container?.mixpanelType,
                "entityName", discussion.container?.name)
    }
}
