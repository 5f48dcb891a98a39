/*
 * Shows one event logistics entry. newInstance packs a title, text and maps string into the
 * fragment arguments, and onViewCreated reads them back to set the toolbar title and render the
 * content in a WebView. Text and maps are joined into one HTML string before loading, and the back
 * key steps through the web view's history first.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.galnotro.maa.R

class EventLogisticDetailsFragment : Fragment() {

    companion object {
        private val CLASS = EventLogisticDetailsFragment::class.java.name

        private val ARG_LOGISTIC_TITLE = CLASS + ".logisticTitle"
        private val ARG_LOGISTIC_TEXT = CLASS + ".logisticText"
        private val ARG_LOGISTIC_MAPS = CLASS + ".logisticMaps"

        /**
         * Any of the three may be null; onViewCreated handles each case.
         */
        fun newInstance(logisticTitle: String?, logisticText: String?, logisticMaps: String?): EventLogisticDetailsFragment {
            val fragment = EventLogisticDetailsFragment()

            val args = Bundle()
            args.putString(ARG_LOGISTIC_TITLE, logisticTitle)
            args.putString(ARG_LOGISTIC_TEXT, logisticText)
            args.putString(ARG_LOGISTIC_MAPS, logisticMaps)

            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.event_logistic_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val arguments = arguments
        val logisticTitle = arguments?.getString(ARG_LOGISTIC_TITLE)

        // Update toolbar title
        val toolbar = view.findViewById<Toolbar?>(R.id.main_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        toolbar?.title = logisticTitle

        var logisticText = arguments?.getString(ARG_LOGISTIC_TEXT)
        val logisticMaps = arguments?.getString(ARG_LOGISTIC_MAPS)

        // Example: text "Gate B" and maps "<b>map</b>" become "Gate B <br/><br/><b>map</b>"; null
        // text uses maps alone, null maps keeps the text, and both null leave nothing to load.
        if (logisticText != null && logisticMaps != null) {
            logisticText += " <br/><br/>$logisticMaps"
        } else if (logisticText == null) {
            logisticText = logisticMaps
        }

        val webView = view.findViewById<WebView>(R.id.logistic_text)
        // With no content, the listener, settings and load are all skipped and the view's
        // visibility stays as the layout sets it.
        logisticText?.let {
            // Back key navigates inside the web view history first
            webView.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && webView.canGoBack()) {
                    webView.goBack()
                    return@setOnKeyListener true
                }

                false
            }

            webView?.run {
                settings?.run {
                    javaScriptEnabled = true
                    cacheMode = WebSettings.LOAD_NO_CACHE
                    builtInZoomControls = true
                    loadWithOverviewMode = true
                    saveFormData = true
                }
            }

            // The content is loaded as a UTF-8 HTML string against a fixed https base URL, which
            // relative links in it resolve against; no history URL is given.
            webView.loadDataWithBaseURL("https://www.google.com", it, "text/html; charset=utf-8", "UTF-8", null)

            webView.visibility = View.VISIBLE
        }
    }
}
