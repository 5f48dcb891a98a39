/*
 * When invoked, builds a project detail fragment from a search hit, with the Search origin, and
 * stores it in the shared reference for the caller to show.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.fragment.app.Fragment
import com.galnotro.maa.data.toplink.Toplink
import kotlin.jvm.internal.Ref

class SearchDetailProject(private val searchObject: Toplink.Search.Object, private val fragmentRef: Ref.ObjectRef<Fragment>, private val fragment: BaseSearchFeedFragment) : Function0<Unit> {
    override fun invoke() {
        // The hit's document must be a Toplink.Project, or the cast throws.
        val project = searchObject.document as Toplink.Project
        fragmentRef.element = ProjectDetailsFragment.newInstance(fragment.context, project.id, project.name, null, project.photoUrlToLoadIfAny, "Search")
    }

}
