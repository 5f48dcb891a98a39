/*
 * Plain RecyclerView holder wrapping one chat item view, with no extra state.
 */
package com.galnotro.maa.sendbird.groupchannel

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GroupChatAdapterViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view)
