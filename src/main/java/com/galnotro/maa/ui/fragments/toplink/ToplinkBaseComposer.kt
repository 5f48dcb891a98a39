/*
 * Lets the user write or edit a post with text, @-mentions, a photo, a detected link and a chosen
 * destination, then returns the result to a target fragment as an Intent. onViewCreated fills the
 * destination and edited point from the arguments, the view model's discussion or the remembered
 * composer settings, and the setup methods wire the views; they need the fragment's view, since
 * each one looks up widgets through it. Mentions run in a loop: the MentionsEditText tokenizer
 * calls onQueryReceived, a loader reports into onReceiveSuggestionsResult, the adapter shows rows,
 * and a tap inserts a mention that the watcher records in allTheAddedMentions. On send,
 * textToBePosted and mentionsHashtableToBePosted are built from that list, while photo URIs live
 * in the view model.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.imageLoader
import coil.request.ImageRequest

import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.snackbar.Snackbar
import com.linkedin.android.spyglass.mentions.Mentionable
import com.linkedin.android.spyglass.suggestions.SuggestionsResult
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.linkedin.android.spyglass.ui.MentionsEditText
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.OnTextChangedListener
import com.galnotro.maa.common.ToplinkUtils
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.ToplinkActivity
import com.galnotro.maa.ui.mentions.MentionEntity

import java.io.File
import java.io.Serializable
import java.util.Arrays
import java.util.Hashtable
import java.util.Locale

/**
 * Implements the three Spyglass callbacks itself, so the edit text asks this fragment for
 * suggestions and also lets it decide whether they are visible. Subclasses can override the open
 * methods for send, destination styling and post-send cleanup.
 */
open class ToplinkBaseComposer : Fragment(), QueryTokenReceiver, SuggestionsResultListener, SuggestionsVisibilityManager {
    /**
     * Replaced on every non-empty query. The anonymous loaders created in onQueryReceived read
     * their suggestions back through this field when loading ends.
     */
    internal var allTheMentionsLoader: MentionEntity.MentionEntityLoader? = null
    /**
     * Destination id, type and name. A null id means no destination is chosen, which turns the
     * send button into a prompt and hides the settings button.
     */
    private var mObjectId: String? = null
    private var mObjectType: String? = null
    private var mObjectName: String? = null
    /**
     * Id of the point being edited. It is passed unchanged into the posting intent.
     */
    private var mPointId: String? = null
    /**
     * Text of the edited point; setupMessageEditText loads it into the editor and turns known
     * mention names into mention spans.
     */
    private var mPointText: String? = null
    /**
     * Link attached to the post, from the edited point or from the first URL typed. When it is
     * non-null, sending is allowed even with empty text.
     */
    private var mLinkToShare: String? = null
    /**
     * Set only from the settings screen result under NOTIFY_MEMBERS and written into the saved
     * instance state.
     */
    private var mWillAdvertisePost: Boolean = false
    
    /**
     * Discussion to edit. It reaches the view model only through initViewModel's first call, so it
     * must be set before onViewCreated runs.
     */
    protected var mDiscForInit: Toplink.Discussion? = null
    
    /**
     * Holds the chosen photo URI, the pending camera URI and the edited discussion, so these
     * survive a configuration change.
     */
    protected var mBaseComposerViewModel: ToplinkBaseComposerViewModel? = null
 
    /**
     * Mentions currently in the post, unique by referred object id. It is the source for both the
     * converted text and the mentions array sent with the post.
     */
    private var allTheAddedMentions: ArrayList<MentionEntity>? = null

    /**
     * Looked up again by several methods, so it can be non-null before setupMessageEditText has
     * run.
     */
    private var etMessage: MentionsEditText? = null
    
    // the recyclerview that has the mentions hints
    private var recyclerView: RecyclerView? = null

    /**
     * Swapped for a new instance on every suggestions result.
     */
    private var adapter: MentionEntityAdapter? = null
    
    /**
     * Holds the name text and the picture view of one suggestion row inflated from
     * cirleimage_text_list_item.
     */
    private class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textTV: TextView
        var imageTV: ImageView
        
        init {
            textTV = itemView.findViewById<View>(R.id.text) as TextView
            imageTV = itemView.findViewById<View>(R.id.image) as ImageView
        }
    }
    
    // The card view in which image preview exists
    private var imagePreviewContainer: View? = null
    /**
     * Preview cards for a project, a file and a URL. Each starts hidden or shown according to what
     * the post carries.
     */
    private var projectPreviewContainer: View? = null
    
    private var filePreviewContainer: View? = null

    private var urlPreviewContainer: View? = null
    
    override
    fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.toplink_composer, container, false)
    }
    
    override
    /**
     * The view model is fetched first because the edit-mode branch below reads its discussion.
     */
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        // An existing list is kept, so mentions gathered earlier in this fragment's life survive
        // when the view is rebuilt.
        if (allTheAddedMentions == null) {
            allTheAddedMentions = ArrayList<MentionEntity>(0)
        }
        if (arguments != null) {
            // Each lookup falls back to the current field value, so a missing key leaves the field
            // unchanged.
            mObjectId = arguments?.getString(ARG_WHERE_TO_POST_ID, mObjectId)
            mObjectType = arguments?.getString(ARG_WHERE_TO_POST_TYPE, mObjectType)
            mObjectName = arguments?.getString(ARG_WHERE_TO_POST_NAME, mObjectName)
            mPointId = arguments?.getString(ARG_POINT_ID)
            // In edit mode the edited point's link, text and id override the arguments.
            if (mBaseComposerViewModel?.discussionForEditing != null) {
                val p: Toplink.Point? = mBaseComposerViewModel?.discussionForEditing?.point
                if (p != null) {
                    mLinkToShare = p.link
                    mPointText = p.name
                    mPointId = p.id
                    // Stored mentions go through the same id/name/type hashtables that posting
                    // produces, and then back into MentionEntity objects without a picture URL.
                    // The add helper drops duplicate ids.
                    val allMentionHashtables: Array<Hashtable<String, String?>?> =
                        getMentionHashtableForEditPoint(p.mentions)
                    for (mHT: Hashtable<String, String?>? in allMentionHashtables) {
                        addMentionIfNotAddedToAllTheMentionsList(
                            MentionEntity(
                                mHT?.get("name"),
                                null,
                                mHT?.get("id"), mHT?.get("type")
                            )
                        )
                    }
                }
            }
        }
        // The remembered destination is used only when neither the arguments nor edit mode
        // supplied one and the remember flag is on; setupSendButton saves it on each send.
        if (mObjectId == null) {
            val composerSettingsObject: ToplinkComposerSettingsObject? =
                Toplink.ComposerSettings.composerSettingsObject
            if (composerSettingsObject != null
                && Toplink.ComposerSettings.getRememberObjectType()
            ) {
                mObjectId = composerSettingsObject.objectId
                mObjectType = composerSettingsObject.objectType
                mObjectName = composerSettingsObject.objectName
            }
        }
    }
    
    /**
     * The view model is scoped to this fragment through ViewModelProvider(this). Only the first
     * call copies mDiscForInit into it, so later changes to that field are not passed on.
     */
    fun initViewModel() {
        if (mBaseComposerViewModel == null) {
            mBaseComposerViewModel = ViewModelProvider(this).get(ToplinkBaseComposerViewModel::class.java)
            mBaseComposerViewModel?.discussionForEditing = mDiscForInit
        }
    }
    
    /**
     * Shows the edited discussion's attachments without letting the user change them. All previews
     * start hidden, the image close button stays hidden, and each card is shown only if the
     * discussion has that kind of content.
     */
    fun setupAttachmentPreviewInEditModeReadOnly() {
        this.imagePreviewContainer = view?.findViewById(R.id.composer_image_preview_container)
        view?.findViewById<View>(R.id.btn_close_image_preview)?.visibility = View.GONE
        this.projectPreviewContainer = view?.findViewById(R.id.composer_project_preview_container)
        this.filePreviewContainer = view?.findViewById(R.id.composer_file_preview_container)
        this.imagePreviewContainer?.visibility = View.GONE
        this.projectPreviewContainer?.visibility = View.GONE
        this.filePreviewContainer?.visibility = View.GONE
        if (mBaseComposerViewModel?.discussionForEditing != null) {
            val content = mBaseComposerViewModel?.discussionForEditing?.point?.content
            // Only the first content item is inspected; a null or empty list gives no project
            // preview.
            val f: Toplink.Point.Content? = if (content.isNullOrEmpty()) {
                null
            } else {
                content[0]
            }
            // Content with mime type "toplink/project" carries a Project body, which is cast here.
            if (f != null && Utils.equals("toplink/project", f.mime_type)) {
                this.projectPreviewContainer?.visibility = View.VISIBLE
                val project: Toplink.Project? = f.body as Toplink.Project?
                val main_image: ImageView? = this.projectPreviewContainer?.findViewById(R.id.discussion_project_preview_image)
                val title: TextView? = this.projectPreviewContainer?.findViewById(R.id.discussion_project_preview_title)
                val subtitle: TextView? = this.projectPreviewContainer?.findViewById(R.id.discussion_project_preview_subtitle)
                if (main_image != null) {
                    ImageUtils.loadImage(
                        main_image, project?.photoUrlToLoadIfAny, null,
                        R.drawable.placeholder_background_image
                    )
                }
                title?.setText(project?.title)
                subtitle?.setText("by " + project?.organizers)
            }
            // The newsfeed adapter's helpers pick the image and file attachments, so an image
            // preview and a file preview can both appear.
            val imgAtt: Toplink.Attachment? =
                BaseNewsfeedFragment.NewsfeedAdapter.getImageAttachment(mBaseComposerViewModel?.discussionForEditing?.attachments)
            val fileAtt: Toplink.Attachment? =
                BaseNewsfeedFragment.NewsfeedAdapter.getFileAttachment(mBaseComposerViewModel?.discussionForEditing?.attachments)
            if (imgAtt != null) {
                imagePreviewContainer?.visibility = View.VISIBLE
                val imageView: ImageView? = this.imagePreviewContainer?.findViewById(R.id.photo)
                if (imageView != null) {
                    ImageUtils.loadImage(
                        imageView, imgAtt.thumbnail_url, null,
                        R.drawable.placeholder_background_image
                    )
                }
            }
            if (fileAtt != null) {
                this.filePreviewContainer?.visibility = View.VISIBLE
                this.filePreviewContainer?.findViewById<TextView>(R.id.discussion_file_attachment_title)?.setText(fileAtt.name)
            }
        }
    }
    
    override
    /**
     * Dispatches on the request code. The destination and notify-members branches do not check
     * resultCode and read whatever extras arrive.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // image picked from the media library
            RequestCode.SELECT_PICTURE -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The picked image's content URI arrives as the intent data.
                    val selectedImageUri = data.data
                    setPhotoUri(selectedImageUri)
                }
            }
            // photo taken with the camera
            RequestCode.TAKE_PICTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera writes to the URI prepared in requestPhotoCapture, so that stored
                    // URI is used instead of anything in the returned intent.
                    setPhotoUri(mBaseComposerViewModel?.cameraPhotoUri)
                }
            }
            // where to post was chosen
            RequestCode.CHOOSE_WHERE_TO_POST -> {
                val args: Bundle? = data?.extras
                // Any result overwrites the destination; a result with no extras clears all three
                // fields.
                mObjectId = args?.getString(ARG_WHERE_TO_POST_ID)
                mObjectType = args?.getString(ARG_WHERE_TO_POST_TYPE)
                mObjectName = args?.getString(ARG_WHERE_TO_POST_NAME)
            }
            // composer settings closed
            RequestCode.NOTIFY_MEMBERS -> {
                // True only when extras exist and the flag is true; a missing key or a missing
                // intent gives false.
                mWillAdvertisePost = data != null && true == data.extras?.getBoolean(ARG_NOTIFY_MEMBERS)
            }
        }
    }
    
    override
    /**
     * Saves the destination and notify flag under the same keys used for the fragment's arguments.
     */
    fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putString(ARG_WHERE_TO_POST_ID, mObjectId)
            putString(ARG_WHERE_TO_POST_TYPE, mObjectType)
            putString(ARG_WHERE_TO_POST_NAME, mObjectName)
            putBoolean(ARG_NOTIFY_MEMBERS, mWillAdvertisePost)
        }
        super.onSaveInstanceState(outState)
    }
    
    override
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Make sure it's our original CAMERA request
        if (requestCode == 14) {
            // Only CAMERA was requested, so a grant is exactly one result equal to
            // PERMISSION_GRANTED. A denial does nothing.
            if (grantResults.size == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                // We have permission to access the camera, so the action for
                // our button can start up the camera activity.
                requestPhotoCapture()
            }
        }
    }
    
    /**
     * Each tap opens the camera or media library chooser.
     */
    fun setupPhotoButton() {
        view?.findViewById<View>(R.id.btn_photo)?.setOnClickListener { displayAlertToChoosePhotoOrCamera() }
    }
    
    /**
     * Opens the settings screen with the current destination and notify flag. Its result comes
     * back through onActivityResult under NOTIFY_MEMBERS.
     */
    private fun setupSettingsButton(isVisible: Boolean) {
        val settingsButton: View? = view?.findViewById(R.id.btn_settings)
        settingsButton?.setOnClickListener {
            val composerSettings: ToplinkComposerSettings = ToplinkComposerSettings.newInstance(
                mObjectId, mObjectType, mObjectName, mWillAdvertisePost
            )
            composerSettings.setTargetFragment(this@ToplinkBaseComposer, RequestCode.NOTIFY_MEMBERS)
            (activity as MainActivity?)?.showDetail(composerSettings, false)
        }
        settingsButton?.setVisibility(if (isVisible) View.VISIBLE else View.GONE)
    }
    
    /**
     * With a destination chosen, a tap remembers it, hides the keyboard, pops the composer and
     * hands the posting intent to the target fragment. Without one, it only shows an alert.
     */
    open fun setupSendButton() {
        val sendButton: View? = view?.findViewById(R.id.btn_send)
        sendButton?.setOnClickListener {
            if (mObjectId != null) {
                // Saved first so the next composer can preselect this destination in
                // onViewCreated.
                Toplink.ComposerSettings.setComposerSettingsObject(
                    ToplinkComposerSettingsObject(mObjectId, mObjectType, mObjectName))
                etMessage?.clearFocus()
                val imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(etMessage?.getWindowToken(), 0)
                // Pops every entry up to and including the one tagged COMPOSER_TAG, closing the
                // composer.
                if (activity != null) activity!!
                    .supportFragmentManager.popBackStack(
                        ToplinkActivity.COMPOSER_TAG,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                    )
                // A null intent means there is nothing to post, but the composer has already been
                // closed.
                val intent: Intent? = createIntentToPost()
                if (null != intent) {
                    targetFragment?.onActivityResult(RequestCode.POST_NEW_POINT_OR_EDIT_EXISTING_POINT, Activity.RESULT_CANCELED, intent)
                }
            } else {
                displayAlertToChooseWhereToPost()
            }
        }
    }
    
    /**
     * Returns null only when the text is empty and there is no photo and no link. For example, an
     * empty message with a detected link still produces an intent carrying an empty message and
     * that link.
     */
    fun createIntentToPost(): Intent? {
        val message = textToBePosted
        if (TextUtils.isEmpty(message)) {
            if (mBaseComposerViewModel?.mPhotoUri == null &&
                mLinkToShare == null
            ) {
                return null
            }
        }
        val intent = Intent()
        intent.putExtra(BaseNewsfeedFragment.ARG_POST_OBJECT_ID, mObjectId)
        intent.putExtra(BaseNewsfeedFragment.ARG_POST_OBJECT_TYPE, mObjectType)
        intent.putExtra(BaseNewsfeedFragment.ARG_POST_OBJECT_NAME, mObjectName)
        intent.putExtra(BaseNewsfeedFragment.ARG_POST_POINT_ID, mPointId)
        // textToBePosted is null for empty text, so an empty string is sent instead.
        intent.putExtra(BaseNewsfeedFragment.ARG_POST_MESSAGE, message ?: "")
        // The array of hashtables is passed as a Serializable extra; the receiver gets one table
        // per mention with id, name and type keys.
        intent.putExtra(BaseNewsfeedFragment.ARG_POST_MENTIONS, mentionsHashtableToBePosted as Serializable)
        intent.putExtra(BaseNewsfeedFragment.ARG_POST_LINK, mLinkToShare)
        intent.putExtra(BaseNewsfeedFragment.ARG_POST_PHOTO_URI, mBaseComposerViewModel?.mPhotoUri)
        intent.putExtra(BaseNewsfeedFragment.ARG_ADVERTISE_ARTICLE, mWillAdvertisePost)
        return intent
    }
    
    /**
     * Enabled when the text has a non-whitespace character, or else when there is a photo or a
     * link. For example, "   " with no photo and no link disables the button.
     */
    protected fun updateSendButtonState() {
        // Finds the edit text again so this works before setupMessageEditText has set the field.
        etMessage = view?.findViewById<MentionsEditText?>(R.id.edit_message)
        var enabled: Boolean = false
        if (!etMessage?.getText().isNullOrBlank()) {
            enabled = true
        } else {
            enabled = mBaseComposerViewModel?.mPhotoUri != null
                    || mLinkToShare != null
        }
        val sendButton: View? = view?.findViewById(R.id.btn_send)
        sendButton?.setEnabled(enabled)
    }
    
    /**
     * Wires the editor: send-state updates, edit-mode text and mentions, the optional keyboard,
     * then the Spyglass tokenizer, receiver, visibility manager and mention watcher.
     */
    fun setupMessageEditText() {
        recyclerView = view?.findViewById<RecyclerView?>(R.id.mentions_recyclerview)
        recyclerView?.setLayoutManager(LinearLayoutManager(context))
        
        etMessage = view?.findViewById<MentionsEditText?>(R.id.edit_message)
        etMessage?.addTextChangedListener(OnTextChangedListener {
            updateSendButtonState()
        })
        // Edit mode: the plain point text is set first, then each known mention name in it is
        // turned into a mention span.
        mPointText?.let {
            etMessage?.setText(it)
            if (this.allTheAddedMentions != null) {
                // The loop runs over a copy of the list, not the list itself.
                val tempMentions: ArrayList<MentionEntity?> = ArrayList<MentionEntity?>()
                allTheAddedMentions?.let {
                    tempMentions.addAll(it)
                }
                if (tempMentions.size > 0) {
                    try {
                        for (ment: MentionEntity? in tempMentions) {
                            // Only the first occurrence of each name is converted; a name not
                            // found gives -1 and is skipped.
                            val start: Int = indexForMentionForText(ment, mPointText)
                            if (start >= 0) {
                                etMessage?.setSelection(start)
                                ment?.let {
                                    etMessage?.insertMentionWithoutToken(it)
                                }
                                ment?.getName()?.length?.let {
                                    // The mention is inserted at start, ahead of the plain name,
                                    // which moves the plain copy forward by the name length. For
                                    // example, with "hi Ann" and name "Ann", start is 3 and
                                    // characters 6 to 9 are deleted.
                                    etMessage?.getEditableText()
                                        ?.delete(start + it, start + it * 2)
                                }
                            }
                        }
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
        // if we need to display immediately the keyboard to display
        // we need to add an event listener which
        // waits for the editmessage field to be focused and show the soft keyboard
        arguments?.let {
            // When the arguments ask for it, the keyboard opens as soon as the edit text gains
            // focus, and focus is then requested.
            if (it.getBoolean(ARG_SHOW_KEYBOARD, false)) {
                etMessage?.setOnFocusChangeListener(View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                    if (hasFocus) {
                        val imm: InputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(activity?.getCurrentFocus(), 0)
                    }
                })
                etMessage?.requestFocus()
            }
        }
        
        etMessage?.setQueryTokenReceiver(this)
        // The first loader, with no keywords, is scoped to the destination when one is set; each
        // query replaces it.
        allTheMentionsLoader = if (mObjectId != null) MentionEntity.MentionEntityLoader(
            mObjectId, mObjectType, null
        ) else MentionEntity.MentionEntityLoader(null)
        adapter = MentionEntityAdapter(ArrayList())
        recyclerView?.setAdapter(adapter)
        // Uses the companion's config: @ or # start an explicit mention, and a break is a space or
        // a line separator.
        etMessage?.setTokenizer(WordTokenizer(tokenizerConfig))
        etMessage?.setQueryTokenReceiver(this)
        etMessage?.setSuggestionsVisibilityManager(this)
        etMessage?.addMentionWatcher(object : MentionsEditText.MentionWatcher {
            // Spans added by the user or by edit-mode conversion are recorded here, without
            // duplicate ids.
            override fun onMentionAdded(mention: Mentionable, text: String, start: Int, end: Int) {
                if (mention is MentionEntity) {
                    addMentionIfNotAddedToAllTheMentionsList(mention)
                }
            }
            
            // Removes every recorded entry whose referred id matches, through the iterator so
            // removal during the loop is allowed.
            override fun onMentionDeleted(mention: Mentionable, text: String, start: Int, end: Int) {
                if (mention is MentionEntity) {
                    val idOfDeletedMention: String? = mention.getIdOfReferedObject()
                    val iter: MutableIterator<MentionEntity>? = allTheAddedMentions?.iterator()
                    while (iter != null && iter.hasNext()) {
                        if (idOfDeletedMention == iter.next().getIdOfReferedObject()) {
                            iter.remove()
                        }
                    }
                }
            }
            
            // Partial deletions leave the recorded list unchanged.
            override fun onMentionPartiallyDeleted(mention: Mentionable, text: String, start: Int, end: Int) {
                
            }
        })
    }
    
    /**
     * Returns the first index of the mention's name in the text, or -1 when the text, the mention
     * or its name is null or the name is absent.
     */
    fun indexForMentionForText(mention: MentionEntity?, text: String?): Int {
        return if (text != null && mention != null && mention.getName() != null) text.indexOf(mention.getName()) else -1
    }
    
    /**
     * Deduplicates by referred object id; two mentions with null ids also count as equal, so only
     * the first is kept.
     */
    fun addMentionIfNotAddedToAllTheMentionsList(mention: MentionEntity) {
        if (allTheAddedMentions == null) {
            allTheAddedMentions = ArrayList<MentionEntity>()
        }
        val foundMention: MentionEntity? = allTheAddedMentions?.firstOrNull { it: MentionEntity ->
            it.getIdOfReferedObject() == mention.getIdOfReferedObject()
        }
        if (foundMention == null) {
            allTheAddedMentions?.add(mention)
        }
    }
    
    /**
     * Fills the avatar and name from the current user if there is one. The destination chooser is
     * clickable only when the arguments do not fix a destination id.
     */
    fun setupTopHeaderViewContent() {
        val user: User? = User.current
        if (user != null) {
            val imageAvatar: ShapeableImageView? = view?.findViewById(R.id.composer_avatar)
            if (imageAvatar != null) {
                ImageUtils.loadImage(
                    imageAvatar, user.photoUrl,
                    R.drawable.john_doe, R.drawable.john_doe
                )
            }
            val mName: TextView? = view?.findViewById(R.id.composer_name)
            mName?.setText(user.full_name)
        }
        val choosePostLL: LinearLayout? = view?.findViewById(R.id.comChooContainer)
        // Styles the chooser from the current destination before any click handler is set.
        updateWhereToPostView()
        if (arguments?.getString(ARG_WHERE_TO_POST_ID) == null && choosePostLL != null) {
            choosePostLL.setOnClickListener {
                val whereToPostFrag: WhereToPostFragment = WhereToPostFragment.newInstance()
                // WhereToPostFragment reports back through onActivityResult under
                // CHOOSE_WHERE_TO_POST.
                whereToPostFrag.setTargetFragment(
                    this@ToplinkBaseComposer,
                    RequestCode.CHOOSE_WHERE_TO_POST
                )
                (activity as MainActivity?)?.showDetail(whereToPostFrag, false)
            }
        }
    }
    
    /**
     * Shows the preview for an existing link and watches the text for a new one. The watcher
     * attaches only if etMessage is already set, so setupMessageEditText should run first.
     */
    fun setupUrlPreviewContent() {
        val closeButton: View? = view?.findViewById(R.id.btn_close_url_preview)
        closeButton?.setOnClickListener {
            // Closing the preview drops the link, so it is not posted and may count against the
            // send button.
            mLinkToShare = null
            urlPreviewContainer?.setVisibility(View.GONE)
            updateSendButtonState()
        }
        urlPreviewContainer = view?.findViewById(R.id.composer_url_preview_container)
        if (mLinkToShare != null) {
            if (urlPreviewContainer != null) {
                ToplinkUtils.setupUrlPreview(mLinkToShare!!, urlPreviewContainer!!)
            }
            urlPreviewContainer?.setVisibility(View.VISIBLE)
        } else {
            urlPreviewContainer?.setVisibility(View.GONE)
        }
        etMessage?.addTextChangedListener(OnTextChangedListener {
            // Detection runs only while no link is set, so after the first URL later ones are
            // ignored until the preview is closed.
            if (mLinkToShare == null) {
                val endsWith: String? = System.getProperty("line.separator")
                // Runs after a space or a line separator is typed at the end, for example "look at
                // example.com ". If findFirstUrl returns null the link stays null and the next
                // word break tries again.
                if (endsWith != null && (it.endsWith(" ") || it.endsWith(endsWith))) {
                    val url: String? = ToplinkUtils.findFirstUrl(it)
                    mLinkToShare = url
                    if (mLinkToShare != null) {
                        if (urlPreviewContainer != null) {
                            ToplinkUtils.setupUrlPreview(
                                url!!,
                                urlPreviewContainer!!
                            )
                        }
                        urlPreviewContainer?.setVisibility(View.VISIBLE)
                    }
                }
            }
        })
    }
    
    /**
     * Reapplies the photo stored in the view model, so a preview comes back after the view is
     * recreated; close clears it.
     */
    fun setupImagePreviewContent() {
        imagePreviewContainer = view?.findViewById(R.id.composer_image_preview_container)
        setPhotoUri(mBaseComposerViewModel?.mPhotoUri)
        val closeButton: View? = view?.findViewById(R.id.btn_close_image_preview)
        closeButton?.setOnClickListener { setPhotoUri(null) }
    }
    
    /**
     * Without a destination it shows the gray "where to post" style and hides settings; with one
     * it shows the blue style and the name. The arrow shows only when the arguments did not fix
     * the destination.
     */
    open fun updateWhereToPostView() {
        val objectNameView: TextView? = this.view?.findViewById<TextView>(R.id.composer_objects)
        val choosePostLL: LinearLayout? = this.view?.findViewById<LinearLayout>(R.id.comChooContainer)
        val comChooserIcon: AppCompatImageView? = this.view?.findViewById<AppCompatImageView>(R.id.comChooserIcon)
        val comChooserArrow: AppCompatImageView? = this.view?.findViewById<AppCompatImageView>(R.id.comChooserArrow)
        if (mObjectId == null) {
            setupSettingsButton(false)
            objectNameView?.setText(getString(R.string.where_to_post))
            choosePostLL?.setBackgroundResource(R.drawable.rounded_border_light_gray)
            comChooserIcon?.backgroundTintList =
                ColorStateList.valueOf(App.instance.getResources().getColor(R.color.gray_navigation_arrow))
            comChooserArrow?.backgroundTintList =
                ColorStateList.valueOf(App.instance.getResources().getColor(R.color.gray_navigation_arrow))
            objectNameView?.setTextColor(getResources().getColor(R.color.gray_navigation_arrow))
        } else {
            setupSettingsButton(true)
            choosePostLL?.setBackgroundResource(R.drawable.rounded_border_toplink_blue)
            comChooserIcon?.backgroundTintList =
                ColorStateList.valueOf(App.instance.getResources().getColor(R.color.toplink_blue))
            if (arguments?.getString(ARG_WHERE_TO_POST_ID) == null) {
                comChooserArrow?.backgroundTintList =
                    ColorStateList.valueOf(App.instance.getResources().getColor(R.color.toplink_blue))
                comChooserArrow?.setVisibility(View.VISIBLE)
            } else {
                comChooserArrow?.setVisibility(View.GONE)
            }
            objectNameView?.setTextColor(getResources().getColor(R.color.toplink_blue))
            objectNameView?.setText(mObjectName)
        }
        // Reapplies the stored photo after restyling so the preview and send state stay current.
        if (mBaseComposerViewModel?.mPhotoUri != null) {
            setPhotoUri(mBaseComposerViewModel?.mPhotoUri)
        }
    }
    
    /**
     * Resets the text, link, mentions and photo. The destination and notify flag are kept for the
     * next post.
     */
    open fun clearDirtyContentAfterPost() {
        etMessage?.setText("")
        mLinkToShare = null
        // A new empty list replaces the old one, which is discarded.
        allTheAddedMentions = ArrayList<MentionEntity>(0)
        setPhotoUri(null)
    }
    
    /**
     * One hashtable per recorded mention, in list order, with keys "id", "name" and "type". These
     * are the same keys that onViewCreated reads back through getMentionHashtableForEditPoint. An
     * empty or null list gives an empty array.
     */
    val mentionsHashtableToBePosted: Array<Hashtable<String?, String?>?>
        get() {
            val mentionsHT: Array<Hashtable<String?, String?>?> =
                arrayOfNulls<Hashtable<String?, String?>?>(
                    allTheAddedMentions?.size ?: 0
                )
            allTheAddedMentions?.let {
                for (i in it.indices) {
                    val singleMention: MentionEntity? = allTheAddedMentions?.get(i)
                    mentionsHT[i] = Hashtable<String?, String?>()
                    mentionsHT[i]?.put("id", singleMention?.getIdOfReferedObject())
                    mentionsHT[i]?.put("name", singleMention?.getName())
                    mentionsHT[i]?.put("type", singleMention?.getType())
                }
            }
            return mentionsHT
        }
    
    /**
     * Wraps each recorded mention name as @[name] in the editor text, for example "hi Ann" becomes
     * "hi @[Ann]". Every occurrence of the name is replaced, including plain-text ones, and empty
     * text gives null.
     */
    val textToBePosted: String?
        get() {
            return if (etMessage?.getText()?.length ?: 0 > 0) {
                var s: String = etMessage?.getText()!!.toString()
                if (null != allTheAddedMentions) {
                    for (m: MentionEntity? in allTheAddedMentions!!) {
                        val name: String = m!!.getName()
                        s = s.replace(name, "@[" + m!!.getName() + "]")
                    }
                }
                s
            } else {
                null
            }
        }
    
    /**
     * Stores the URI in the view model and either loads it into the preview with Coil or clears
     * the preview. In both cases it refreshes the send button, since a photo alone allows sending.
     */
    private fun setPhotoUri(photoUri: Uri?) {
        val photoView = view?.findViewById<ImageView>(R.id.photo)
        mBaseComposerViewModel?.mPhotoUri = photoUri
        if (photoUri != null) {
            imagePreviewContainer?.setVisibility(View.VISIBLE)
            photoView?.let { it ->
                val uri: Uri? = mBaseComposerViewModel?.mPhotoUri
                it.context.imageLoader.enqueue(
                    ImageRequest.Builder(it.context)
                        .data(uri)
                        .target(it)
                        .placeholder(R.drawable.profile_placeholder_2)
                        .error(R.drawable.profile_placeholder_2)
                        .build()
                )
            }
        } else {
            // The transparent color removes the previously loaded image before the card is hidden.
            photoView?.setImageResource(android.R.color.transparent)
            imagePreviewContainer?.setVisibility(View.GONE)
        }
        updateSendButtonState()
    }
    
    /**
     * Only typed text counts; a photo or link alone does not.
     */
    fun isSomethingModified(): Boolean {
        return !TextUtils.isEmpty(etMessage?.getText())
    }
    
    /**
     * "Yes" pops the back stack to discard the draft, with failures only logged; "No" just closes
     * the dialog.
     */
    fun displayAlertToDeleteDraftOrContinuePosting() {
        if (activity != null) {
            val alertDialog: AlertDialog? = AlertDialog.Builder(activity!!).create()
            alertDialog?.setTitle(R.string.delete_draft)
            alertDialog?.setMessage(getText(R.string.delete_draft_message))
            alertDialog?.setButton(
                AlertDialog.BUTTON_NEGATIVE, getText(R.string.no),
                null as DialogInterface.OnClickListener?
            )
            alertDialog?.setButton(
                AlertDialog.BUTTON_POSITIVE, getText(R.string.yes)
            ) { dialog: DialogInterface?, which: Int ->
                try {
                    fragmentManager?.popBackStack()
                } catch (e: Exception) {
                    Utils.printStackTrace(e)
                }
            }
            alertDialog?.show()
        }
    }
    
    /**
     * Positive button opens the camera through the permission check; the neutral button opens the
     * system chooser for images in external media, with the result arriving as SELECT_PICTURE.
     */
    private fun displayAlertToChoosePhotoOrCamera() {
        if (activity != null) {
            val alertDialog: AlertDialog? = AlertDialog.Builder(activity!!).create()
            alertDialog?.setTitle("Choose")
            alertDialog?.setButton(
                AlertDialog.BUTTON_POSITIVE, "Camera"
            ) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
                requestPhotoCapture()
            }
            alertDialog?.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                "Media library"
            ) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
                val intent: Intent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                startActivityForResult(
                    Intent.createChooser(intent, "Select image"),
                    RequestCode.SELECT_PICTURE
                )
            }
            alertDialog?.show()
        }
    }
    
    /**
     * If the system advises a rationale, a snackbar explains it and its action asks again;
     * otherwise the permission is asked at once. Both use code 14, which
     * onRequestPermissionsResult checks.
     */
    private fun requestCameraPermission() {
        if (activity != null) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.CAMERA
                )
            ) {
                view?.let {
                    Snackbar
                        .make(it, "Camera access permission is required to take photos.", Snackbar.LENGTH_LONG)
                        .setAction("Okay") {
                            requestPermissions(
                                arrayOf(Manifest.permission.CAMERA),
                                14
                            )
                        }.show()
                }
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    14
                )
            }
        }
    }
    
    /**
     * Without the camera permission this only asks for it, and a grant calls back here. With it,
     * the camera gets a content URI for a new file in the app's external Pictures directory.
     */
    private fun requestPhotoCapture() {
        if (context != null) {
            if (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestCameraPermission()
            } else {
                // The millisecond timestamp gives each capture a distinct file name.
                val photoFileName: String = "camera_" + System.currentTimeMillis() + ".jpg"
                val fileDir: File? =
                    context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val photoFile: File = File(fileDir, photoFileName)
                // The content URI is stored in the view model before launch so the TAKE_PICTURE
                // result can find it after recreation; the authority must match the app's
                // FileProvider.
                mBaseComposerViewModel?.cameraPhotoUri = FileProvider.getUriForFile(context!!, "com.galnotro.maa.fileprovider", photoFile)
                val takePictureIntent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mBaseComposerViewModel?.cameraPhotoUri)
                // Lets the camera app write to the content URI.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(takePictureIntent, RequestCode.TAKE_PICTURE)
            }
        }
    }
    
    fun displayAlertToChooseWhereToPost() {
        if (activity != null) {
            val alertDialog: AlertDialog? = AlertDialog.Builder(activity!!).create()
            alertDialog?.setTitle("Please choose where to post")
            alertDialog?.setButton(
                AlertDialog.BUTTON_POSITIVE, "Ok"
            ) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
            }
            alertDialog?.show()
        }
    }
    
    /**
     * Returns the layout line that holds the selection start, or -1 when there is no edit text, no
     * selection or no layout yet.
     */
    private fun getCurrentCursorLine(): Int {
        var selectionStartPos: Int = -1
        if (etMessage != null) {
            val selectionStartPos: Int = etMessage!!.getSelectionStart()
            if (selectionStartPos != -1) {
                val layout: Layout? = etMessage?.getLayout()
                val line: Int? = layout?.getLineForOffset(selectionStartPos)
                return line ?: -1
            }
        }
        return selectionStartPos
    }
    
    // QueryTokenReceiver Override
    override
    /**
     * Returns the single bucket at once; suggestions arrive later when the loader calls
     * mentionEntitiesLoadedSuccessfully. Empty keywords start no load. With a destination the
     * search is scoped to its id and type; otherwise it uses the keywords alone.
     */
    fun onQueryReceived(queryToken: QueryToken): MutableList<String> {
        val buckets: MutableList<String> = Arrays.asList(BUCKET)
        var keywords: String = queryToken.getKeywords()
        // Keywords are lowercased with the default locale before being sent to the loader.
        keywords = keywords.lowercase(Locale.getDefault())
        // the loader fetches the matching entities and reports them through onReceiveSuggestionsResult
        if (mObjectId != null) {
            if (!TextUtils.isEmpty(keywords)) {
                allTheMentionsLoader = object : MentionEntity.MentionEntityLoader(mObjectId, mObjectType, keywords) {
                    override fun mentionEntitiesLoadedSuccessfully() {
                        // Suggestions are read through the field, which holds the newest loader
                        // when this callback runs.
                        if (allTheMentionsLoader != null) {
                            val suggs: MutableList<out Suggestible?>? = allTheMentionsLoader?.getSuggestions(queryToken)
                            if (suggs != null) {
                                onReceiveSuggestionsResult(
                                    SuggestionsResult(queryToken, suggs),
                                    BUCKET
                                )
                            }
                        }
                    }
                }
            }
        } else {
            if (!TextUtils.isEmpty(keywords)) {
                allTheMentionsLoader = object : MentionEntity.MentionEntityLoader(keywords) {
                    override fun mentionEntitiesLoadedSuccessfully() {
                        if (allTheMentionsLoader != null) {
                            val suggs: MutableList<out Suggestible?>? = allTheMentionsLoader?.getSuggestions(queryToken)
                            if (suggs != null) {
                                onReceiveSuggestionsResult(
                                    SuggestionsResult(queryToken, suggs),
                                    BUCKET
                                )
                            }
                        }
                    }
                }
            }
        }
        return buckets
    }
    
    override
    /**
     * Each result gets a new adapter swapped in with existing views recycled; the list is shown
     * only when there is at least one suggestion.
     */
    fun onReceiveSuggestionsResult(result: SuggestionsResult, bucket: String) {
        val suggestions: MutableList<out Suggestible?> = result.getSuggestions()
        this.adapter = MentionEntityAdapter(result.getSuggestions())
        recyclerView?.swapAdapter(this.adapter, true)
        val display: Boolean = suggestions.size > 0
        displaySuggestions(display)
    }
    
    
    override
    /**
     * Does nothing while the text is blank. Showing suggestions shrinks the editor to one line and
     * scrolls to the cursor line, leaving room for the list below it. Hiding them restores
     * wrap-content height and the scrollbar.
     */
    fun displaySuggestions(display: Boolean) {
        if (etMessage == null || etMessage?.getText() == null) return
        val hasET: Boolean = !etMessage?.getText().isNullOrBlank()
        if (hasET) {
            try {
                // A missing or wrongly typed container throws; the catch logs it and skips the
                // rest.
                val container: LinearLayout =
                    view?.findViewById<View>(R.id.container_scrollview) as LinearLayout
                recyclerView?.setVisibility(if (display) View.VISIBLE else View.GONE)
                val param: LinearLayout.LayoutParams
                // One line plus vertical padding. For example, padding 8 top and 8 bottom with
                // line height 40 gives 56 pixels.
                val viewLineHeight: Int = etMessage?.getPaddingTop()?.plus(
                    etMessage!!.getLineHeight()
                )?.plus(etMessage!!.getPaddingBottom()) ?: 0
                if (display) {
                    etMessage?.setPadding(
                        etMessage!!.getPaddingLeft(), etMessage!!.getPaddingTop(),
                        etMessage!!.getPaddingRight(), etMessage!!.getPaddingBottom()
                    )
                    // Make the EditText resize to show only one line of text
                    param = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewLineHeight)
                    etMessage!!.setLayoutParams(param)
                    etMessage!!.setVerticalScrollBarEnabled(false)
                    // scroll the EditText so that the line with the cursor is the one displayed
                    val cursorLineNumber: Int = getCurrentCursorLine()
                    val layout: Layout? = etMessage?.getLayout()
                    if (null != layout) {
                        // Scrolls to the top of the cursor's line; a missing layout skips the
                        // scroll.
                        val lineTop: Int = layout.getLineTop(cursorLineNumber)
                        etMessage?.scrollTo(0, lineTop)
                    }
                } else {
                    etMessage?.setPadding(
                        etMessage!!.getPaddingLeft(),
                        etMessage!!.getPaddingTop(), etMessage!!.getPaddingRight(), etMessage!!.getPaddingBottom()
                    )
                    // Make the EditText wrap height, so it resizes itself to show the entire text
                    param = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    etMessage!!.setLayoutParams(param)
                    etMessage!!.setVerticalScrollBarEnabled(true)
                }
                // relayout etMessage only after it is resized
                if (etMessage != null) {
                    // The editor and then its container are laid out again so the new height takes
                    // effect.
                    etMessage?.requestLayout()
                    etMessage?.invalidate()
                }
                // and its container as well
                container.requestLayout()
                container.invalidate()
            } catch (e: Exception) {
                Utils.printStackTrace(e)
            }
        }
    }
    
    override
    fun isDisplayingSuggestions(): Boolean {
        // A visible suggestions list counts as displaying suggestions.
        return recyclerView?.getVisibility() == View.VISIBLE
    }
    
    // this adapter has a list of MentionEntity from which it displays in the recyclerview
    private inner class MentionEntityAdapter(people: MutableList<out Suggestible?>) : RecyclerView.Adapter<ViewHolder>() {
        private var suggestions: MutableList<out Suggestible?>? = ArrayList<Suggestible?>()
        
        init {
            suggestions = people
        }
        
        override
        fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            val view: View = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.cirleimage_text_list_item, viewGroup, false)
            return ViewHolder(view)
        }
        
        override
        fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
            // Items that are not MentionEntity produce an empty row with no click handler.
            val mentionEntity: MentionEntity? = suggestions?.get(i) as? MentionEntity
            mentionEntity?.let { entity ->
                val text: String? = entity.getName()
                viewHolder.textTV.setText(text)
                viewHolder.imageTV.let { it ->
                    val photoUrl: String? = entity.getPictureURL()
                    it.context.imageLoader.enqueue(
                        ImageRequest.Builder(it.context)
                            .data(photoUrl)
                            .target(it)
                            .placeholder(R.drawable.profile_thumbnail)
                            .error(R.drawable.profile_thumbnail)
                            .build()
                    )
                }
                // Inserts the mention, empties and hides the list, and gives focus back to the
                // editor. If no destination was chosen, the mentioned object's id becomes the
                // destination, while type and name stay as they were.
                viewHolder.itemView.setOnClickListener {
                    etMessage?.insertMention(mentionEntity)
                    recyclerView?.swapAdapter(MentionEntityAdapter(ArrayList()), true)
                    displaySuggestions(false)
                    etMessage?.requestFocus()
                    if (mObjectId == null) {
                        mObjectId = mentionEntity.getIdOfReferedObject()
                        updateWhereToPostView()
                    }
                }
            }
        }
        
        override
        fun getItemCount(): Int {
            return suggestions?.size ?: 0
        }
    }
    
    /**
     * Argument keys are prefixed with the class name to keep them distinct from other bundle keys.
     */
    companion object {
        private val CLASS: String = ToplinkBaseComposer::class.java.name
        @JvmField
        val ARG_POINT_ID: String = CLASS + ".pointId"
        @JvmField
        val ARG_WHERE_TO_POST_ID: String = CLASS + ".whereToPostId"
        @JvmField
        val ARG_WHERE_TO_POST_TYPE: String = CLASS + ".whereToPostType"
        @JvmField
        val ARG_WHERE_TO_POST_NAME: String = CLASS + ".whereToPostName"
        @JvmField
        val ARG_SHOW_KEYBOARD: String = CLASS + ".showKeyboard"
        @JvmField
        val ARG_NOTIFY_MEMBERS: String = CLASS + ".notifyMembers"
        /**
         * String values for destination object types.
         */
        const val TYPE_TOPIC: String = "topic"
        const val TYPE_SESSION: String = "session"
        const val TYPE_PROJECT: String = "project"
        const val TYPE_EVENT: String = "event"
        const val TYPE_COMMUNITY: String = "community"
        
        
        // helper for preselecting mentions when editing a point
        fun getMentionHashtableForEditPoint(mentions: Array<Toplink.Mention>?): Array<Hashtable<String, String?>?> {
            val mentionsHT: Array<Hashtable<String, String?>?> =
                if (null != mentions) arrayOfNulls<Hashtable<String, String?>?>(
                    mentions.size
                ) else arrayOfNulls<Hashtable<String, String?>?>(0)
            if (null != mentions) {
                for (i in mentions.indices) {
                    val singleMention: Toplink.Mention = mentions[i]
                    mentionsHT[i] = Hashtable<String, String?>()
                    mentionsHT[i]?.put("id", singleMention.id)
                    mentionsHT[i]?.put("name", singleMention.name)
                    mentionsHT[i]?.put("type", singleMention.type)
                }
            }
            return mentionsHT
        }
        
        /**
         * The only bucket name, used both in onQueryReceived and when passing results on.
         */
        private const val BUCKET: String = "people-network"
        /**
         * A space plus the platform line separator, so either one ends a mention query.
         */
        private val wordBreakChars: String = " " + System.getProperty("line.separator")
        /**
         * @ or # start an explicit query, only one keyword is taken per query, and the threshold
         * of 4 sets how many characters an implicit query needs.
         */
        private val tokenizerConfig: WordTokenizerConfig = WordTokenizerConfig.Builder()
            .setWordBreakChars(wordBreakChars)
            .setExplicitChars("@#")
            .setMaxNumKeywords(1)
            .setThreshold(4)
            .build()
    }
}
