/*
 * Shows a file downloader dialog through the owner fragment's fragment manager.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.ui.fragments.dialogs.FileDownloaderDialogFragment

class ShowFilePreview(private val dlg: FileDownloaderDialogFragment, private val owner: BaseNewsfeedFragment) {
    operator fun invoke() {
        dlg.show(owner.fragmentManager)
    }
}
