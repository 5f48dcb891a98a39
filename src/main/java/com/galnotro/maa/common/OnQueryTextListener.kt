/*
 * Adapts SearchView query events to two lambdas. Submits are forwarded at once, and text changes
 * are optionally debounced. With a positive delay, init creates a main-looper Handler and one
 * reusable Runnable. Each change cancels the pending run, stores the newest text and reposts, so
 * onQueryChange fires once with the last text after typing pauses.
 */
package com.galnotro.maa.common

import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.SearchView

class OnQueryTextListener(
    private val delay: Int = 0,
    val onQuerySubmitt: (String?) -> Unit,
    val onQueryChange: (String?) -> Unit
) : SearchView.OnQueryTextListener {

    /**
     * Both fields stay null when delay is zero or negative, which is why onQueryTextChange checks
     * delay before using them.
     */
    private var handler: Handler? = null
    private var task: DelayedTask? = null

    init {
        if (delay > 0) {

            handler = Handler(Looper.getMainLooper())
            task = object : DelayedTask() {
                override fun run() {
                    onQueryChange(query)
                }
            }
        }
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        onQuerySubmitt(query)
        // Returning true marks the submit as handled, so SearchView skips its default action.
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        if (delay <= 0) {
            onQueryChange(newText)
        } else {
            // Debounce: restart the pending change callback with the latest text
            if (task != null) {
                handler?.removeCallbacks(task!!)
                // The single task is reused, so the text is set before reposting. For example,
                // with delay 300, typing "a" then "ab" within 300 ms delivers only "ab".
                task!!.query = newText
                if (handler != null) {
                    handler?.postDelayed(task!!, delay.toLong())
                }
            }
        }
        return true
    }

    private abstract class DelayedTask(var query: String? = null) : Runnable
}
