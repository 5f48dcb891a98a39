package com.galnotro.maa.ui.fragments.events

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.galnotro.maa.ui.fragments.toplink.WebViewFragment

/**
 * The session's latest-updates feed page. The page may ask for the device position to show
 * nearby updates; it gets it only while the app holds a location permission.
 */
class GeofeedWebViewFragment : WebViewFragment() {

    override fun configureWebView(webView: WebView) {
        webView.settings.setGeolocationEnabled(true)
    }

    override fun createWebChromeClient(progressBar: ProgressBar?): WebChromeClient {
        val base = super.createWebChromeClient(progressBar)
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                base.onProgressChanged(view, newProgress)
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                val ctx = context
                val allowed = ctx != null && (
                        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                callback?.invoke(origin, allowed, false)
            }
        }
    }

    companion object {
        fun newInstance(feedUrl: String?): GeofeedWebViewFragment {
            val fragment = GeofeedWebViewFragment()
            fragment.arguments = Bundle().apply { putString(ARG_URL, feedUrl) }
            return fragment
        }
    }
}
