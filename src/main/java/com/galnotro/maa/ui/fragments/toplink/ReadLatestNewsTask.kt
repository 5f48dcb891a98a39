/*
 * Opens the project newsfeed for a community. When communityId is non-null, it posts work to the
 * UI thread that hides the details progress bar, builds the feed arguments and shows a
 * ProjectNewsfeedFragment through MainActivity. The view and compose flags come from the view
 * model's feed permission and become false when either is missing. A ConnectionException hides the
 * progress bar, shows a toast and logs the stack trace.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.ui.MainActivity

class ReadLatestNewsTask(private val communityId: String?, private val fragment: ProjectDetailsFragment, private val communityName: String?) : () -> Unit {
    override fun invoke() {
        // With a null community id nothing happens, and the progress bar keeps its current state.
        communityId?.apply {
            try {
                val currentActivity = fragment.activity
                currentActivity?.runOnUiThread {
                    fragment.view?.findViewById<View>(R.id.progressBarProjectDetails)?.visibility = View.GONE
                    val arguments = Bundle()
                    arguments.putString(CommunityNewsfeedFragment.ARG_COMMUNITY_ID, communityId)
                    arguments.putInt(CommunityNewsfeedFragment.ARG_TYPE, NewsfeedViewModel.TYPE_PROJECT)
                    arguments.putBoolean(BaseNewsfeedFragment.NewsfeedAdapter.ARG_SHOW_FEED, fragment.mViewModel?.feedPermission?.view?: false)
                    arguments.putBoolean(CommunityNewsfeedFragment.ARG_COMPOSER_ALLOWED_FEED, fragment.mViewModel?.feedPermission?.create?: false)
                    // The same id serves as the feed object id and as the post target, with the
                    // target typed as "community" and named communityName.
                    arguments.putString(BaseNewsfeedFragment.ARG_OBJECT_ID, communityId)
                    arguments.putString(BaseNewsfeedFragment.ARG_POST_OBJECT_ID, communityId)
                    arguments.putString(BaseNewsfeedFragment.ARG_POST_OBJECT_TYPE, "community")
                    arguments.putString(BaseNewsfeedFragment.ARG_POST_OBJECT_NAME, communityName)

                    // The fragment is built by reflection through its no-argument constructor, so
                    // ProjectNewsfeedFragment must have one.
                    val newsfeedFragment = ProjectNewsfeedFragment::class.java.newInstance()
                    newsfeedFragment.arguments = arguments
                    (fragment.activity as? MainActivity)?.showDetail(newsfeedFragment, false)
                }
            } catch (e: ConnectionException) {
                fragment.activity?.runOnUiThread {
                    fragment.view?.findViewById<View>(R.id.progressBarProjectDetails)?.visibility = View.GONE
                }
                Toast.makeText(App.instance, "Cannot perform action. Please try again later", Toast.LENGTH_LONG).show()
                Utils.printStackTrace(e)
            }
        }
    }
}
