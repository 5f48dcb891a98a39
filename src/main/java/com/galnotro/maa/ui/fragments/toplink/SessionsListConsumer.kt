/*
 * Takes a session list and updates the given root. The sessions label shows only for a non-empty
 * list, and the sessions RecyclerView gets a new SessionsAdapter on each call.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.view.View

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.data.toplink.Toplink

class SessionsListConsumer(private val root: View) : (ArrayList<Toplink.Session>?) -> Unit {
    override fun invoke(list: ArrayList<Toplink.Session>?) {
        root.findViewById<View>(R.id.sessions_label)?.apply {
            visibility = if (!list.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
        root.findViewById<RecyclerView>(R.id.sessions)?.apply {
            adapter = ProjectDetailsFragment.SessionsAdapter(list)
            // Attaching a PagerSnapHelper sets the fling listener. This check keeps later calls
            // from attaching a second helper, which would throw an IllegalStateException.
            if (onFlingListener == null) {
                PagerSnapHelper().attachToRecyclerView(this)
            }
        }
    }
}
