/*
 * Inflates a layout holding a WebView and an optional progress bar, then wires them together in
 * onViewCreated. The WebViewClient shows the bar at the start of each page and hides it at the
 * end, while the chrome client from createWebChromeClient moves it with the load progress. The
 * page URL comes from the arguments that newInstance sets, unless a saved state could be restored
 * into the view, which onSaveInstanceState writes into the same bundle. Subclasses hook in through
 * configureWebView, which runs after both clients are set and before any page is loaded.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.galnotro.maa.R

/**
 * Shows a web page inside the app, with JavaScript on, a progress bar while it loads, and the back
 * key going back through the pages opened in it. Links open in the same view. Without a URL the
 * view stays blank.
 */
open class WebViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.webview_full, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without the web view in the layout nothing is set up. The progress bar may be absent, so
        // every use of it below is null-safe.
        val webView = view.findViewById<WebView?>(R.id.web_view) ?: return
        val progressBar = view.findViewById<ProgressBar?>(R.id.loading_progress_bar)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Only the key-up of back is handled, and only while the view has history. Returning false
        // otherwise lets the back press reach the activity, so the first page can still be left.
        webView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && webView.canGoBack()) {
                webView.goBack()
                return@setOnKeyListener true
            }
            false
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar?.progress = 0
                progressBar?.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar?.visibility = View.GONE
                super.onPageFinished(view, url)
            }
        }
        webView.webChromeClient = createWebChromeClient(progressBar)
        configureWebView(webView)

        // restoreState returns null when the bundle holds no web view state, so both a fresh start
        // and a failed restore load the argument URL. A null URL loads nothing.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            arguments?.getString(ARG_URL)?.let { webView.loadUrl(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        view?.findViewById<WebView?>(R.id.web_view)?.saveState(outState)
    }

    /**
     * Subclasses may change the view further before the page loads.
     */
    protected open fun configureWebView(webView: WebView) {
    }

    protected open fun createWebChromeClient(progressBar: ProgressBar?): WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            progressBar?.progress = newProgress
            if (newProgress == 100) {
                progressBar?.visibility = View.GONE
            }
            super.onProgressChanged(view, newProgress)
        }
    }

    companion object {
        private val CLASS = WebViewFragment::class.java.name
        internal val ARG_URL = "$CLASS.url"

        fun newInstance(connectionUrl: String?): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.arguments = Bundle().apply { putString(ARG_URL, connectionUrl) }
            return fragment
        }
    }
}
