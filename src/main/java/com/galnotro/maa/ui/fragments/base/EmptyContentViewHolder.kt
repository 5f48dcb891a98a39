/*
 * Wraps a RecyclerView row view and finds its empty_content_text TextView once, so adapters can
 * set the text.
 */
package com.galnotro.maa.ui.fragments.base

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnotro.maa.R

class EmptyContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var textView: TextView = itemView.findViewById(R.id.empty_content_text)

}
