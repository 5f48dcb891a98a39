/*
 * Uploads a participant photo in the background behind a progress dialog, then refreshes local
 * state. newInstance stores the photo Uri and user identifiers in the fragment arguments.
 * loadInBackground reads them back, posts the photo when one is present and records a tracking
 * event. onFinishedLoading then stamps the current user's photo time and asks a member detail
 * target to reload.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.net.Uri
import android.os.Bundle
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.User
import com.galnotro.maa.ui.fragments.events.MemberDetailFragment

class PostPhotoDialogFragment(loaderId: Int, messageId: Int) : ProgressDialogFragment(loaderId, messageId) {

    companion object {
        private const val ARG_PHOTO_URL: String = "photoUrl"
        private const val ARG_USER_ID: String = "userId"
        private const val ARG_USER_NAME: String = "userName"

        fun newInstance(photoUrl: Uri?, userId: String?, userName: String?): PostPhotoDialogFragment {
            val loaderId: Int = 0
            val messageId: Int = R.string.updating_photo
            val fragment: PostPhotoDialogFragment = PostPhotoDialogFragment(loaderId, messageId)
            // Each put goes through arguments?., so if the fragment has no argument bundle the
            // values are dropped and loadInBackground later finds no photo to post.
            fragment.arguments?.putParcelable(ARG_PHOTO_URL, photoUrl)
            fragment.arguments?.putString(ARG_USER_ID, userId)
            fragment.arguments?.putString(ARG_USER_NAME, userName)
            return fragment
        }
    }

    //region Overrides
    @Throws(ConnectionException::class)
    override fun loadInBackground(args: Bundle?): Any? {
        var photoUrl: Uri? = null
        val arguments: Bundle? = this.arguments
        arguments?.let { photoUrl = it.getParcelable(ARG_PHOTO_URL) }
        photoUrl?.let { EventsServiceManager.instance.postParticipantPhoto(it) }

        val userId: String? = arguments?.getString(ARG_USER_ID)
        val userName: String? = arguments?.getString(ARG_USER_NAME)
        // Tracking runs even when no photo Uri was stored and no upload happened.
        Tracker.track(context, "Submit", "entityId", userId, "entityType", "User", "type", "picture")
        return null
    }

    /**
     * Only a MemberDetailFragment target reloads its details; the participant profile that also
     * opens this dialog reloads nothing.
     */
    override fun onFinishedLoading(success: Boolean, result: Any?) {
        val currentUser: User? = User.getCurrent()
        currentUser?.let {
            with(it) {
                // The timestamp is set and saved whether or not loading succeeded, since success
                // is never checked.
                photoTimestamp = System.currentTimeMillis()
                saveCurrent()
            }
        }
        (targetFragment as? MemberDetailFragment)?.reloadMemberDetails()
    }
}
