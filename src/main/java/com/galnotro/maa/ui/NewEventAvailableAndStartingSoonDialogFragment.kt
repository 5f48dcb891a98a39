/*
 * Shows a dialog for a single Toplink event that is about to start or has started. newInstance
 * serializes the event to JSON with Gson under ARG_EVENT, and onViewCreated parses it back to fill
 * the image, name, period and description. When the event allows switching to event mode, the
 * button joins forum live. Otherwise it opens the event details in MainActivity.
 */
package com.galnotro.maa.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.runIfStarted
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment

class NewEventAvailableAndStartingSoonDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.new_event_available_and_starting_soon, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val gson = Gson()
        val eventJson = arguments?.getString(ARG_EVENT)
        // The event exists only as the JSON string from the arguments, so the fragment must be
        // created through newInstance.
        val event = gson.fromJson(eventJson, Toplink.Event::class.java)

        view.findViewById<ImageView>(R.id.test_event_image)?.let {
            ImageUtils.loadImage(it, event.photoUrl(), defaultDrawable = R.drawable.placeholder_background_image)
        }

        view.findViewById<TextView>(R.id.test_event_name)?.let {
            it.text = event.name
        }

        view.findViewById<TextView>(R.id.test_event_date)?.let {
            it.text = EventDetailsFragment.getEventPeriod(event)
        }

        view.findViewById<TextView>(R.id.test_event_starting_soon_description)?.let {
            // Ongoing events get the has-started text, and any other event gets the starting-soon
            // text.
            it.text =
                if (event.isOngoing()) {
                    getString(R.string.event_has_started_description)
                } else {
                    getString(R.string.event_starting_soon_description)
                }
        }

        val manageButton = view.findViewById<TextView>(R.id.test_button_manage_your_event)
        // The button's label and action both depend on this check.
        if (event.canSwitchToEventMode()) {
            manageButton.text = getString(R.string.join_event)
            manageButton.setOnClickListener {
                // The dialog is dismissed only after the forum-live navigation has been requested
                // inside this block.
                runIfStarted {
                    EventDetailsFragment.goToForumLive(activity)
                    dismiss()
                }
            }
        } else {
            manageButton.text = getString(R.string.see_details)
            manageButton.setOnClickListener {
                // The detail screen is shown only when there is a host activity; a null activity
                // skips it.
                dismiss()
                val fragment = EventDetailsFragment.newInstance(event)
                (activity as MainActivity?)?.showDetail(fragment, false)
            }
        }

        view.findViewById<View>(R.id.test_button_hide)?.setOnClickListener {
            dismiss()
        }
    }

    companion object {
        private val CLASS: String = NewEventAvailableAndStartingSoonDialogFragment::class.java.name
        /**
         * Prefixing the key with the class name keeps it apart from other keys in the bundle.
         */
        private val ARG_EVENT = "$CLASS.event"

        /**
         * Serializing the event to JSON lets it travel in the arguments bundle and be rebuilt in
         * onViewCreated.
         */
        fun newInstance(event: Toplink.Event): NewEventAvailableAndStartingSoonDialogFragment {
            return NewEventAvailableAndStartingSoonDialogFragment().apply {
                val gson = Gson()
                arguments = Bundle().apply {
                    putString(ARG_EVENT, gson.toJson(event))
                }
            }
        }
    }
}
