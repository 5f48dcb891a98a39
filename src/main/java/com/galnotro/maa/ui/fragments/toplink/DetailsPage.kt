/*
 * Holds a fragment class, an argument Bundle and a title, and creates a new fragment of that class
 * on demand.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.galnotro.maa.common.Utils

class DetailsPage (val classType: Class<out Fragment>, private val mArgs: Bundle, val title: String) {
    /**
     * The fragment is created with its no-argument constructor. Any exception is logged and
     * returned as null. The same mArgs Bundle object is attached to every fragment created.
     */
    fun newInstance(): Fragment? {
        try {
            val fragment = classType.newInstance()
            fragment.arguments = mArgs
            return fragment
        } catch (e: Exception) {
            Utils.printStackTrace(e)
            return null
        }
    }
}
