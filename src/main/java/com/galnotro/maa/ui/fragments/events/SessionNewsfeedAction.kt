/*
 * A callable object that dismisses a progress dialog and opens the session's newsfeed as a detail
 * screen in the main activity. It takes the session id from the fragment's detailId and the post
 * name from the view model's English name. It packs both into the new newsfeed fragment's
 * arguments. The UI work is posted with runOnUiThread, so invoke itself need not run on the UI
 * thread.
 */
package com.galnotro.maa.ui.fragments.events

import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Toast

import com.galnotro.maa.App
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.BaseNewsfeedFragment
import com.galnotro.maa.ui.fragments.toplink.CommunityNewsfeedFragment
import com.galnotro.maa.ui.fragments.toplink.NewsfeedViewModel
import com.galnotro.maa.ui.fragments.toplink.SessionNewsfeedFragment

internal class SessionNewsfeedAction(
        private val fragment: SessionDetailFragment,
        private val pd: ProgressDialog): () -> Unit {
    override fun invoke() {
        val id = fragment.detailId
        try {
            // If the fragment has no activity, nothing is posted and the progress dialog stays
            // shown.
            fragment.activity?.runOnUiThread {
                pd.dismiss()
                val args = Bundle()
                // The same session id serves as the community id, the feed object id and the post
                // target, with the post type set to "session".
                args.putString(CommunityNewsfeedFragment.ARG_COMMUNITY_ID, id)
                args.putInt(CommunityNewsfeedFragment.ARG_TYPE, NewsfeedViewModel.TYPE_SESSION)
                args.putBoolean(BaseNewsfeedFragment.NewsfeedAdapter.ARG_SHOW_FEED, true)
                args.putString(BaseNewsfeedFragment.ARG_OBJECT_ID, id)
                args.putString(BaseNewsfeedFragment.ARG_POST_OBJECT_ID, id) // the id to save post to
                args.putString(BaseNewsfeedFragment.ARG_POST_OBJECT_TYPE, "session") // the type of the post to save
                args.putString(BaseNewsfeedFragment.ARG_POST_OBJECT_NAME, fragment.mViewModel?.englishName) // the name to show in save
                val newsfeedFragment = SessionNewsfeedFragment()
                newsfeedFragment.arguments = args
                (fragment.activity as MainActivity?)?.showDetail(newsfeedFragment, false)
            }
        } catch (e: ConnectionException) {
            // On a connection failure, the dialog is dismissed on the UI thread, a long toast is
            // shown and the stack trace is printed.
            fragment.activity?.runOnUiThread {
                pd.dismiss()
            }
            Toast.makeText(App.instance, "Cannot perform action. Please try again later",
                    Toast.LENGTH_LONG)
                    .show()
            Utils.printStackTrace(e)
        }
    }
}
