/*
 * Shows a searchable list of dial-in phone numbers handed in through the fragment arguments.
 * Tapping a row opens the dialer with that number and records the tap through
 * DialInDialogFragment.track, along with the session and context values from the arguments.
 * newInstance packs every value into the arguments Bundle, and onViewCreated reads them back,
 * wires the search box and its clear button, and installs DialInAdapter. The adapter keeps the
 * full list and a filter string, and rebuilds a filtered list whenever either one changes.
 */
package com.galnotro.maa.ui.fragments.events

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.DialIn
import com.galnotro.maa.common.OnTextChangedListener
import com.galnotro.maa.ui.fragments.dialogs.DialInDialogFragment

class DialInFragment : Fragment() {

    /**
     * Each key is the fully qualified class name plus its own suffix, so the keys stay distinct
     * within the arguments Bundle.
     */
    companion object{
        private val CLASS = DialInFragment::class.java.name
        private val ARG_PHONES = "$CLASS.phones"
        private val ARG_SESSION_ID = "$CLASS.sessionId"
        private val ARG_SESSION_NAME = "$CLASS.sessionName"
        private val ARG_RECORD_TYPE = CLASS + ".recordType"
        private val ARG_VIRTUAL_SESSION_TYPE = CLASS + ".virtualSessionType"
        private val ARG_CONTEXT_ID = "$CLASS.contextId"
        private val ARG_CONTEXT_NAME = "$CLASS.contextName"
        private val ARG_CONTEXT_TYPE = "$CLASS.contextType"

        fun newInstance(
            phones: ArrayList<DialIn.Info>,
            sessionId: String?,
            sessionName: String?,
            recordType: String?,
            virtualSessionType: String?,
            contextId: String?,
            contextName: String?,
            contextType: String?
        ): DialInFragment {
            val fragment = DialInFragment()
            fragment.arguments = Bundle()
            // The list goes in with putSerializable and is read back with getSerializable under
            // the same key; null strings are stored as null and come back as null.
            fragment.arguments!!.putSerializable(ARG_PHONES, phones)
            fragment.arguments!!.putString(ARG_SESSION_ID, sessionId)
            fragment.arguments!!.putString(ARG_SESSION_NAME, sessionName)
            fragment.arguments!!.putString(ARG_RECORD_TYPE, recordType)
            fragment.arguments!!.putString(ARG_VIRTUAL_SESSION_TYPE, virtualSessionType)
            fragment.arguments!!.putString(ARG_CONTEXT_ID, contextId)
            fragment.arguments!!.putString(ARG_CONTEXT_NAME, contextName)
            fragment.arguments!!.putString(ARG_CONTEXT_TYPE, contextType)
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(
        R.layout.dial_in_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the phones argument is missing, nothing below runs: no adapter, no search listener
        // and no clear-button handler is installed.
        val dataSet = arguments?.getSerializable(ARG_PHONES) as ArrayList<DialIn.Info>?
        if (dataSet != null) {
            // apply runs only when the view exists, so the layout manager and divider are set only
            // in that case.
            val recyclerView = view.findViewById<RecyclerView?>(
                R.id.global_phone_numbers
            )?.apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            }
            val search: EditText? = view.findViewById(R.id.search)
            val cancel : View? = view.findViewById(R.id.cancel)
            cancel?.apply {
                // The starting visibility follows any text the search box already holds, such as
                // restored text, and the button stays hidden when that text is null or blank.
                visibility = if (search?.text.isNullOrBlank()) View.GONE else View.VISIBLE
                setOnClickListener {
                    // setText notifies the text watchers, so the listener below hides the button
                    // again and refilters the list.
                    search?.setText("")
                }
            }
            search?.addTextChangedListener(OnTextChangedListener {
                // Before the adapter is installed the cast yields null and the update is dropped.
                // Once installed, a cleared box sets the filter to "", which still drops rows
                // whose country_name is null, unlike a null filter.
                cancel?.visibility = if (it.isBlank()) View.GONE else View.VISIBLE
                (recyclerView?.adapter as DialInAdapter?)?.filter = it.toString()
            })
            // These values are read once here and captured by the click lambda for every later
            // tap.
            val sessionId = arguments?.getString(ARG_SESSION_ID)
            val sessionName = arguments?.getString(ARG_SESSION_NAME)
            val recordLabel = arguments?.getString(ARG_RECORD_TYPE)
            val sessionVirtualSessionType = arguments?.getString(ARG_VIRTUAL_SESSION_TYPE)
            val contextId = arguments?.getString(ARG_CONTEXT_ID)
            val contextName = arguments?.getString(ARG_CONTEXT_NAME)
            val contextType = arguments?.getString(ARG_CONTEXT_TYPE)
            // The current search text becomes the starting filter. If the search view is absent,
            // the filter is null and the full list shows.
            recyclerView?.adapter = DialInAdapter(dataSet, search?.text?.toString()) { phone ->
                activity?.let {
                    // ACTION_DIAL only opens the dialer with the number filled in. Uri.fromParts
                    // encodes the number as the scheme-specific part of a tel URI.
                    it.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone.number, null)))
                    // The row's country name is sent as the location.
                    DialInDialogFragment.track(
                        activity = it,
                        sessionId = sessionId,
                        sessionName = sessionName,
                        recordType = recordLabel,
                        virtualSessionType = sessionVirtualSessionType,
                        location = phone.country_name,
                        contextId = contextId,
                        contextType = contextType,
                        contextName = contextName,
                    )
                }
            }
        }
    }

    /**
     * data is the full list, filter is the match text, and onItemClick receives the tapped entry.
     */
    class DialInAdapter(data: ArrayList<DialIn.Info>?, filter: String?, val onItemClick : ((DialIn.Info) -> Unit)?)
        : RecyclerView.Adapter<DialInAdapter.DialInViewHolder>() {


        /**
         * Assigning a new list reapplies the current filter through refresh.
         */
        var data: ArrayList<DialIn.Info>? = data
            set(value) {
                field = value
                refresh()
            }
        var filter : String? = filter
            set(value) {
                field = value
                refresh()
            }
        /**
         * The initializer skips the setter. The init block below must follow all three properties,
         * so that refresh sees both data and filter.
         */
        private var filteredData: ArrayList<DialIn.Info>? = data
            private set(value) {
                field = value
                notifyDataSetChanged()
            }

        init {
            refresh()
        }

        private fun refresh(){
            // A null filter reuses the same data list. Otherwise a new ArrayList keeps the
            // case-insensitive matches on country_name: filter "uni" keeps "United States" and
            // drops "Germany". A null data gives null, and so zero rows.
            filteredData = filter?.let { filter -> data?.filter { it.country_name?.contains(filter, true) == true }?.toCollection(ArrayList()) } ?: data
        }

        class DialInViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
            val country: TextView = itemView.findViewById(R.id.country)
            val phone: TextView = itemView.findViewById(R.id.phone)
        }

        override fun getItemCount(): Int = filteredData?.size ?: 0

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): DialInViewHolder = DialInViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.dial_in_fragment_list_item, parent, false))

        override fun onBindViewHolder(
            holder: DialInViewHolder,
            position: Int
        ) {
            // Null entries are skipped and leave the recycled row's old contents.
            filteredData?.get(position)?.let{ item ->
                holder.country.text = item.country_name
                holder.phone.text = item.number
                holder.phone.text = item.number
                // The listener is set again on every bind because holders are reused for other
                // items.
                holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
            }
        }

    }

}
