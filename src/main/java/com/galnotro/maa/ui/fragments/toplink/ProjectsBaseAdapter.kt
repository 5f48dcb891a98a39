/*
 * Turns a list of Toplink projects into RecyclerView rows: each concrete subclass shows one card
 * style, and all subclasses share an empty-content placeholder. getItemViewType returns
 * TYPE_EMPTY_CONTENT for the EMPTY_CONTENT sentinel and the subclass's getItemType() for every
 * other row. onCreateViewHolder turns that type into a layout and a matching private holder, and
 * onBindViewHolder switches on the same type to cast that holder and fill it from the project.
 * Type, layout and holder class must stay paired across both methods, because every bind branch
 * casts without checking. Taps on non-placeholder rows are passed to the subclass through
 * onProjectClick.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder

/**
 * Subclasses supply the single card type they display and the click handling, while the project
 * list goes to RecyclerViewArrayListAdapter and is read here through the inherited data property.
 */
abstract class ProjectsBaseAdapter(list: ArrayList<Toplink.Project>? = null) :
    RecyclerViewArrayListAdapter<Toplink.Project, RecyclerView.ViewHolder>(list) {

    /**
     * View-type codes shared by onCreateViewHolder and onBindViewHolder, so they must stay
     * distinct; the placeholder uses -1, outside the 0 to 10 range of the card styles.
     */
    companion object {
        const val TYPE_FEATURED_PROJECTS = 0
        const val TYPE_PROJECTS_FOR_A_TOPIC = 1
        const val TYPE_FORUM_PROJECTS = 2
        const val TYPE_MY_PROJECTS = 3
        const val TYPE_RECOMMENDED_PROJECTS = 4
        const val TYPE_FORUM_PROJECTS_DISCOVER_STYLE = 5
        const val TYPE_RECOMMENDED_PROJECTS_DISCOVER_STYLE = 6
        const val TYPE_FEATURED_PROJECTS_DISCOVER_STYLE = 7
        const val TYPE_FORUM_PROJECTS_PROJECT_DETAILS_STYLE = 8
        const val TYPE_EVENT_PROJECT = 9
        const val TYPE_PROGRAMME_DISCOVERY_STYLE = 10

        const val TYPE_EMPTY_CONTENT = -1

    }


    /**
     * Returned for every row that is not the placeholder, so one adapter instance draws all its
     * projects in the same style.
     */
    abstract fun getItemType(): Int
    /**
     * Called from a row's click listener with the project bound to that row, and never for the
     * placeholder.
     */
    abstract fun onProjectClick(project: Toplink.Project)

    /**
     * A distinct Project whose fields merely equal the sentinel still gets the subclass's card
     * type, and the !! throws if the adapter holds no list.
     */
    open override fun getItemViewType(position: Int): Int {
        // the empty-content placeholder is matched by identity
        return if (data!![position] === Toplink.Project.EMPTY_CONTENT) TYPE_EMPTY_CONTENT else getItemType()
    }


    /**
     * Each row is inflated with attachToRoot false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // The placeholder's root is forced to VISIBLE whatever visibility its layout declares.
            TYPE_EMPTY_CONTENT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.empty_feed_view, parent, false).apply {
                        visibility = View.VISIBLE
                    }
                EmptyContentViewHolder(view)
            }
            TYPE_FEATURED_PROJECTS -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.project_featured_list_item, parent, false)
                FeaturedProjectsViewHolder(view)
            }
            TYPE_FEATURED_PROJECTS_DISCOVER_STYLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.project_featured_list_item_discover_style, parent, false)
                FeaturedProjectsDiscoverStyleViewHolder(view)
            }
            TYPE_FORUM_PROJECTS_DISCOVER_STYLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.project_forum_discover_style_list_item, parent, false)
                ForumProjectsDiscoverStyleViewHolder(view)
            }
            TYPE_RECOMMENDED_PROJECTS_DISCOVER_STYLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.project_recommended_discover_style_list_item, parent, false)
                RecommendedProjectsDiscoverStyleViewHolder(view)
            }
            // Both types share the plain list layout and holder, and the bind step differs only in
            // what fills the two subtitles.
            TYPE_PROJECTS_FOR_A_TOPIC, TYPE_MY_PROJECTS -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.project_list_item, parent, false)
                ProjectForATopicViewHolder(view)
            }
            // Reuses the discover-style forum layout and holder, and the bind branch then hides
            // subtitle1 for this type.
            TYPE_FORUM_PROJECTS_PROJECT_DETAILS_STYLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.project_forum_discover_style_list_item, parent, false)
                ForumProjectsDiscoverStyleViewHolder(view)
            }
            TYPE_EVENT_PROJECT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.projects_list_item_new, parent, false)
                EventProjectViewHolder(view)
            }
            TYPE_FORUM_PROJECTS -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.project_forum_list_item, parent, false)
                ForumProjectsViewHolder(view)
            }
            TYPE_RECOMMENDED_PROJECTS -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.project_recommended_list_item, parent, false)
                RecommendedProjectsViewHolder(view)
            }
            TYPE_PROGRAMME_DISCOVERY_STYLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.projects_list_item_programme_discovery, parent, false)
                ProgrammeDiscoveryViewHolder(view)
            }
            else -> {
                 EmptyContentViewHolder(View(parent.context))
            }
        }
    }

    /**
     * Re-derives the view type from the row so each branch can cast the holder to the class
     * onCreateViewHolder built for that type; a null list or a null entry skips binding and the
     * click listener entirely.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        data?.get(position)?.let{ item->
            when (getItemViewType(position)) {
                TYPE_EMPTY_CONTENT->{
                    (holder as EmptyContentViewHolder).textView.setText(R.string.no_content_do_display)

                }

                // FeaturedProjectsDiscoverStyleViewHolder extends FeaturedProjectsViewHolder, so a
                // single cast covers both types.
                TYPE_FEATURED_PROJECTS,
                TYPE_FEATURED_PROJECTS_DISCOVER_STYLE -> {
                    (holder as FeaturedProjectsViewHolder).apply {
                        title.text = item.displayName
                        subtitle1.text = item.subtitle1
                        // In the discover style, subtitle1 is first set from subtitle1 and then
                        // overwritten with subtitle2WithBullets.
                        if (holder is FeaturedProjectsDiscoverStyleViewHolder) {
                            subtitle1.text = item.subtitle2WithBullets
                        }
                        ImageUtils.loadImage(
                            backgroundImage,
                            item.photoUrlToLoadIfAny,
                            R.drawable.project_placeholder,
                            R.drawable.project_placeholder
                        )

                        // isVisible = false sets the icon to GONE, so the icon takes no space on
                        // projects that are not forum projects.
                        forumIcon.isVisible = item.isForumProject
                    }
                }

                // The fields are swapped: the first subtitle view shows subtitle2 and the second
                // shows subtitle1, the same order TYPE_RECOMMENDED_PROJECTS uses.
                TYPE_PROJECTS_FOR_A_TOPIC -> {
                    (holder as ProjectForATopicViewHolder).apply {
                        title.text = item.displayName
                        subtitle1.text = item.subtitle2
                        subtitle2.text = item.subtitle1
                        ImageUtils.loadImage(
                            image,
                            item.photoUrlToLoadIfAny,
                            R.drawable.project_placeholder,
                            R.drawable.project_placeholder
                        )
                    }
                }
                TYPE_FORUM_PROJECTS_DISCOVER_STYLE,
                TYPE_FORUM_PROJECTS_PROJECT_DETAILS_STYLE -> {
                    (holder as ForumProjectsDiscoverStyleViewHolder).apply {
                        title.text = item.displayName

                        // The else branch does not have to restore visibility, because
                        // RecyclerView reuses holders only within one view type, so a
                        // details-style holder is never rebound as discover style.
                        if (getItemViewType(position) == TYPE_FORUM_PROJECTS_PROJECT_DETAILS_STYLE) {
                            subtitle1.isVisible = false
                        } else {
                            subtitle1.text = item.subtitle1
                        }

                        ImageUtils.loadImage(
                            image,
                            item.photoUrlToLoadIfAny,
                            R.drawable.project_placeholder,
                            R.drawable.project_placeholder
                        )
                        forumIcon.isVisible = item.isForumProject
                    }
                }
                TYPE_EVENT_PROJECT -> {
                    (holder as EventProjectViewHolder).apply {
                        title.text = item.displayName
                        // Falls back to subtitle2 when subtitle1 is null, empty or only
                        // whitespace; for example, subtitle1 " " with subtitle2 "Open call" shows
                        // "Open call".
                        subtitle.text = item.subtitle1.takeIf { it?.isNotBlank() == true }
                            ?: item.subtitle2
                        // This branch, like the programme branch, adds a rounded-corners
                        // transformation with 20f, while the other branches load the image
                        // plainly.
                        ImageUtils.loadImage(
                            image,
                            item.photoUrlToLoadIfAny,
                            R.drawable.project_placeholder,
                            R.drawable.project_placeholder,
                            ImageUtils.Transformation.ROUNDED_CORNERS,
                            20f
                        )
                        forum.isVisible = item.isForumProject
                        // INVISIBLE rather than GONE keeps the row's height; with 5 items, only
                        // the row at position 4 hides its divider.
                        divider.isInvisible = position == itemCount - 1
                    }
                }
                TYPE_FORUM_PROJECTS -> {
                    (holder as ForumProjectsViewHolder).apply {
                        title.text = item.displayName
                        // Only the title and the second subtitle are filled, and the second
                        // subtitle shows the member text.
                        subtitle2.text = item.memberStringToDisplay
                        ImageUtils.loadImage(
                            image,
                            item.photoUrlToLoadIfAny,
                            R.drawable.project_placeholder,
                            R.drawable.project_placeholder
                        )
                    }
                }

                // Shares ProjectForATopicViewHolder with topic rows, and subtitle2 is set to an
                // empty string so this style shows a single subtitle line.
                TYPE_MY_PROJECTS -> {
                    (holder as ProjectForATopicViewHolder).apply {
                        title.text = item.displayName
                        subtitle1.text = item.memberStringToDisplay
                        subtitle2.text = ""
                        ImageUtils.loadImage(
                            image,
                            item.photoUrlToLoadIfAny,
                            R.drawable.project_placeholder,
                            R.drawable.project_placeholder
                        )
                    }
                }

                TYPE_RECOMMENDED_PROJECTS -> {
                    (holder as RecommendedProjectsViewHolder).apply {
                        title.text = item.displayName
                        subtitle1.text = item.subtitle2
                        subtitle2.text = item.subtitle1
                        ImageUtils.loadImage(
                            image,
                            item.photoUrlToLoadIfAny,
                            R.drawable.project_placeholder,
                            R.drawable.project_placeholder
                        )
                    }
                }
                TYPE_RECOMMENDED_PROJECTS_DISCOVER_STYLE -> {
                    (holder as RecommendedProjectsDiscoverStyleViewHolder).apply {
                        title.text = item.displayName
                        subtitle1.text = item.subtitle1
                        // The member count is shown as a bare number, so 12 members becomes the
                        // text "12".
                        subtitle2.text = item.membersCount.toString()
                        forumIcon.isVisible = item.isForumProject
                        ImageUtils.loadImage(
                            image,
                            item.photoUrlToLoadIfAny,
                            R.drawable.project_placeholder,
                            R.drawable.project_placeholder
                        )
                    }
                }
                TYPE_PROGRAMME_DISCOVERY_STYLE -> {
                    (holder as ProgrammeDiscoveryViewHolder).apply {
                        title.text = item.name
                        // The count is written in front of a fixed word, so 3 sessions becomes "3
                        // sessions".
                        nrOfSessions.text = "${item.nrOfSessions} sessions"
                        ImageUtils.loadImage(
                            image,
                            item.photoUrlToLoadIfAny,
                            R.drawable.project_placeholder,
                            R.drawable.project_placeholder,
                            ImageUtils.Transformation.ROUNDED_CORNERS, 20f
                        )
                    }
                }
            }

            // The listener is set again on every bind so it captures the project now at this
            // position; placeholder holders are pooled by their own type and never get one.
            if (getItemViewType(position) != TYPE_EMPTY_CONTENT) {
                holder.itemView.setOnClickListener {
                    onProjectClick(item)
                }
            }
        }
    }




    /**
     * Declared open so the discover-style featured holder can extend it; the views are looked up
     * once when the holder is built, not on each bind.
     */
    private open class FeaturedProjectsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var backgroundImage: ImageView = view.findViewById(R.id.background_image)
        var title: TextView = view.findViewById(R.id.title)
        var subtitle1: TextView = view.findViewById(R.id.subtitle_1)
        var forumIcon: View = view.findViewById(R.id.forum_icon)
    }

    /**
     * Adds no views of its own, so the bind step tells the discover style apart only by an
     * is-check on this class.
     */
    private class FeaturedProjectsDiscoverStyleViewHolder(view: View) :
        FeaturedProjectsViewHolder(view)

    /**
     * Also serves TYPE_MY_PROJECTS, whose bind branch blanks subtitle2.
     */
    private class ProjectForATopicViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var title: TextView = view.findViewById(R.id.title)
        var subtitle1: TextView = view.findViewById(R.id.subtitle_1)
        var subtitle2: TextView = view.findViewById(R.id.subtitle_2)
    }


    private class ProgrammeDiscoveryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var title: TextView = view.findViewById(R.id.title)
        var nrOfSessions: TextView = view.findViewById(R.id.nr_of_sessions)
        var divider: View = view.findViewById(R.id.divider)
    }

    /**
     * The forum field reads the same forum_icon id that other holders name forumIcon.
     */
    private class EventProjectViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var forum: View = view.findViewById(R.id.forum_icon)
        var title: TextView = view.findViewById(R.id.title)
        var subtitle: TextView = view.findViewById(R.id.subtitle)
        var divider: View = view.findViewById(R.id.divider)
    }

    private open class ForumProjectsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var title: TextView = view.findViewById(R.id.title)
        var subtitle1: TextView = view.findViewById(R.id.subtitle_1)
        var subtitle2: TextView = view.findViewById(R.id.subtitle_2)
    }

    /**
     * One holder serves both TYPE_FORUM_PROJECTS_DISCOVER_STYLE and
     * TYPE_FORUM_PROJECTS_PROJECT_DETAILS_STYLE, which inflate the same layout.
     */
    private class ForumProjectsDiscoverStyleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var title: TextView = view.findViewById(R.id.title)
        var subtitle1: TextView = view.findViewById(R.id.subtitle_1)
        var forumIcon: View = view.findViewById(R.id.forum_icon)
    }

    private open class RecommendedProjectsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.image)
        var title: TextView = view.findViewById(R.id.title)
        var subtitle1: TextView = view.findViewById(R.id.subtitle_1)
        var subtitle2: TextView = view.findViewById(R.id.subtitle_2)
    }

    /**
     * Adds the forum icon lookup on top of the plain recommended holder's views, and its bind
     * branch toggles that icon's visibility.
     */
    private class RecommendedProjectsDiscoverStyleViewHolder(view: View) :
        RecommendedProjectsViewHolder(view) {
        var forumIcon: View = view.findViewById(R.id.forum_icon)
    }
}
