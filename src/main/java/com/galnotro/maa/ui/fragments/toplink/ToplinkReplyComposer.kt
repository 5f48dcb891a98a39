/*
 * Provides the compact reply composer used under a discussion. It reuses ToplinkBaseComposer's
 * text, send, photo and image preview setup but not the header or URL preview. Sending hides the
 * keyboard and builds an intent with createIntentToPost. The intent goes to the parent
 * BaseNewsfeedFragment, which restarts its loader at the reply point, and then the composer is
 * cleared. Showing or hiding the mentions list also expands or compresses the parent
 * DiscussionDetailFragment's bottom layout.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.linkedin.android.spyglass.ui.MentionsEditText
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils

class ToplinkReplyComposer : ToplinkBaseComposer() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupMessageEditText()
        setupSendButton()
        setupPhotoButton()
        setupImagePreviewContent()
        updateSendButtonState()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.toplink_reply_composer, container, false)
    }

    /**
     * This replaces the base send handling. Focus and the keyboard are dropped before the post
     * intent is built.
     */
    override fun setupSendButton() {
        view?.findViewById<Button?>(R.id.btn_send)?.apply {
            setOnClickListener {
                val editMessage = view?.findViewById<MentionsEditText>(R.id.edit_message)
                editMessage?.clearFocus()
                (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(editMessage?.windowToken, 0)
                // When createIntentToPost returns null, nothing is posted and the entered content
                // stays.
                createIntentToPost()?.also { intent ->
                    (parentFragment as BaseNewsfeedFragment?)?.restartLoaderToReplyToPointFromIntent(
                        intent
                    )
                    clearDirtyContentAfterPost()
                }
            }
        }
    }

    /**
     * The base clearing runs first. If the parent is not a DiscussionDetailFragment, the cast
     * throws, and the exception is caught and printed.
     */
    override fun clearDirtyContentAfterPost() {
        super.clearDirtyContentAfterPost()
        try {
            (parentFragment as DiscussionDetailFragment?)?.run {
                (this@ToplinkReplyComposer.view?.findViewById<View>(R.id.mentions_recyclerview) as RecyclerView)
                    .visibility = View.GONE
                compressBottomLayout()
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    override fun displaySuggestions(display: Boolean) {
        // With no text to post, the mentions list and bottom layout are left as they are, whatever
        // display asks.
        if (TextUtils.isEmpty(textToBePosted)) {
            return
        }
        try {
            (parentFragment as DiscussionDetailFragment?)?.run {
                val mentionsView =
                    this@ToplinkReplyComposer.view?.findViewById<RecyclerView?>(R.id.mentions_recyclerview)
                if (display) {
                    mentionsView?.visibility = View.VISIBLE
                    expandBottomLayout()
                } else {
                    mentionsView?.visibility = View.GONE
                    compressBottomLayout()
                }
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * This does nothing, so the reply composer never updates a where-to-post view.
     */
    override fun updateWhereToPostView() {}
    companion object {
        private val CLASS = ToplinkReplyComposer::class.java.name
        /**
         * The tag is the full class name followed by ".replyComposerTag".
         */
        val TAG = "$CLASS.replyComposerTag"
        /**
         * Unlike ToplinkComposer, no object type is stored, and the point id and keyboard flag are
         * added to the arguments.
         */
        fun newInstance(
            objectId: String?,
            pointId: String?,
            objectName: String?,
            showKeyboard: Boolean
        ): ToplinkReplyComposer {
            val args = Bundle()
            args.putString(ARG_WHERE_TO_POST_ID, objectId)
            args.putString(ARG_WHERE_TO_POST_NAME, objectName)
            args.putString(ARG_POINT_ID, pointId)
            args.putBoolean(ARG_SHOW_KEYBOARD, showKeyboard)
            val replyComposer = ToplinkReplyComposer()
            replyComposer.arguments = args
            return replyComposer
        }
    }
}
