/*
 * Shows a list of masquerade users, rendering a placeholder row when the list holds the
 * MasqueradeUser.EMPTY_CONTENT sentinel. getItemViewType picks the row kind from the item itself.
 * onCreateViewHolder builds the matching holder for that kind, and onBindViewHolder casts the
 * holder back by asking getItemViewType again. Subclasses supply onItemClick, which receives the
 * bound user.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils.loadImage
import com.galnotro.maa.data.MasqueradeUser
import com.galnotro.maa.data.RecyclerViewArrayListAdapter
import com.galnotro.maa.ui.fragments.base.EmptyContentViewHolder

abstract class MasqueradeUsersAdapter(list: ArrayList<MasqueradeUser>) : RecyclerViewArrayListAdapter<MasqueradeUser, RecyclerView.ViewHolder>(list) {

    /**
     * Any item other than the sentinel, including a null one when data is null, is treated as a
     * user row.
     */
    override fun getItemViewType(position: Int): Int {
        val item = data?.get(position)
        if (item == MasqueradeUser.EMPTY_CONTENT) {
            return TYPE_EMPTY_CONTENT
        }
        return TYPE_USER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_USER -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.member_list_item, parent, false)
                UserViewHolder(
                    itemView
                )
            }
            TYPE_EMPTY_CONTENT -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.empty_feed_view, parent, false)
                // The empty layout's visibility is forced visible here so the placeholder shows
                // regardless of how the layout file declares it.
                itemView.visibility = View.VISIBLE
                EmptyContentViewHolder(itemView)
            }
            else -> EmptyContentViewHolder(View(parent.context))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data?.get(position)
        item?.let {
            // The casts below are valid only because the type chosen here is the same one
            // onCreateViewHolder used to build this holder.
            when (getItemViewType(position)) {
                TYPE_USER -> {
                    val itemViewHolder = holder as UserViewHolder
                    itemViewHolder.avatar.loadImage(it.photoUrl, R.drawable.john_doe, R.drawable.john_doe)
                    itemViewHolder.name.text = it.fullName
                    itemViewHolder.position.text = it.positionTitle
                    itemViewHolder.organization.text = it.organizationName

                    // The listener is replaced on every bind, so a recycled row reports the user
                    // it currently shows rather than an earlier one.
                    holder.itemView.setOnClickListener {
                        onItemClick(item)
                    }
                }
                TYPE_EMPTY_CONTENT -> {
                    val itemViewHolder = holder as EmptyContentViewHolder
                    itemViewHolder.textView.setText(R.string.no_content_do_display)
                }
            }
        }
    }

    abstract fun onItemClick(user: MasqueradeUser)

    private inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatar: ImageView = itemView.findViewById(R.id.participant_list_avatar)
        var name: TextView = itemView.findViewById(R.id.participant_list_name)
        var position: TextView = itemView.findViewById(R.id.participant_list_position)
        var organization: TextView = itemView.findViewById(R.id.participant_list_organization)

    }

    companion object {
        const val TYPE_USER = 0
        /**
         * A negative value keeps the placeholder type apart from TYPE_USER (0).
         */
        const val TYPE_EMPTY_CONTENT = -1
    }
}
