/*
 * Sends one "View point" tracking event for each discussion that becomes visible in a newsfeed
 * list. A scroll listener added in onViewCreated walks the visible adapter positions on every
 * scroll callback, and skips items that are not discussions or whose id is blank. Each item it
 * does not skip has its id recorded in a companion-level set. Because the set belongs to the class
 * and not to an instance, a discussion already tracked by any subclass fragment is not tracked
 * again while the class stays loaded, even after the fragment is recreated.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.ToplinkActivity

abstract class TrackerBaseNewsfeedFragment : BaseNewsfeedFragment() {

    companion object {

        /**
         * Shared by all instances; entries are only ever added, so it grows with each distinct
         * discussion id seen.
         */
        private val sTrackedDiscussionIds = HashSet<String>()

    }

    /**
     * Set in onAttach from the host activity type, so events sent later from onScrolled carry the
     * right mode.
     */
    private var mToplinkMode: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mToplinkMode = context is ToplinkActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        list?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lm = layoutManager
                val a = adapter
                // With no layout manager both ends fall back to 0, so only position 0 is checked.
                val first = lm?.findFirstVisibleItemPosition() ?: 0
                val last = lm?.findLastVisibleItemPosition() ?: 0

                // onScrolled fires many times per scroll, repeating the same positions; the id set
                // is what keeps the events to one per discussion.
                for (i in first..last) {
                    // getOrNull skips positions outside the adapter data, such as -1 or a stale
                    // index.
                    a?.data?.getOrNull(i)?.let { newsfeedObject ->
                        val isDiscussion = (newsfeedObject is Toplink.Discussion)

                        newsfeedObject.id?.let { id ->
                            if (isDiscussion
                                    && !id.isNullOrBlank()
                                    && !sTrackedDiscussionIds.contains(id)) {
                                // The id is recorded before tracking so a later callback cannot
                                // send a second event.
                                sTrackedDiscussionIds.add(id)

                                val discussion = newsfeedObject as Toplink.Discussion
                                val container = discussion.container
                                val containerId = container?.id
                                val mixPanelType = container?.mixpanelType
                                val name = container?.name
                                Tracker.track(mToplinkMode, "View point",
                                        "pointId", discussion.id,
                                        "authorId", discussion.author?.id,
                                        "authorName", discussion.author?.name,
                                        "entityId", containerId,
                                        "entityType", mixPanelType,
                                        "entityName", name
                                )
                            }
                        }
                    }
                }
            }

            // Scroll state changes are ignored; only positions matter.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            }
        })
    }
}
