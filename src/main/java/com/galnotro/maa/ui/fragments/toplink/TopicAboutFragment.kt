/*
 * Renders the HTML string passed under ARG_ABOUT into a TextView and sends taps on its links
 * through ToplinkConnectionManager.parseNavigationUrl, using the host MainActivity. Without that
 * argument the view is returned with no text set and no link handling attached.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galnotro.maa.R
import com.galnotro.maa.connection.ToplinkConnectionManager
import com.galnotro.maa.ui.CustomLinkMovementMethod
import com.galnotro.maa.ui.MainActivity

class TopicAboutFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.topic_about, container, false)

        val args = arguments

        val about = args?.getString(ARG_ABOUT)

        val aboutContainer = view.findViewById<TextView>(R.id.about)

        if (about != null) {
            val aboutText = Html.fromHtml(about)
            aboutContainer.text = aboutText

            val movementMethod = CustomLinkMovementMethod.getInstance()
            // The listener's return value reports whether the URL was handled, and it is false
            // when the fragment has no activity attached.
            movementMethod?.addActionListener(object: CustomLinkMovementMethod.OnActionListener {
                override fun onAction(url: String): Boolean {

                    (this@TopicAboutFragment.activity as MainActivity?)?.let { activity ->
                        val uri = Uri.parse(url)
                        return ToplinkConnectionManager.parseNavigationUrl(activity, uri)
                    }
                    return false
                }

            })

            aboutContainer.movementMethod = movementMethod

        }

        return view
    }

    companion object {

        private val CLASS = TopicAboutFragment::class.java.name

        /**
         * Public because this file has no factory method, so the bundle is filled wherever the
         * fragment is created.
         */
        val ARG_ABOUT = "$CLASS.about"
    }
}
