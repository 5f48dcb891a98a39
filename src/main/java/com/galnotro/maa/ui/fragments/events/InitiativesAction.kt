/*
 * Invokable action that picks the initiatives screen by the fragment's type and shows it as a
 * detail in the host main activity.
 */
package com.galnotro.maa.ui.fragments.events

import androidx.fragment.app.Fragment
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.toplink.EventProjectsListFragment
import com.galnotro.maa.ui.fragments.toplink.ProjectsViewPagerFragment

internal class InitiativesAction(private val baseFragment: BaseMoreFragment) : (() -> Unit) {

    override fun invoke() {
        // Identity check on the enum: only the more-events type gets the event projects list, and
        // every other type gets the projects pager.
        val fragment: Fragment = if (baseFragment.getFragmentType() === BaseMoreFragment.Type.TYPE_MORE_EVENTS) {
            EventProjectsListFragment.newInstance()
        } else {
            ProjectsViewPagerFragment.newInstance()
        }
        (baseFragment.activity as MainActivity?)?.showDetail(fragment, false)
    }

}
