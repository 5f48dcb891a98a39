/*
 * Shows an event's registration page as HTML in a full-screen WebView with JavaScript enabled.
 * newInstance stores the event id in the arguments. onViewCreated wires back-key history, drives a
 * progress bar from both web clients, and then asks RegisterEventViewModel for the page. That
 * ViewModel's LiveData delivers the HTML string that gets loaded.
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
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.R
import com.galnotro.maa.common.print
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class RegistrationWebViewFragment: Fragment() {

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.webview_full, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		view.findViewById<WebView?>(R.id.web_view)?.let { webView ->
			webView.settings.javaScriptEnabled = true
			// Back is consumed only on key up and only while the WebView has history, so one press
			// steps back one page; returning false leaves the event to the host's normal back
			// handling.
			webView.setOnKeyListener { v, keyCode, event ->
				if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && webView.canGoBack()) {
					webView.goBack()
					return@setOnKeyListener true
				}
				false
			}

			// The progress bar may be missing from the layout, so every use of it is null-safe.
			val progressBar = view.findViewById<ProgressBar?>(R.id.loading_progress_bar)
			webView.webViewClient = object: WebViewClient() {

				override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
					progressBar?.progress = 0
					progressBar?.visibility = View.VISIBLE
					super.onPageStarted(view, url, favicon)
				}

				override fun onPageFinished(view: WebView?, url: String?) {
					progressBar?.progress = 100
					progressBar?.visibility = View.GONE
					super.onPageFinished(view, url)
				}
			}

			webView.webChromeClient = object: WebChromeClient() {

				// The bar fills between onPageStarted resetting it to 0 and completion; at 100 it
				// hides here, and onPageFinished also hides it.
				override fun onProgressChanged(view: WebView?, newProgress: Int) {
					progressBar?.progress = newProgress
					if (newProgress == 100) {
						progressBar?.visibility = View.GONE
					}
					super.onProgressChanged(view, newProgress)
				}
			}

			// Observing with viewLifecycleOwner ties the callback to this view's lifetime; null
			// HTML is ignored.
			ViewModelProvider(this).get(RegisterEventViewModel::class.java).getRegistrationData(viewLifecycleOwner, arguments?.getString(ARG_EVENT_ID)) { data ->
				data?.let { nData ->
					webView.loadData(nData, "text/html", "utf-8")
				}
			}
		}
	}

	class RegisterEventViewModel : BaseLiveViewModel() {

		private val ldData = MutableLiveData<String?>()

		fun getRegistrationData(owner: LifecycleOwner, eventId: String?, observer: Observer<String?>) {
			// Clearing this owner's earlier observers first means a repeated call does not deliver
			// data twice.
			ldData.removeObservers(owner)
			ldData.observe(owner, observer)

			executeAsync {
				try {
				} catch (e: Exception) {
					e.print()
				}
			}
		}
	}

	companion object {
		private const val CLASS = "javaClass"

		private const val ARG_EVENT_ID = "$CLASS.eventId"

		fun newInstance(eventId: String?): RegistrationWebViewFragment {
			val instance = RegistrationWebViewFragment()
			val args = Bundle()
			args.putString(ARG_EVENT_ID, eventId)
			instance.arguments = args
			return instance
		}
	}
}
