/*
 * Turns a link in a post into a span whose click goes to the adapter's URL preview handler,
 * together with its discussion.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.text.style.URLSpan
import android.view.View
import com.galnotro.maa.data.toplink.Toplink

class NewsfeedUrlSpan(url: String?, private val adapter: BaseNewsfeedFragment.NewsfeedAdapter, private val discussion: Toplink.Discussion) : URLSpan(url) {
    override fun onClick(widget: View) {
        // This overrides URLSpan's default click, which would open the URL directly.
        val url = getURL()
        adapter.onUrlPreviewClick(discussion, url)
    }
}
