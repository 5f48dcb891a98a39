/*
 * Lists projects seeking support by giving the inherited discover list a lambda that reads them
 * from EventsServiceManager each time it runs, plus a title resource.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.R
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink.Project

class SupportSeekingProjectsListFragment : DiscoverProjectsListFragment() {

    override val projects: () -> ArrayList<Project>? = { EventsServiceManager.instance.getSupportSeekingProjects() }

    override val titleResId: Int = R.string.initiatives_seeking_support
}
