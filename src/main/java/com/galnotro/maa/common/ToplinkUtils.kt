package com.galnotro.maa.common

import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import com.galnotro.maa.R

import io.github.ponnamkarthik.richlinkpreview.MetaData
import io.github.ponnamkarthik.richlinkpreview.ResponseListener
import io.github.ponnamkarthik.richlinkpreview.RichPreview

import java.util.regex.Matcher

import kotlin.jvm.JvmStatic

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ToplinkUtils {

    /**
     * With attachToRoot false, the parent only supplies layout params and the inflated view is
     * returned. With true, the view is added to the parent and the parent is returned. As a member
     * extension it can be called only inside ToplinkUtils scope.
     */
    fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
        return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
    }

    /** The same, with the group passed first. */
    @JvmStatic
    @JvmName("inflateInto")
    fun inflate(parent: ViewGroup, layoutRes: Int, attachToRoot: Boolean = false): View =
        parent.inflate(layoutRes, attachToRoot)

    @JvmStatic
    fun isValidUrl(url: String?): Boolean {
        if (url == null) return false

        // Every check must pass. The pattern alone accepts text with no scheme, but
        // toHttpUrlOrNull rejects anything that is not http or https, so "example.com" is refused.
        if (!Patterns.WEB_URL.matcher(url).matches()) return false
        if (url.toHttpUrlOrNull() == null) return false
        if (!URLUtil.isValidUrl(url)) return false
        // Text containing ".." or the ellipsis character is refused even when the parsers accept
        // it.
        if (url.contains("..") || url.contains("…")) return false

        return true
    }

    @JvmStatic
    fun setupUrlPreview(url: String?, urlPreviewContainer: View) {
        try {
            if (! isValidUrl(url)) return
            val progressContainer = urlPreviewContainer.findViewById<View>(R.id.progress_container)
            progressContainer.visibility = View.VISIBLE
            RichPreview(object : ResponseListener {
                override fun onData(metaData: MetaData) {
                    try {
                        val title: String? = metaData.title
                        val siteName: String? = metaData.sitename
                        // The page image falls back to the favicon when the metadata has none.
                        val imageUrl: String? = metaData.getImageurl() ?: metaData.favicon

                        val titleView = urlPreviewContainer.findViewById<TextView>(R.id.url_preview_title)
                        if(title.isNullOrBlank()) {
                            titleView.visibility = View.GONE
                        } else {
                            titleView.visibility = View.VISIBLE
                            titleView.text = title
                        }

                        val iconImageView = urlPreviewContainer.findViewById<ImageView>(R.id.url_preview_icon)
                        val siteNameTextView = urlPreviewContainer.findViewById<TextView>(R.id.url_preview_site_name)
                        if(siteName == null) {
                            iconImageView.visibility = View.GONE
                            siteNameTextView.visibility = View.GONE
                        } else {
                            iconImageView.visibility = View.VISIBLE
                            // The icon comes from a favicon service queried with the whole url,
                            // not from the metadata's favicon.
                            val iconUrl = "http://www.google.com/s2/favicons?domain=${url}"
                            with(ImageUtils) { iconImageView.loadImage(iconUrl) }

                            siteNameTextView.visibility = View.VISIBLE
                            siteNameTextView.text = siteName
                        }

                        val imageView = urlPreviewContainer.findViewById<ImageView>(R.id.url_preview_image)
                        with(ImageUtils) { imageView.loadImage(imageUrl, R.drawable.placeholder_background_image_blue, R.drawable.placeholder_background_image_blue) }

                        // The spinner is hidden only after every view has been set.
                        progressContainer.visibility = View.GONE
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                    }
                }

                override fun onError(e: Exception) {}
            }).getPreview(url)
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * Ensures [url] starts with one of [prefixes] (matched case-insensitively, then normalized
     * to the prefix's case); otherwise the first prefix is prepended.
     */
    fun makeUrl(url: String, prefixes: Array<String>): String {
        var result = url
        var hasPrefix = false
        for (prefix in prefixes) {
            if (result.regionMatches(0, prefix, 0, prefix.length, ignoreCase = true)) {
                hasPrefix = true
                if (!result.regionMatches(0, prefix, 0, prefix.length, ignoreCase = false)) {
                    result = prefix + result.substring(prefix.length)
                }
                break
            }
        }
        if (!hasPrefix) {
            // The prefixes array must not be empty, because prefixes[0] is read here.
            result = prefixes[0] + result
        }
        return result
    }

    @JvmStatic
    fun findFirstUrl(charSequence: CharSequence): String? {
        val matcher: Matcher = Patterns.WEB_URL.matcher(charSequence)
        while (matcher.find()) {
            var url: String?
            url = matcher.group()
            // Matches containing '@' are skipped, so email addresses are not returned as links.
            if (url == null || url.contains("@")) continue

            val start = matcher.start()
            val end = matcher.end()
            // 'j' is only a placeholder that is not '@'. getOrElse keeps it when the match touches
            // either end of the text.
            var previous = 'j'
            var next = 'j'

            try{
                previous = charSequence.getOrElse(start - 1) { previous }
                next = charSequence.getOrElse(end) { next }
            } catch (e: Exception){
                Utils.printStackTrace(e)
            }

            // A match next to an '@', such as the domain part of an email address, is passed over
            // and the search goes on.
            val trim: Boolean = previous == '@' || next == '@'
            if (!trim) {
                url = makeUrl(url, arrayOf("https://", "http://"))
                return url
            }
        }
        return null
    }

}
