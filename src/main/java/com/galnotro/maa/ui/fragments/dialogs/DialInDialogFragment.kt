/*
 * Shows dial-in details for a session. newInstance packs a DialIn.Result as Gson JSON, together
 * with session and context strings, into the arguments. onViewCreated parses them back to fill in
 * the session id, the passcode and a list of session phone numbers. Tapping a number opens the
 * dialer and records a "Join by telephone" tracking event. Tapping the international numbers label
 * opens a DialInFragment with the global list and closes this dialog. DialInAdapter binds each
 * DialIn.Info to a country and number row and forwards taps to the supplied callback.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.galnotro.maa.R
import com.galnotro.maa.common.DialIn
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.DialInFragment

class DialInDialogFragment : DialogFragment() {
    /**
     * The dialog content comes from its own layout rather than an AlertDialog builder.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.dial_in_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.also {
            // Without the JSON argument nothing is bound, and the bare layout is shown.
            it.getString(ARG_DIAL_IN_RESULT)?.also { json: String ->
                val result = Gson().fromJson(json, DialIn.Result::class.java)
                val sessionId = it.getString(ARG_SESSION_ID)
                val sessionName = it.getString(ARG_SESSION_NAME)
                val recordType = it.getString(ARG_RECORD_TYPE)
                val virtualSessionType = it.getString(ARG_VIRTUAL_SESSION_TYPE)
                val contextId = it.getString(ARG_CONTEXT_ID)
                val contextName = it.getString(ARG_CONTEXT_NAME)
                val contextType = it.getString(ARG_CONTEXT_TYPE)
                view.findViewById<RecyclerView>(R.id.session_phone_numbers)?.also { recyclerView: RecyclerView ->
                    recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
                    recyclerView.adapter = DialInAdapter(result.data?.session) { info: DialIn.Info ->
                        activity?.let { activity: Activity ->
                            activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", info.number, null)))
                            // The tapped entry's country is sent as the tracking location.
                            track(activity, sessionId, sessionName, recordType, virtualSessionType, info.country, contextId, contextType, contextName)
                        }
                    }
                }
                view.findViewById<TextView>(R.id.session_id)?.text = result.data?.id
                view.findViewById<TextView>(R.id.passcode)?.text = result.data?.passcode
                view.findViewById<TextView>(R.id.international_numbers)?.setOnClickListener {
                    // When the result has no global list, the tap only dismisses the dialog.
                    result.data?.global?.also { global: ArrayList<DialIn.Info> ->
                        DialInFragment.newInstance(global, sessionId, sessionName, recordType, virtualSessionType, contextId, contextName, contextType).also {
                            fragment: DialInFragment ->
                            (activity as MainActivity?)?.showDetail(fragment, false)
                        }
                    }
                    // Dismisses on every tap, whether or not a detail fragment was shown.
                    dismiss()
                }
            }
        }
    }

    /**
     * data may be null; each row then binds nothing.
     */
    class DialInAdapter(data: ArrayList<DialIn.Info>?, private val onClickListener: (DialIn.Info) -> Unit) : RecyclerViewArrayListAdapter<DialIn.Info, DialInAdapter.DialInViewHolder>(data) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialInViewHolder =
                LayoutInflater.from(parent.context).inflate(R.layout.dial_in_dialog_list_item, parent, false).let { DialInViewHolder(it) }

        override fun onBindViewHolder(holder: DialInViewHolder, position: Int) {
            data?.get(position)?.also {
                info ->
                holder.country.text = info.country
                holder.phone.text = info.number
                // The click listener is set again on each bind, so a recycled row reports the
                // entry it currently shows.
                holder.itemView.setOnClickListener { onClickListener(info) }
            }
        }

        /**
         * Looks up both row views once per holder, so later binds reuse them.
         */
        class DialInViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val country: TextView = itemView.findViewById(R.id.country)
            val phone: TextView = itemView.findViewById(R.id.phone)
        }
    }

    companion object {
        /**
         * The argument keys are prefixed with the class name to keep them distinct from other keys
         * in a Bundle.
         */
        private val CLASS: String = DialInDialogFragment::class.java.name
        private val ARG_DIAL_IN_RESULT = "$CLASS.dialInResult"
        private val ARG_SESSION_ID = "$CLASS.sessionId"
        private val ARG_SESSION_NAME = "$CLASS.sessionName"
        private val ARG_RECORD_TYPE = "$CLASS.recordType"
        private val ARG_VIRTUAL_SESSION_TYPE = "$CLASS.virtualSessionType"
        private val ARG_CONTEXT_ID = "$CLASS.contextId"
        private val ARG_CONTEXT_NAME = "$CLASS.contextName"
        private val ARG_CONTEXT_TYPE = "$CLASS.contextType"

        fun newInstance(
                dialInResult: DialIn.Result,
                sessionId: String?,
                sessionName: String?,
                recordType: String?,
                virtualSessionType: String?,
                contextId: String?,
                contextType: String?,
                contextName: String?
        ): DialInDialogFragment {
            val dialInDialogFragment = DialInDialogFragment()
            val args = Bundle()
            // The result travels as a JSON string, and onViewCreated parses it back with Gson.
            args.putString(ARG_DIAL_IN_RESULT, Gson().toJson(dialInResult))
            args.putString(ARG_SESSION_ID, sessionId)
            args.putString(ARG_SESSION_NAME, sessionName)
            args.putString(ARG_RECORD_TYPE, recordType)
            args.putString(ARG_VIRTUAL_SESSION_TYPE, virtualSessionType)
            args.putString(ARG_CONTEXT_ID, contextId)
            args.putString(ARG_CONTEXT_NAME, contextName)
            args.putString(ARG_CONTEXT_TYPE, contextType)
            dialInDialogFragment.arguments = args
            return dialInDialogFragment
        }

        /**
         * Sends one "Join by telephone" event for a session, adding the current event's id and
         * English name to the given session and context values.
         */
        fun track(
                activity: Activity,
                sessionId: String?,
                sessionName: String?,
                recordType: String?,
                virtualSessionType: String?,
                location: String?,
                contextId: String?,
                contextType: String?,
                contextName: String?
        ) {
            val event = CurrentEvent.load()
            // For example, recordType "Community_Session" gives "Community meeting", while any
            // other value, including null, gives "Session".
            val sessionType: String = if (recordType == "Community_Session") "Community meeting" else "Session"
            // The spread array alternates keys and values, so each key must stay directly before
            // its value; eventId and eventName are null when CurrentEvent.load returns null.
            Tracker.track(
                    activity,
                    "Join by telephone", *arrayOf("sessionType", sessionType,
                    "entityId", sessionId,
                    "entityName", sessionName,
                    "entityType", "Session",
                    "eventId", event?.id,
                    "eventName", event?.englishName,
                    "virtualSessionType", virtualSessionType,
                    "location", location,
                    "contextId", contextId,
                    "contextType", contextType,
                    "contextName", contextName
            )
            )
        }
    }
}
