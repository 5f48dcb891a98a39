/*
 * Fills a person row from either a User or a Delegator, using one shared set of avatar, name,
 * position and organization views. For a User, the organization text is clickable and routes to
 * onSomethingElseClick, which subclasses implement. For a Delegator, that line shows the username
 * instead and is made inert. Each branch sets every text view it owns, so switching a row between
 * the two types leaves no text from the other. The views are looked up in linkViewsToLayout, which
 * must run before binding.
 */
package com.galnotro.maa.ui.fragments.base.general.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galnotro.maa.R
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.data.Delegator
import com.galnotro.maa.data.User
import com.galnotro.maa.ui.fragments.base.general.GeneralViewHolder

/**
 * Base ViewHolder to display basic user information
 */
abstract class UserViewHolder(itemView: View) : GeneralViewHolder(itemView) {

    private var avatar: ImageView? = null
    private var name: TextView? = null
    private var position: TextView? = null
    private var organization: TextView? = null

    override fun linkViewsToLayout(itemView: View) {
        avatar = itemView.findViewById(R.id.participant_list_avatar)
        name = itemView.findViewById(R.id.participant_list_name)
        position = itemView.findViewById(R.id.participant_list_position)
        organization = itemView.findViewById(R.id.participant_list_organization)
    }

    override fun configureItemViewWithObject(dataObject: Any) {

        if (dataObject is User) {
            avatar?.let {
                ImageUtils.loadImage(it, dataObject.photoUrl, R.drawable.john_doe)
            }
            name?.text = dataObject.full_name
            // This is cleared rather than left alone, because a Delegator bound earlier would have
            // put its type here.
            position?.text = ""
            organization?.text = dataObject.organization_name

            // setOnClickListener with a listener also makes the view clickable again, reversing
            // the isClickable = false that the Delegator branch sets.
            organization?.setOnClickListener {
                onSomethingElseClick(dataObject)
            }
        } else if (dataObject is Delegator) {
            avatar?.let {
                ImageUtils.loadImage(it, dataObject.photoUrl, R.drawable.john_doe)
            }
            name?.text = dataObject.fullName
            position?.text = dataObject.type
            // Drops a listener left by a User row; not clickable, so a tap reaches the row's click.
            organization?.setOnClickListener(null)
            organization?.isClickable = false
            organization?.run {
                // A null username falls back to a fixed string resource, so the previous text is
                // not left in place.
                if (dataObject.username != null) {
                    organization?.text = dataObject.username
                } else {
                    organization?.setText(R.string.no_username_available)
                }
            }
        }
    }

    /**
     * Allow the implementation to do some further logic
     * @param dataObject to take in the current object for further information
     */
    abstract fun onSomethingElseClick(dataObject: Any)
}
