/*
 * Collects and checks a new password for the delegator held in its arguments, then passes it to
 * ChangeSpousePasswordDialogFragment. onCreateDialog inflates the form, and onActivityCreated
 * fills the label from the delegator. onStart replaces the OK button's handler so the dialog stays
 * open while it validates. An empty password or a mismatch clears both fields and shows a notice.
 * Otherwise the change dialog is started with this fragment as its target under request code 110.
 * Its result comes back through onActivityResult: a cancel closes this dialog and is forwarded to
 * this dialog's own target, and any other result clears the fields and shows the returned message.
 */
package com.galnotro.maa.ui.fragments.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.galnotro.maa.R
import com.galnotro.maa.data.Delegator
import com.galnotro.maa.ui.fragments.events.DelegatorListFragment

class EnterSpousePasswordDialogFragment : DialogFragment() {
    /**
     * Posts are run on the looper of the thread that constructed the fragment.
     */
    private val mHandler = Handler()

    init {
        arguments = Bundle()
    }

    /**
     * Showing is posted rather than done at once, so it runs after the caller's current work, such
     * as the options menu's dismiss, has finished. A null manager means nothing is shown.
     */
    fun show(fm: FragmentManager?) {
        mHandler.post {
            if (fm != null) {
                show(fm, null)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.change_password)
        builder
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
        return builder
                .setView(activity?.layoutInflater?.inflate(R.layout.change_spouse_password, null))
                .show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val labelView = dialog?.findViewById<TextView>(R.id.label)
        val user = arguments?.getParcelable<Delegator>(DelegatorListFragment.ARG_DELEGATOR)
        // For example, fullName "Ann Lee" and username "alee" give "Set new password for Ann Lee
        // (alee)". Without a username, the part in parentheses is left out.
        val labelText = StringBuilder("Set new password for ${user?.fullName}")
        if (user?.username != null) {
            labelText.append(" (")
            labelText.append(user.username)
            labelText.append(")")
        }
        labelView?.text = labelText.toString()
    }

    override fun onStart() {
        super.onStart()

        val d = dialog as AlertDialog?
        val positiveButton = d?.getButton(AlertDialog.BUTTON_POSITIVE)
        // Dialog buttons only exist once the dialog has started, which is why this is done here.
        // Setting a listener directly on the button replaces the default one that closes the
        // dialog, so failed validation leaves the form open.
        positiveButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val passwordInput = dialog?.findViewById<EditText>( R.id.password)
                val confirmInput = dialog?.findViewById<EditText>(R.id.confirm_password)

                val password = passwordInput?.text.toString()
                val confirm = confirmInput?.text.toString()

                // The empty check runs first, so two empty fields show the mandatory-password
                // message and not the mismatch message.
                if (password.isEmpty()) {
                    passwordInput?.setText("")
                    confirmInput?.setText("")
                    NotificationDialogFragment().title(getString(R.string.app_name))
                            .message(getString(R.string.password_is_mandatory_error_message))
                            .show(fragmentManager)

                } else if (password != confirm) {
                    passwordInput?.setText("")
                    confirmInput?.setText("")
                    NotificationDialogFragment().title(getString(R.string.app_name))
                            .message(getString(R.string.passwords_do_not_match_error_message))
                            .show(fragmentManager)
                } else {
                    val changeSpousePasswordDialog = ChangeSpousePasswordDialogFragment.newInstance(password)
                    // Setting this fragment as the target routes the change dialog's result to
                    // onActivityResult below.
                    changeSpousePasswordDialog.setTargetFragment(this@EnterSpousePasswordDialogFragment, 110)
                    changeSpousePasswordDialog.show(fragmentManager)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any result code other than RESULT_CANCELED counts as a finished attempt. In that
            // case the dialog stays open with cleared fields and shows the message text from the
            // result extras, which may be null.
            110 -> if (resultCode == Activity.RESULT_CANCELED) {
                dismiss()
                targetFragment?.onActivityResult(110, Activity.RESULT_CANCELED, data)
            } else {
                dialog?.findViewById<EditText>(R.id.password)?.setText("")
                dialog?.findViewById<EditText>(R.id.confirm_password)?.setText("")

                val result = data?.extras?.getString(DelegatorListFragment.ARG_CHANGE_SPOUSE_PASSWORD_RESULT)
                val messageDialog = NotificationDialogFragment()
                messageDialog.title(getString(R.string.app_name))
                        .message(result)
                        .show(fragmentManager)
            }
        }
    }
}
