/*
 * Shows lighthouse projects in the shared discover-projects list screen, under the lighthouse
 * initiatives title.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.R
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.toplink.Toplink

class LighthouseListFragment : DiscoverProjectsListFragment() {

    /**
     * Each read returns a new lambda, and the service search runs only when that lambda is
     * invoked.
     */
    override val projects: () -> ArrayList<Toplink.Project>?
        get() = { EventsServiceManager.instance.searchlighthouseProjects() }
    override val titleResId: Int
        get() = R.string.lighthouse_initiatives
}
