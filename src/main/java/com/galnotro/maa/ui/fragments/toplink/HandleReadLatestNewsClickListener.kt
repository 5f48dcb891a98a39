/*
 * Handles the project's "read latest news" click by tracking the Feed subpage, fetching the
 * community, and opening a project newsfeed for it. The work runs through the view model's
 * executeAsync, and every view change is posted back to the UI thread. The progress bar is shown
 * before the fetch and hidden on success or on a ConnectionException. A null community id shows
 * nothing and opens nothing.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity

class HandleReadLatestNewsClickListener(private val fragment: ProjectDetailsFragmentNew) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.trackSubpage("Feed")
        val communityId = fragment.arguments?.getString(ProjectDetailsFragmentNew.ARG_COMMUNITY_ID)
        val project = fragment.mViewModel?.project
        // The argument name is only a fallback; a loaded project's displayName replaces it.
        var communityName = fragment.arguments?.getString(ProjectDetailsFragmentNew.ARG_COMMUNITY_NAME)
        project?.let {
            communityName = it.displayName
        }


        // The spinner is shown only when a fetch will follow, so it is never left visible with
        // nothing to hide it.
        if (communityId != null) fragment.requireView().findViewById<ProgressBar>(R.id.progressBarProjectDetails)?.visibility = View.VISIBLE

        fragment.mViewModel?.executeAsync(Runnable {
            if (communityId != null) {
                try {
                    val community = ToplinkServiceManager.instance.getCommunity(communityId)
                    // Posting is allowed for an open feed, a member or a manager; a null community
                    // yields false.
                    val authorizedToPostFeed = (community != null && (community.open_feed || community.isMember || community.is_manager))
                    fragment.activity?.runOnUiThread {
                        // fragment.view is nullable here, unlike the requireView call above,
                        // because the fragment may have lost its view by the time the fetch
                        // returns.
                        fragment.view?.findViewById<ProgressBar>(R.id.progressBarProjectDetails)?.visibility = View.GONE

                        // The community id serves as the feed id, the object id and the post
                        // target, with the post type fixed to "community".
                        val arguments = Bundle().apply {
                            putString(CommunityNewsfeedFragment.ARG_COMMUNITY_ID, communityId)
                            putInt(CommunityNewsfeedFragment.ARG_TYPE, NewsfeedViewModel.TYPE_PROJECT)
                            putBoolean(BaseNewsfeedFragment.NewsfeedAdapter.ARG_SHOW_FEED, authorizedToPostFeed)
                            putString(BaseNewsfeedFragment.ARG_OBJECT_ID, communityId)
                            putString(BaseNewsfeedFragment.ARG_POST_OBJECT_ID, communityId)
                            putString(BaseNewsfeedFragment.ARG_POST_OBJECT_TYPE, "community")
                            putString(BaseNewsfeedFragment.ARG_POST_OBJECT_NAME, communityName)
                        }
                        // Reflective creation needs ProjectNewsfeedFragment to have a public
                        // no-argument constructor.
                        val commNewsFragment = ProjectNewsfeedFragment::class.java.newInstance().let {
                            it.arguments = arguments
                            it
                        }
                        (fragment.activity as MainActivity).showDetail(commNewsFragment, false)
                    }
                } catch (e: ConnectionException) {
                    fragment.activity?.runOnUiThread {
                        fragment.view?.findViewById<ProgressBar>(R.id.progressBarProjectDetails)?.visibility = View.GONE
                    }
                    // This toast runs after the hide request is only posted, so it does not wait
                    // for the UI thread.
                    Utils.logWithToast("Cannot perform action. Please try again later")
                    Utils.printStackTrace(e)
                }

            }
        })
        Toplink.Communities.get(communityId)

    }
}
