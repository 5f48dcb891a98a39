/*
 * Base listener whose subclasses implement onSearch. Submits call it directly, as do changes when
 * delay is zero. Otherwise changes are debounced through a main-looper Handler and one reused task
 * holding the newest text.
 */
package com.galnotro.maa.common

import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.SearchView

abstract class OnSearchListener(private val delay: Int) : SearchView.OnQueryTextListener {

    private val handler: Handler = Handler(Looper.getMainLooper())
    private val task: DelayedTask

    init {
        task = object : DelayedTask() {
            override fun run() {
                // Text is always assigned before the task is posted, so the non-null assertion
                // holds for every posted run.
                onSearch(s!!)
            }
        }
    }

    override fun onQueryTextSubmit(s: String): Boolean {
        onSearch(s)
        return true
    }

    override fun onQueryTextChange(s: String): Boolean {
        if (delay == 0) {
            onSearch(s)
        } else {
            // Debounce: restart the pending search with the latest text
            handler.removeCallbacks(task)
            task.s = s
            // Any earlier pending run was removed above, so only the latest text is searched once
            // the delay passes.
            handler.postDelayed(task, delay.toLong())
        }
        return true
    }

    protected abstract fun onSearch(s: String?)

    private abstract class DelayedTask : Runnable {
        var s: String? = null
    }
}
