/*
 * Extension helpers for community labels, optional text views and fragment drawables.
 */
@file:JvmName("ToplinkUtilsKt")

package com.galnotro.maa.common

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.galnotro.maa.data.toplink.Toplink

/**
 * Returns true only when no label text marks the community as a session and the id lacks
 * "derived", all compared case-insensitively. Null fields count as no match.
 */
fun Toplink.Community.isNotASession(): Boolean {
    return labelsString?.contains("session", true) != true && (labels?.find { it.equals("session", true) } == null) && (id?.contains("derived", true) != true)
}

fun TextView?.setTextOrHide(text: String?){
    this?.apply {
        // Blank or null text hides the view and leaves its previous text in place.
        val notNullAndNotEmpty = text?.takeIf{it.isNotBlank()}
        if (notNullAndNotEmpty != null){
            setText(notNullAndNotEmpty)
        }
        visibility = if (notNullAndNotEmpty != null) View.VISIBLE else View.GONE
    }
}

fun Fragment.getDrawable(resId: Int): Drawable? {
    return ResourcesCompat.getDrawable(resources, resId, context?.theme)
}
