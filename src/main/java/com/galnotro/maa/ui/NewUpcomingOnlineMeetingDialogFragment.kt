/*
 * A dialog that shows one online session as starting soon or live, and lets the user join it or
 * hide the dialog. newInstance stores the session as Gson JSON in the fragment arguments, and
 * onViewCreated rebuilds it from there to fill in the image, status, name, time and location.
 * Joining records a tracking event, opens the session detail in MainActivity and then dismisses
 * the dialog. The two private helpers choose the tracking context from the session's project,
 * community or event.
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
import com.galnotro.maa.common.LocaleUtils
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.SessionTopDetailFragment
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment
import java.text.SimpleDateFormat
import java.util.Date

class NewUpcomingOnlineMeetingDialogFragment : DialogFragment() {
    companion object {
        private val CLASS: String = NewUpcomingOnlineMeetingDialogFragment::class.java.name
        private val ARG_SESSION: String = "$CLASS.session"

        /**
         * The session goes into the arguments Bundle as a JSON string, so a fragment that Android
         * recreates from its arguments can rebuild the same session in onViewCreated.
         */
        fun newInstance(session: Toplink.Session): NewUpcomingOnlineMeetingDialogFragment {
            val fragment = NewUpcomingOnlineMeetingDialogFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_SESSION, Gson().toJson(session))
            }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.new_upcoming_online_meeting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The session is expected to be in the arguments, placed there by newInstance.
        val session = Gson().fromJson<Toplink.Session>(arguments?.getString(ARG_SESSION), Toplink.Session::class.java)

        view.findViewById<ImageView>(R.id.session_image)?.apply {
            val defaultImage = SessionTopDetailFragment.getPlaceholder(session.format)
            with(ImageUtils) {
                loadImage(session.photoUrl, R.drawable.placeholder_background_image, defaultImage)
            }
        }

        // The pattern reads timestamps that carry an offset, such as +02:00 or Z, so each instant
        // is parsed according to its own offset.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", LocaleUtils.locale)
        val dateStart = dateFormat.parse(session.startDatetime)
        val dateEnd = dateFormat.parse(session.endDatetime)

        // Any current time after the start counts as live, and the end time is not checked here.
        val isLiveNow = Date().after(dateStart)
        val sessionStarted = if (isLiveNow) { R.string.live_now } else { R.string.starting_soon }
        view.findViewById<TextView>(R.id.session_started)?.setText(sessionStarted)

        view.findViewById<TextView>(R.id.session_name)?.text = session.name
        view.findViewById<View>(R.id.join_online_meeting)?.setOnClickListener {
            val event = CurrentEvent.load()
            // Tracking properties are passed as alternating key/value entries
            Tracker.track(
                context,
                "Join online meeting",
                "entityId", session.id,
                "entityName", session.name,
                "entityType", "Session",
                "eventId", event?.id,
                "eventName", event?.name,
                "contextId", getContextId(session),
                "contextType", getContextTypeAndName(session)?.first,
                "contextName", getContextTypeAndName(session)?.second,
                "virtualSessionType", session.virtualSessionType,
                "isLive", session.isLive,
            )
            (activity as MainActivity?)?.showDetail(SessionDetailFragment.newInstance(session), false)
            // The dialog closes once the detail screen has been requested.
            dismiss()
        }
        view.findViewById<View>(R.id.hide)?.setOnClickListener {
            dismiss()
        }

        // Virtual sessions show start and end as HH:mm in the device's default time zone. The time
        // line is set only when both dates have been parsed.
        if (session.isVirtual) {
            val timeFormatter = SimpleDateFormat("HH:mm", LocaleUtils.locale)
            dateStart?.let { timeFormatter.format(it) }?.let { start ->
                dateEnd?.let { timeFormatter.format(it) }?.let { end ->
                    view.findViewById<TextView>(R.id.session_time)?.apply {
                        text =
                            "$start - $end" +
                            "(${getString(R.string.in_your_device_timezone)})"
                    }
                }
            }

            view.findViewById<TextView>(R.id.location_text_view)?.text = getString(R.string.virtual_session)

        } else {
            // In-person and hybrid sessions use the session's own date formatting instead of
            // device-time clock times.
            view.findViewById<TextView>(R.id.session_time)?.text = session.getDisplayDate(existingTimezoneFromDB = null)

            view.findViewById<TextView>(R.id.location_text_view)?.text =
                session.location()?.let {
                    // Hybrid sessions wrap the location in a resource string that adds the online
                    // option. Other types show the raw location, or null if there is none.
                    val isHybrid = session.type == "Hybrid"
                    return@let if (isHybrid) getString(R.string.location_plus_online, it) else it
                }
        }
    }

    /**
     * Precedence is project, then community, then event. A session with both a community and an
     * eventId reports the community id.
     */
    private fun getContextId(session: Toplink.Session): String? =
        session.project?.id ?: session.community?.id ?: session.eventId

    /**
     * Each found value leaves the function through a non-local return from inside let. The checks
     * run in order: project name, then community name, then event name. If none applies, the
     * result is null.
     */
    private fun getContextTypeAndName(session: Toplink.Session): Pair<String, String>? =
        session.project?.name
            ?.let { return Pair("Project", it) }
            ?: session.community?.let { community ->
                community.name
                    ?.let {
                        // A community whose id matches a known platform is reported as a platform
                        val isPlatform = Toplink.Platforms.all.values.toTypedArray().firstOrNull { it.id == community.id } != null
                        // A community named X whose id matches a platform entry yields
                        // Pair("Platform", X). Otherwise it yields Pair("Community", X).
                        return if (isPlatform) {
                            Pair("Platform", it)
                        } else {
                            Pair("Community", it)
                        }
                    }
            }
            ?: session.eventId
                ?.let {
                    session.eventName
                        ?.let {
                            // An event context needs both eventId and eventName. If either is
                            // missing, the result is null.
                            return Pair("Event", it)
                        }
                }
}
