/*
 * Builds a help dialog with a pem row, a live-chat row and a help-link row, each reporting a
 * SELECTED_OPTION constant to the listener when tapped. newInstance stores the two availability
 * flags in the arguments, and onCreateView reads them to show or hide the pem and live-chat rows.
 * The help-link row is wired in every case. The listener is a plain field outside the arguments,
 * so a recreated fragment starts with it null until the host sets it again, and until then taps do
 * nothing.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.galnotro.maa.R
import com.galnotro.maa.data.User

class HelpDialogFragment : DialogFragment()
{
    var listener: HelpDialogFragmentOnClickListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.help_dialog_fragment, container)
        // Get the pem container view.
        val pemContainerView = view.findViewById<View>(R.id.contact_pem_container)
        // Display the pem container view if it is available.
        if (arguments?.getBoolean(ARG_IS_PEM_AVAILABLE) == true) {
            pemContainerView.visibility = View.VISIBLE
            // If there is no current user or no name, the string template puts the literal "null"
            // at the start of the subtitle.
            val engagementManagerName = User.current?.primary_engagement_manager_name
            pemContainerView.findViewById<TextView>(R.id.contact_pem_subtitle).text =
                "$engagementManagerName ${getString(R.string.help_contact_pem_subtitle)}"
            pemContainerView.setOnClickListener {
                listener?.onOptionSelected(SELECTED_OPTION_CONTACT_PEM)
            }
        } else {
            pemContainerView.visibility = View.GONE
        }
        // Get the live chat container view.
        val liveChatContainerView: View? = view.findViewById(R.id.live_chat_container)
        // Display the live chat container view if it is available.
        if (arguments?.getBoolean(ARG_IS_LIVE_CHAT_AVAILABLE) ?: null == true) {
            liveChatContainerView?.visibility = View.VISIBLE
            liveChatContainerView?.setOnClickListener {
                listener?.onOptionSelected(SELECTED_OPTION_LIVE_CHAT)
            }
        } else {
            liveChatContainerView?.visibility = View.GONE
        }

        // Set the listener for the help link.
        view.findViewById<View>(R.id.toplink_help_container).setOnClickListener {
            listener?.onOptionSelected(SELECTED_OPTION_TOPLINK_HELP_SSO)
        }

        return view
    }

    companion object
    {
        // These values are what onOptionSelected receives, one per row.
        const val SELECTED_OPTION_CONTACT_PEM    = 0
        const val SELECTED_OPTION_LIVE_CHAT      = 1
        const val SELECTED_OPTION_TOPLINK_HELP_SSO = 2

        const val TAG = "HelpDialogFragmentTAG"

        private val CLASS = HelpDialogFragment::class.java.name
        private val ARG_IS_LIVE_CHAT_AVAILABLE = "$CLASS.isLiveChatAvailable"
        private val ARG_IS_PEM_AVAILABLE = "$CLASS.isPemAvailable"

        // A fragment made with the plain constructor has no arguments, so both optional rows stay
        // hidden; this factory sets both flags.
        fun newInstance(isLiveChatAvailable: Boolean, isPemAvailable: Boolean) : HelpDialogFragment
        {
            val fragment = HelpDialogFragment()
            val args = Bundle()
            args.putBoolean(ARG_IS_LIVE_CHAT_AVAILABLE, isLiveChatAvailable)
            args.putBoolean(ARG_IS_PEM_AVAILABLE, isPemAvailable)
            fragment.arguments = args
            return fragment
        }
    }

    interface HelpDialogFragmentOnClickListener
    {
        fun onOptionSelected(optionSelected: Int)
    }
}
