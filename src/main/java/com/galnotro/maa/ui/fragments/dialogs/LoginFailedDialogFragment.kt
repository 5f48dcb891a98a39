package com.galnotro.maa.ui.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galnotro.maa.R

/**
 * Tells the user that the username was not accepted.
 */
class LoginFailedDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setTitle(R.string.app_name)
            .setMessage(R.string.login_failed_invalid_username_message)
            .setNeutralButton(android.R.string.ok, null)
            .create()
    }
}
