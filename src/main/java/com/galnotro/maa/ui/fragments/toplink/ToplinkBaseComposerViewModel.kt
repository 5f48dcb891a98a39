/*
 * Keeps composer state, the discussion being edited and two photo URIs, in a ViewModel so it
 * outlives configuration changes.
 */
package com.galnotro.maa.ui.fragments.toplink

import android.net.Uri

import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.fragments.base.BaseLiveViewModel

class ToplinkBaseComposerViewModel: BaseLiveViewModel() {
    var discussionForEditing : Toplink.Discussion? = null
    var mPhotoUri: Uri? = null
    var cameraPhotoUri: Uri? = null

}
