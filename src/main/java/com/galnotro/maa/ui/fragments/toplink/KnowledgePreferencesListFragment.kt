/*
 * Shows the current user's knowledge languages as a checkable list and sends the changed choices
 * when the menu's done item is pressed. Once the activity is created, it subscribes to the view
 * model's profile and finish-updating data, sets up the toolbar and list, and only then asks the
 * view model to load the profile, so observers are attached before a result can be posted. Each
 * checkbox toggle writes the new state onto its language object and records it in the view model.
 * The done item posts those records, and when the view model reports completion the fragment pops
 * the back stack.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.data.User
import com.galnotro.maa.data.toplink.Toplink

class KnowledgePreferencesListFragment : Fragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.people_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Every ViewModelProvider(this) lookup in this fragment returns the same fragment-scoped
        // instance, so the adapter's recorded toggles and the done item's post share one state.
        initViewModel()
        setTopToolbar()
        (view?.findViewById(R.id.list) as RecyclerView?)?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        loadPreferredLanguages()
        // Without this call onCreateOptionsMenu is not invoked and the done item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_done, menu)
        menu.findItem(R.id.menu_done).setOnMenuItemClickListener {
            // Returning true from the listener marks the click as handled.
            val knowledgePreferencesViewModel = ViewModelProvider(this).get(KnowledgePreferencesViewModel::class.java)
            knowledgePreferencesViewModel.postUpdatedLanguages()
            true
        }
    }

    private fun setTopToolbar() {
        val toolbar = view?.findViewById(R.id.toolbar) as Toolbar?
        toolbar?.setTitle(R.string.knowledge_preferences)
        // As a child of another fragment the toolbar is hidden, and only a top-level fragment
        // installs it as the activity's action bar.
        if (parentFragment == null) {
            toolbar?.visibility = View.VISIBLE
            (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        } else {
            toolbar?.visibility = View.GONE
        }
    }

    fun initViewModel() {
        val knowledgePreferencesViewModel = ViewModelProvider(this).get(KnowledgePreferencesViewModel::class.java)
        // Each profile emission rebuilds the whole row list; a null profile or an empty
        // languages_set leaves the current list untouched.
        knowledgePreferencesViewModel.observeUserProfile(viewLifecycleOwner, Observer { userProfile ->
            if (userProfile != null && userProfile.languages_set != null && userProfile.languages_set.isNotEmpty()) {
                // Header row first, followed by the profile's languages
                val languages = ArrayList<Toplink.KnowledgeLanguage?>()
                languages.add(Toplink.KnowledgeLanguage.LANGUAGE_HEADER)
                // The languages come from the view model's current profile value, not from the
                // observer's userProfile argument.
                knowledgePreferencesViewModel.userProfile?.languages_set?.let { languages.addAll(it) }
                val list = view?.findViewById(R.id.list) as RecyclerView?
                if (list?.adapter == null) {
                    list?.adapter = object : LanguagesAdapter(languages) {
                        override fun onItemClick(language: Toplink.KnowledgeLanguage, isEnabled: Boolean) {
                            // Mutating the shared language object keeps the checkbox state right
                            // when the row is rebound after scrolling; the view model keeps only
                            // name and state.
                            language.isEnabled = isEnabled
                            knowledgePreferencesViewModel.updateLanguageToModifiedLanguages(language)
                        }
                    }
                } else {
                    val adapter = list.adapter as LanguagesAdapter
                    adapter.setData(languages)
                    adapter.notifyDataSetChanged()
                }
            }
        })
        // The Boolean value is ignored, so any emission pops the back stack.
        knowledgePreferencesViewModel.observeDidFinishUpdating(viewLifecycleOwner,
            Observer<Boolean> { finishedUpdating: Boolean ->
                activity?.supportFragmentManager?.popBackStack()
            })
    }

    private fun loadPreferredLanguages() {
        // With no current user id nothing is loaded and the list stays empty.
        val userId = User.current?.id
        if (userId != null) {
            val knowledgePreferencesViewModel = ViewModelProvider(this).get(KnowledgePreferencesViewModel::class.java)
            knowledgePreferencesViewModel.loadUserProfile(userId)
        }
    }

    private abstract class LanguagesAdapter(languages: ArrayList<Toplink.KnowledgeLanguage?>) : RecyclerViewArrayListAdapter<Toplink.KnowledgeLanguage?, RecyclerView.ViewHolder>(languages) {
        override fun getItemViewType(position: Int): Int {
            // The header type is chosen by identity with the LANGUAGE_HEADER instance; every other
            // position is an item row.
            return if (data?.get(position) === Toplink.KnowledgeLanguage.LANGUAGE_HEADER) TYPE_HEADER else TYPE_ITEM
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder
            if (viewType == TYPE_ITEM) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.knowledge_language_list_item, parent, false)
                viewHolder = LanguagesViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.knowledge_language_list_header, parent, false)
                viewHolder = LanguagesHeaderViewHolder(v)
            }
            return viewHolder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is LanguagesViewHolder) {
                val language = data?.get(position)
                language?.let {
                    holder.name.text = language.displayName
                    // The old listener is cleared first so that setting isChecked on a recycled
                    // view does not fire the previous row's callback and record a toggle nobody
                    // made.
                    holder.checkbox.setOnCheckedChangeListener(null)
                    holder.checkbox.isChecked = language.isEnabled
                    holder.checkbox.setOnCheckedChangeListener { _, isChecked -> this.onItemClick(language, isChecked) }
                }
            }
        }

        protected abstract fun onItemClick(language: Toplink.KnowledgeLanguage, isEnabled: Boolean)

        class LanguagesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var name: TextView = itemView.findViewById(R.id.language_name)
            var checkbox: CheckBox = itemView.findViewById(R.id.language_checkbox)
        }

        class LanguagesHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        companion object {
            private const val TYPE_ITEM = 0
            private const val TYPE_HEADER = 1
        }
    }
}
