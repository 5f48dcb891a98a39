/*
 * Extension helpers that show dialogs through the session detail fragment's fragment manager. The
 * conflict and error dialogs show the payload data's text, and the success dialog shows a given
 * message. showConfirmation shows an already prepared confirmation dialog with a message and no
 * tag.
 */
package com.galnotro.maa.ui.fragments.events

import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.ui.fragments.dialogs.ConfirmationDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.NotificationDialogFragment

internal fun SessionDetailFragment.showConflictDialog(payload: LoaderPayload) {
    NotificationDialogFragment()
            .title("Conflict")
            .message(payload.data.toString())
            .show(fragmentManager)
}

internal fun SessionDetailFragment.showConfirmation(dlg: ConfirmationDialogFragment, message: String) {
    dlg.show(fragmentManager, null, message)
}

internal fun SessionDetailFragment.showSuccessDialog(message: String) {
    NotificationDialogFragment()
            .title("Success")
            .message(message)
            .show(fragmentManager)
}

internal fun SessionDetailFragment.showErrorDialog(payload: LoaderPayload) {
    NotificationDialogFragment()
            .title("Error")
            .message(payload.data.toString())
            .show(fragmentManager)
}
