/*
 * Routes taps on clickable spans in a TextView. On ACTION_DOWN it selects the touched span to
 * highlight it. On ACTION_UP it offers a URLSpan's url to the listener first, falling back to the
 * span's own onClick when there is no listener or it returns false. Touches off any span clear the
 * selection and go to LinkMovementMethod. getInstance shares one object, and with it one listener,
 * among every TextView that uses it.
 */
package com.galnotro.maa.ui

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

class CustomLinkMovementMethod : LinkMovementMethod() {
    private var mListener: OnActionListener? = null

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Determine x, y coordinates of touch
            val x = event.x.toInt()
            val y = event.y.toInt()

            // Subtract total padding from x, y
            val xInText = x - widget.totalPaddingLeft
            val yInText = y - widget.totalPaddingTop

            // Account for scrolled content
            val xScrolledInText = xInText + widget.scrollX
            val yScrolledInText = yInText + widget.scrollY

            // Get offset for touch in text
            val layout = widget.layout
            val line = layout.getLineForVertical(yScrolledInText)
            // This returns the nearest offset, so a tap past the end of a line maps to that line's
            // last character.
            val textOffset = layout.getOffsetForHorizontal(line, xScrolledInText.toFloat())

            // See if touch was on clickable span
            val links = buffer.getSpans(textOffset, textOffset, ClickableSpan::class.java)

            if (links.isNotEmpty()) {
                if (action == MotionEvent.ACTION_UP) {
                    // When spans overlap, only the first one returned is used.
                    val link = links[0]
                    var handled = false

                    // Non-URL clickable spans skip the listener and go straight to onClick.
                    if (link is URLSpan) {
                        val url = link.url
                        if (mListener != null) {
                            handled = mListener!!.onAction(url)
                        }
                    }
                    // If listener didn't handle, use framework to handle
                    if (!handled) {
                        links[0].onClick(widget)
                    }
                } else {
                    // Select the touched span on ACTION_DOWN
                    Selection.setSelection(
                        buffer,
                        buffer.getSpanStart(links[0]),
                        buffer.getSpanEnd(links[0])
                    )
                }
                // Touches on a span are consumed here and never reach the superclass.
                return true
            } else {
                Selection.removeSelection(buffer)
            }
        }

        // Moves, cancels and off-span touches fall through to the default handling.
        return super.onTouchEvent(widget, buffer, event)
    }

    fun addActionListener(listener: OnActionListener) {
        // Replaces any earlier listener rather than adding to it.
        mListener = listener
    }

    interface OnActionListener {
        fun onAction(url: String): Boolean
    }

    companion object {
        private var sInstance: CustomLinkMovementMethod? = null

        /**
         * Creates the shared instance lazily on first call, without synchronization.
         */
        fun getInstance(): CustomLinkMovementMethod {
            if (sInstance == null) {
                sInstance = CustomLinkMovementMethod()
            }
            return sInstance!!
        }
    }
}
