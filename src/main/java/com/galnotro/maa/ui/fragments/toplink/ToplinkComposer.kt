/*
 * Builds the full post composer on top of ToplinkBaseComposer. The factory methods put the target
 * object's id, type and name in the arguments bundle, and onViewCreated runs the base setup steps
 * once the view exists. When the host is ToplinkActivity, the layout's toolbar is installed as the
 * action bar. The editing factory also puts a discussion in mDiscForInit. When the view model
 * reports a discussion being edited, the attachment preview is set up read-only.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.galnotro.maa.R
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.ToplinkActivity

class ToplinkComposer : ToplinkBaseComposer() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar becomes the action bar only under ToplinkActivity; with any other host it is
        // left uninstalled.
        if (activity is ToplinkActivity) {
            val mainToolbar = view.findViewById<View>(R.id.main_toolbar) as Toolbar
            (activity as AppCompatActivity?)?.setSupportActionBar(mainToolbar)
        }

        setupMessageEditText()
        setupTopHeaderViewContent()
        setupSendButton()
        setupPhotoButton()
        setupUrlPreviewContent()
        setupImagePreviewContent()
        // This is called after all setup calls, so the send button state is worked out only after
        // they have run.
        updateSendButtonState()
        // Edit mode is taken from the view model's discussionForEditing, not from the arguments
        // bundle.
        if (mBaseComposerViewModel?.discussionForEditing != null) {
            setupAttachmentPreviewInEditModeReadOnly()
        }
    }

    companion object {

        fun newInstance(
            objectId: String?,
            objectType: String?,
            objectName: String?
        ): ToplinkComposer {
            val composer = ToplinkComposer()
            val args = Bundle()
            args.putString(ARG_WHERE_TO_POST_ID, objectId)
            args.putString(ARG_WHERE_TO_POST_TYPE, objectType)
            args.putString(ARG_WHERE_TO_POST_NAME, objectName)
            composer.arguments = args
            return composer
        }

        fun newInstanceForEditingMode(
            discussion: Toplink.Discussion?,
            objectId: String?,
            objectType: String?,
            objectName: String?
        ): ToplinkComposer {
            val composer = ToplinkComposer()
            // Unlike the three strings, the discussion is set directly on the instance rather than
            // stored in the arguments bundle.
            composer.mDiscForInit = discussion
            val args = Bundle()
            args.putString(ARG_WHERE_TO_POST_ID, objectId)
            args.putString(ARG_WHERE_TO_POST_TYPE, objectType)
            args.putString(ARG_WHERE_TO_POST_NAME, objectName)
            composer.arguments = args
            return composer
        }
    }
}
