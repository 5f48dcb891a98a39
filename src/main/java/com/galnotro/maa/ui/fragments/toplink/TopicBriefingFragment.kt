/*
 * Displays a PDF briefing whose raw bytes are passed in the arguments, using the barteksc PDFView
 * as the layout root. newInstance records a "Generate briefing" tracking event that names the
 * topic. It then packs the topic id and the bytes into the arguments, which onViewCreated reads to
 * load the document.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.github.barteksc.pdfviewer.PDFView
import com.galnotro.maa.R
import com.galnotro.maa.common.Tracker

class TopicBriefingFragment: Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.topic_briefing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast only succeeds if the root view of topic_briefing is a PDFView.
        val pdfView = view as PDFView

        // Antialiasing is switched on for the configurator built from the bytes before load starts
        // rendering.
        pdfView.fromBytes(this.arguments?.getByteArray(ARG_BRIEFING_DATA))?.let { configurator ->
                configurator.enableAntialiasing(true)?.load()
        }
    }

    companion object {

        private val CLASS = TopicBriefingFragment::class.java.name

        private val ARG_TOPIC_ID = "$CLASS.topicId"
        private val ARG_BRIEFING_DATA = "$CLASS.briefingData"

        fun newInstance(
            topicId: String?,
            topicName: String?,
            briefingData: ByteArray?
        ): TopicBriefingFragment {

            // The event is sent when the fragment is built, not when it is shown. After the
            // leading flag and the event name, the arguments pair each key with its value.
            Tracker.track(
                true,
                "Generate briefing",
                "entityId", topicId,
                "entityType", "Insight Area",
                "entityName", topicName)

            val fragment = TopicBriefingFragment()
            val args = Bundle()

            args.putString(ARG_TOPIC_ID, topicId)
            args.putByteArray(ARG_BRIEFING_DATA, briefingData)

            fragment.arguments = args

            return fragment
        }
    }
}
