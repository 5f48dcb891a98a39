/*
 * Shows the given file downloader dialog on the search fragment's fragment manager when run is
 * called.
 */
package com.galnotro.maa.ui.fragments.toplink

import com.galnotro.maa.ui.fragments.dialogs.FileDownloaderDialogFragment

class ShowFileDownloaderAction(private val dlg: FileDownloaderDialogFragment, private val fragment: BaseSearchFeedFragment) {
    fun run() {
        dlg.show(fragment.fragmentManager)
    }
}
