/*
 * Shows the library tab of an event screen and records a tracking entry when a document is opened.
 * initViewModel shares the parent fragment's EventDetailsViewModel, which supplies the event for
 * tracking. If there is no parent or no loaded event, documents still open but nothing is tracked.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLibraryFragment

class EventLibraryFragment : BaseLibraryFragment() {

    companion object {
        private val CLASS: String = EventLibraryFragment::class.java.name
        val ARG_EVENT_ID = CLASS + ".eventId"
    }

    private var mEventDetailsViewModel: EventDetailsViewModel? = null

    override fun initViewModel() {

        super.initViewModel()
        // ViewModelProvider(it) returns the instance scoped to the parent, so this tab sees the
        // event the parent loaded.
        parentFragment?.let { mEventDetailsViewModel = ViewModelProvider(it)[EventDetailsViewModel::class.java] }
    }

    override fun loadData(viewModel: LibraryViewModel?) {

        // Without an event id in the arguments, nothing is loaded.
        arguments?.getString(ARG_EVENT_ID)?.let { eventId ->
            // The event screen always adds the library tab, so the library counts as available.
            viewModel?.loadEventLibrary(eventId, true)
        }
    }

    override fun onDocumentClick(document: Toplink.Library.Document) {

        super.onDocumentClick(document)
        mEventDetailsViewModel?.event?.let { event ->
            val documentType = if ("file" == document.type) {
                "File"
            } else {
                "Link"
            }
            Tracker.track(context, "Open document",
                    "entityId", event.id,
                    "entityName", event.name,
                    "entityType", "Event",
                    "documentName", document.title,
                    "documentType", documentType)
        }
    }
}
