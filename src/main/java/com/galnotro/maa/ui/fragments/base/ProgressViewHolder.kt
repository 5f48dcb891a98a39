/*
 * Holds a RecyclerView row's progress bar, looked up once when the holder is created.
 */
package com.galnotro.maa.ui.fragments.base

import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R

class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var progressBar: ProgressBar =
        itemView.findViewById(R.id.progress)
}
