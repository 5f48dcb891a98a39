/*
 * Renders a post author's name as a clickable text span and forwards clicks to the adapter's
 * author handler.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.galnotro.maa.data.toplink.Toplink

/**
 * Clickable span for author name & navigate to member profile on click.
 */
class NewsfeedAuthorSpan(private val discussion: Toplink.Discussion, private val adapter: BaseNewsfeedFragment.NewsfeedAdapter, private val defaultTextColor: Int) : ClickableSpan() {
    override fun onClick(view: View) {
        // A discussion without an author ignores the click.
        discussion.author?.let { adapter.onAuthorClick(it) }
    }

    override fun updateDrawState(ds: TextPaint) {
        // Keeps the given colour and drops the usual link underline, so the name reads like plain
        // text.
        ds.color = defaultTextColor
        ds.isUnderlineText = false
    }
}
