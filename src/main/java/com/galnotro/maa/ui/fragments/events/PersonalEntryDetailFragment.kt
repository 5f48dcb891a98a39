/*
 * Shows one personal agenda entry read from the local database and lets the user edit or delete
 * it. onCreateView places the title and body layouts inside the base detail frame. onViewCreated
 * then starts the cursor load: getCursor queries the row for detailId, and onCursorFinishedLoaded
 * fills the texts and only then sets up the buttons. Deleting takes two dialog steps that both
 * report back through onActivityResult: a confirmation, then the delete dialog, whose result pops
 * the back stack.
 */
package com.galnotro.maa.ui.fragments.events

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.database.Cursor
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Filterable
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.getSessionDisplayDate
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.RequestCode
import com.galnotro.maa.data.db.DbProvider
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.base.BaseTopDetailFragment
import com.galnotro.maa.ui.fragments.base.CursorFragmentInterface
import com.galnotro.maa.ui.fragments.base.CursorViewModel
import com.galnotro.maa.ui.fragments.base.DetailFragment
import com.galnotro.maa.ui.fragments.dialogs.ConfirmationDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.DeletePersonalEntryDialogFragment

class PersonalEntryDetailFragment : BaseTopDetailFragment(),
    CursorFragmentInterface {

    /**
     * Backing store for cursorViewModel; onViewCreated hands it to loadCursorData right after
     * initCursorViewModel runs.
     */
    protected var mCursorViewModel: CursorViewModel? = null

    override var cursorViewModel: CursorViewModel?
        get() = mCursorViewModel
        set(value) {
            mCursorViewModel = value
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.base_top_detail_fragment, container, false)
        // attachToRoot is true, so the title block goes straight into top_container, and the outer
        // view stays the one returned.
        inflater.inflate(
            R.layout.details_title_container,
            view.findViewById<ViewGroup>(R.id.top_container),
            true
        )
        inflater.inflate(
            R.layout.personal_entry_detail,
            view.findViewById<ViewGroup>(R.id.content_container),
            true
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initCursorViewModel()
        loadCursorData(mCursorViewModel, null)
    }

    /**
     * Selects every column of the agendaItem row whose agendaItem_id equals detailId, with no
     * distinct, grouping, ordering or limit; id and args are not used.
     */
    override fun getCursor(id: Int, args: Bundle?): Cursor =
        DbProvider.getInstance()
            .query(
                false,
                "agendaItem",
                null,
                "agendaItem_id=?",
                arrayOf(detailId), null, null, null, null
            )

    override fun onCursorFinishedLoaded(loaderId: Int, cursor: Cursor) {
        // An empty result, or a cursor already closed, leaves the views as inflated and the edit
        // and delete buttons unconfigured.
        if (!cursor.isClosed && cursor.moveToFirst()) {
            var title = cursor.getString(cursor.getColumnIndex("agendaItem_name"))
            // Highlight title
            title = Utils.highlightWord(title, arguments?.getString(Filterable.FILTER_TEXT))
            // The highlighted title is parsed as HTML, so any tags in it are rendered rather than
            // shown as text.
            titleTextView?.text = Html.fromHtml(title)
            subtitle1TextView?.text = getSessionDisplayDate(cursor, isBilateralSession = true)
            val location = cursor.getString(cursor.getColumnIndex("agendaItem_fullLocation"));
            subtitle2TextView?.text = location
            // The body text comes from agendaItem_description and is set as plain text, unlike the
            // title.
            val textView = view?.findViewById(R.id.test_personal_entry_detail_body) as TextView?
            val description =
                cursor.getString(cursor.getColumnIndex("agendaItem_description"))
            textView?.text = description
            // entityName receives the highlighted title string, not the raw column value, because
            // title was reassigned above.
            Tracker.track(
                context,
                "Browse page",
                "page", "Personal entry",
                "entityId", detailId,
                "entityType", "Personal entry",
                "entityName", title
            )
            // The location read above is handed on so the edit button can pass it to the composer.
            configureUIAndActionButtons(location)
        }
    }

    private fun configureUIAndActionButtons(location: String?) {
        view?.findViewById<ImageView>(R.id.backdrop)?.setImageResource(R.drawable.personal_entry_detail)
        val testButtonEdit = view?.findViewById<FrameLayout>(R.id.test_button_edit)
        testButtonEdit?.visibility = View.VISIBLE
        val testButtonEditGoal = testButtonEdit?.findViewById<TextView>(R.id.title)
        testButtonEditGoal?.text = resources.getString(R.string.edit)
        testButtonEditGoal?.setTextColor(resources.getColor(R.color.main_blue))
        val testButtonEditImage = testButtonEdit?.findViewById<ImageView>(R.id.image)
        testButtonEditImage?.setImageResource(R.drawable.edit)
        testButtonEditImage?.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.main_blue))

        val editButton = testButtonEdit?.findViewById<View>(R.id.image_text_button_layout)
        // The composer gets the same id plus the location under its own argument keys, so it can
        // open on this entry.
        editButton?.setOnClickListener {
            val fragment = PersonalEntryComposerFragment()
            val args = Bundle()
            args.putString(PersonalEntryComposerFragment.ARG_ID, detailId)
            args.putString(PersonalEntryComposerFragment.ARG_LOCATION, location)
            fragment.arguments = args
            (activity as MainActivity?)?.showDetail(fragment, false)
        }

        val testButtonRemove = view?.findViewById<FrameLayout>(R.id.test_button_remove)
        testButtonRemove?.visibility = View.VISIBLE
        val testButtonRemoveText = testButtonRemove?.findViewById<TextView>(R.id.title)
        testButtonRemoveText?.text = resources.getString(R.string.delete)
        testButtonRemoveText?.setTextColor(resources.getColor(R.color.red))
        val testButtonRemoveImage = testButtonRemove?.findViewById<ImageView>(R.id.image)
        testButtonRemoveImage?.setImageResource(R.drawable.delete)
        testButtonRemoveImage?.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.red))

        val deleteButton = testButtonRemove?.findViewById<View>(R.id.image_text_button_layout)
        deleteButton?.setOnClickListener {
            val frag = ConfirmationDialogFragment()
            // The CONFIRMATION request code routes the dialog's answer back to onActivityResult
            // below.
            frag.setTargetFragment(this, RequestCode.CONFIRMATION)
            runIfStarted {
                frag.show(
                    fragmentManager,
                    getString(R.string.app_name),
                    getString(R.string.delete_personal_entry_confirmation)
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmation with RESULT_OK moves on to deletion; any other result for that code
        // does nothing.
        if (requestCode == RequestCode.CONFIRMATION && resultCode == Activity.RESULT_OK) {
            Tracker.track(context, "Add personal entry to agenda", "created", false)
            runIfStarted {
                // Second step: the delete dialog receives detailId and reports to this fragment
                // under DELETE_PERSONAL_ENTRY.
                DeletePersonalEntryDialogFragment(detailId).apply {
                    setTargetFragment(this@PersonalEntryDetailFragment, RequestCode.DELETE_PERSONAL_ENTRY)
                    show(this@PersonalEntryDetailFragment.fragmentManager)
                }
            }
        } else if (requestCode == RequestCode.DELETE_PERSONAL_ENTRY){
                // Any result for DELETE_PERSONAL_ENTRY closes this screen, whatever its
                // resultCode.
                activity?.supportFragmentManager?.popBackStack()
        }
    }

    override val fragment: PersonalEntryDetailFragment get() = this

    /**
     * Load errors are swallowed, so a failed query leaves the screen empty with no buttons shown.
     */
    override fun onCursorError(loaderId: Int, exception: Exception) {}

    companion object {
        /**
         * textFilter may be null; it is used only to highlight the title, while id becomes the row
         * key for the query.
         */
        fun newInstance(id: String, textFilter: String?): PersonalEntryDetailFragment {
            val args = Bundle()
            args.putString(DetailFragment.ARG_ID, id)
            args.putString(Filterable.FILTER_TEXT, textFilter)
            val fragment = PersonalEntryDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
