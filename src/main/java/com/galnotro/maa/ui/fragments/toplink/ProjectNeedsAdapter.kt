/*
 * Adapter that lists project needs in one of two row layouts, picked for the whole list by the
 * subclass through itemType. onCreateViewHolder inflates the layout for that type, and
 * onBindViewHolder fills in the category title, icon and description. In request-to-engage mode it
 * also fills in a checkbox, an edit text and a coloured border. Per-row UI state, such as the
 * expanded description, typed text and selection, is read from and written to the ProjectNeed
 * items themselves, so it survives view recycling. Clicks and finished edits go to abstract
 * callbacks that subclasses implement.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.toplink.Toplink

abstract class ProjectNeedsAdapter(list: ArrayList<Toplink.ProjectNeed>) :
    RecyclerViewArrayListAdapter<Toplink.ProjectNeed, RecyclerView.ViewHolder?>(list) {

    /**
     * Every position returns the same type, so one adapter instance only ever produces one kind of
     * row.
     */
    override fun getItemViewType(position: Int): Int {
        return itemType
    }

    abstract val itemType: Int

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        // Any viewType other than TYPE_PROJECT_NEEDS_REQUEST_TO_ENGAGE, including
        // TYPE_PROJECT_NEEDS, falls through to the plain layout.
        return if (viewType == TYPE_PROJECT_NEEDS_REQUEST_TO_ENGAGE) {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.project_needs_request_to_engage_list_item, parent, false)
            ProjectNeedsRequestToEngageViewHolder(view)
        } else {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.project_needs_list_item, parent, false)
            ProjectNeedViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type: Int = getItemViewType(position)
        if (type == TYPE_PROJECT_NEEDS_REQUEST_TO_ENGAGE) {
            // If data is null or the entry is null, binding is skipped, and the recycled views
            // keep whatever they showed before.
            val projectNeed: Toplink.ProjectNeed? = data?.get(position)
            if (projectNeed != null) {
                val holder = holder as ProjectNeedsRequestToEngageViewHolder
                holder.titleTextView.text = projectNeed.category
                if (projectNeed.description != null) {
                    // Html.fromHtml parses the markup and toString keeps only the plain text; the
                    // call on the next lines sets the same text again and also clears it when the
                    // description is null.
                    holder.subtitleTextView.text = Html.fromHtml(projectNeed.description).toString()
                }
                holder.imageView.setImageResource(getImageResource(projectNeed.category))
                // Passing a null button takes the branch that only sets the text, so this layout
                // never collapses the description to a line limit.
                updateExpandableTextview(holder.subtitleTextView, projectNeed.description, null, projectNeed.isDescriptionExpandedInUI, LINES_COUNT_PROJECT_NEEDS_DESCRIPTION)

                holder.editText.setText(projectNeed.descriptionIntroducedInRequestToEngage)
                // The lambda returns true for every action, so the edit text consumes all editor
                // actions, not only the three handled ones.
                holder.editText.setOnEditorActionListener { v, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_PREVIOUS || actionId == EditorInfo.IME_ACTION_NEXT) {
                        // keyboard Next, Done or Previous pressed
                        projectNeed.descriptionIntroducedInRequestToEngage = holder.editText.text.toString()
                        // Clearing focus also fires the focus listener below, which stores the
                        // same text a second time; the text is saved before onEditFinished runs,
                        // so the subclass sees the latest value.
                        holder.editText.clearFocus()
                        onEditFinished(projectNeed)
                    }
                    true
                }

                // Storing the text on focus loss keeps input the user leaves by tapping elsewhere
                // without a keyboard action; the listener is replaced on every bind, so a recycled
                // holder writes to its current item.
                holder.editText.onFocusChangeListener = object : View.OnFocusChangeListener {

                    override fun onFocusChange(p0: View?, p1: Boolean) {
                        if (!p1) {
                            //focus lost
                            projectNeed.descriptionIntroducedInRequestToEngage = holder.editText.text.toString()
                        }
                    }
                }

                // A null isSelectedInRequestToEngage counts as not selected, hiding the edit text.
                if (projectNeed.isSelectedInRequestToEngage == true) {
                    holder.editText.visibility = VISIBLE
                } else {
                    holder.editText.visibility = GONE
                }

                if (projectNeed.isSelectedInRequestToEngage == true) {
                    holder.checkBox.isChecked = true
                    holder.containerForBackground.setBackgroundResource(R.drawable.rounded_transparent_border_green)
                } else {
                    holder.checkBox.isChecked = false
                    holder.containerForBackground.setBackgroundResource(R.drawable.rounded_transparent_border_light_gray)
                }

                // The adapter does not change isSelectedInRequestToEngage here; the subclass
                // handles the click and gets the row's edit text so it can show or focus it.
                holder.checkBox.setOnClickListener {
                    onProjectNeedClick(projectNeed, holder.editText)

                }
            }
        } else { // TYPE_PROJECT_NEEDS

            val projectNeed: Toplink.ProjectNeed? = data?.get(position)
            if (projectNeed != null) {
                val holder = holder as ProjectNeedViewHolder

                holder.titleTextView.text = projectNeed.category
                // This raw value is replaced by the HTML-stripped text inside
                // updateExpandableTextview.
                holder.subtitleTextView.text = projectNeed.description

                holder.imageView.setImageResource(getImageResource(projectNeed.category))

                updateExpandableTextview(holder.subtitleTextView, projectNeed.description, holder.readMore, projectNeed.isDescriptionExpandedInUI, LINES_COUNT_PROJECT_NEEDS_DESCRIPTION)

                // The toggled flag is stored on the item, so a rebound row keeps its expanded or
                // collapsed state.
                holder.readMore.setOnClickListener {
                    projectNeed.isDescriptionExpandedInUI = !projectNeed.isDescriptionExpandedInUI
                    updateExpandableTextview(holder.subtitleTextView, projectNeed.description, holder.readMore, projectNeed.isDescriptionExpandedInUI, LINES_COUNT_PROJECT_NEEDS_DESCRIPTION)
                }
            }
        }
    }

    companion object {
        const val TYPE_PROJECT_NEEDS = 0
        const val TYPE_PROJECT_NEEDS_REQUEST_TO_ENGAGE = 1

        /**
         * Sets the description text and, when a button is given, shows it only if the laid-out
         * text is longer than lineCountAsParameter. For example, with a limit of 3, text that lays
         * out to 5 lines shows the button and clamps to 3 lines when collapsed, while 2 lines of
         * text hide the button.
         */
        fun updateExpandableTextview(
            tvDescription: TextView?,
            text: String?,
            readMore: Button?,
            mDescriptionIsExpanded: Boolean,
            lineCountAsParameter: Int
        ) {
            if (readMore == null) {
                if (text != null) {
                    tvDescription?.text = Html.fromHtml(text).toString()
                } else {
                    tvDescription?.text = ""
                }
            } else {
                // isEmpty is true for both null and "", hiding the text and the button.
                if (TextUtils.isEmpty(text)) {
                    tvDescription?.visibility = GONE
                    readMore.visibility = GONE
                } else {
                    tvDescription?.visibility = VISIBLE
                    // The button stays hidden until the posted check has measured the text.
                    readMore.visibility = GONE

                    if (mDescriptionIsExpanded) {
                        readMore.setText(R.string.read_less)
                    } else {
                        readMore.setText(R.string.read_more)
                    }

                    // Lifting the limit first means lineCount measures the full text, not a limit
                    // left over from a collapsed recycled row.
                    tvDescription?.maxLines = Integer.MAX_VALUE
                    if (text != null) {
                        tvDescription?.text = Html.fromHtml(text).toString()
                    } else {
                        tvDescription?.text = ""
                    }
                    // line count is only known after layout
                    tvDescription?.post {
                        // The lambda uses the mDescriptionIsExpanded value from the time of this
                        // call.
                        if (tvDescription.lineCount <= lineCountAsParameter) {
                            readMore.visibility = GONE
                        } else {
                            readMore.visibility = VISIBLE
                            if (mDescriptionIsExpanded) {
                                tvDescription.maxLines = Integer.MAX_VALUE
                            } else {
                                tvDescription.maxLines = lineCountAsParameter
                            }
                        }
                    }
                }
            }
        }

        /**
         * Line limits for collapsed text; only the project-needs one is used in this adapter.
         */
        const val LINES_COUNT_PROJECT_NEEDS_DESCRIPTION = 3
        const val LINES_COUNT_EXECUTIVE_SUMMARY = 5
        const val LINES_COUNT_LOCATION = 2

        /**
         * Matches exact, case-sensitive category strings; null or any other value gets the generic
         * icon.
         */
        fun getImageResource(needCategory: String?): Int {
            when (needCategory) {
                "Expertise" -> {
                    return R.drawable.icon_project_need_expertise
                }
                "Partnership" -> {
                    return R.drawable.icon_project_need_partnership
                }
                "Funding" -> {
                    return R.drawable.icon_project_need_funding
                }
                else -> return R.drawable.icon_project_need_other
            }
        }
    }

    // view holder for a project need item in the request to engage list
    inner class ProjectNeedsRequestToEngageViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var titleTextView: TextView
        var imageView: AppCompatImageView
        var subtitleTextView: TextView
        var checkBox: CheckBox
        var editText: EditText
        var containerForBackground: View


        init {
            titleTextView = itemView.findViewById(R.id.project_need_category)
            imageView = itemView.findViewById(R.id.image)
            subtitleTextView = itemView.findViewById(R.id.project_need_description)
            checkBox = itemView.findViewById(R.id.checkbox_select_need)
            editText = itemView.findViewById(R.id.project_need_describe_support_edit_text)
            // The whole row root carries the selection border drawable.
            containerForBackground = itemView

            // Tapping anywhere on the row reports the same click as the checkbox, looked up by the
            // holder's current adapter position.
            itemView.setOnClickListener {
                val projectNeed: Toplink.ProjectNeed = data?.get(adapterPosition) as Toplink.ProjectNeed
                onProjectNeedClick(projectNeed, editText)
            }
        }
    }

    /**
     * Called after a Done, Next or Previous keyboard action, once the typed text has been stored
     * on the item.
     */
    protected abstract fun onEditFinished(projectNeed: Toplink.ProjectNeed)

    inner class ProjectNeedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleTextView: TextView
        var imageView: AppCompatImageView
        var subtitleTextView: TextView
        var readMore: Button

        init {

            titleTextView = itemView.findViewById(R.id.project_need_category)
            imageView = itemView.findViewById(R.id.image)
            subtitleTextView = itemView.findViewById(R.id.project_need_description)
            readMore = itemView.findViewById(R.id.read_more_description)

            itemView.setOnClickListener {
                val projectNeed: Toplink.ProjectNeed = data?.get(adapterPosition) as Toplink.ProjectNeed
                // Plain rows have no edit text, so the callback receives null.
                onProjectNeedClick(projectNeed, null)

            }
        }
    }

    protected abstract fun onProjectNeedClick(projectNeed: Toplink.ProjectNeed, editText: EditText?)

    protected abstract fun onEditBegin(projectNeed: Toplink.ProjectNeed, editText: EditText)

}
