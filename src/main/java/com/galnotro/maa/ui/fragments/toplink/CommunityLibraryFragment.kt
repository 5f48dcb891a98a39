/*
 * Shows a community's document library and records each document opened from it. The community id
 * comes from the fragment arguments and is passed to the library view model to load the list. A
 * CommunityDetailsViewModel shared with the parent fragment provides the community's id and name
 * for the tracking event, so tracking only happens once the parent has a community loaded.
 */
package com.galnotro.maa.ui.fragments.toplink

import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.common.Tracker
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLibraryFragment

class CommunityLibraryFragment : BaseLibraryFragment() {

    companion object {
        private val CLASS: String? = CommunityLibraryFragment::class.java.name
        val ARG_COMMUNITY_ID = "$CLASS.communityId"
    }

    private var mCommunityDetailsViewModel: CommunityDetailsViewModel? = null

    override fun initViewModel() {
        super.initViewModel()
        // With no parent fragment the details view model stays null, so document clicks still open
        // through the base class but are never tracked.
        if (parentFragment != null) {
            val parentFragment = parentFragment
            if (parentFragment != null) {
                mCommunityDetailsViewModel =
                    ViewModelProvider(parentFragment)[CommunityDetailsViewModel::class.java]
            }
        }
    }

    override fun loadData(viewModel: LibraryViewModel?) {
        // Nothing is loaded if the arguments, the community id or the passed view model is
        // missing.
        val args = arguments
        if (args != null) {
            val communityId = args.getString(ARG_COMMUNITY_ID)
            if (communityId != null) {
                viewModel?.loadCommunityLibrary(communityId)
            }
        }
    }

    override fun onDocumentClick(document: Toplink.Library.Document) {
        super.onDocumentClick(document)
        // The tracking event is skipped silently until the shared view model holds a community.
        mCommunityDetailsViewModel?.community?.let { community ->
            val documentType = if (("file" == document.type)) "File" else "Link"
            Tracker.track(
                context, "Open document",
                "entityId", community.id,
                "entityName", community.name,
                "entityType", "Community",
                "documentName", document.title,
                "documentType", documentType
            )
        }
    }
}
