/*
 * Builds the password step of login from a user stored under the "tempUser" key, over a blurred
 * background. Which avatar, texts, hint and buttons appear depends on that user's id, full name,
 * email and spouse status. The login button is enabled only while the password field has text;
 * when tapped online, it opens LoginPasswordDialogFragment with the username and password, and
 * offline it shows a notice. An authentication-token extra opens the token-based login dialog at
 * once. The nested send-email dialog asks AuthServiceManager for a magic email, and on a true
 * result swaps itself for a dialog that offers to open an email app.
 */
package com.galnotro.maa.ui

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.ImageUtils
import com.galnotro.maa.common.OnTextChangedListener
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.AuthServiceManager
import com.galnotro.maa.data.User
import com.galnotro.maa.ui.fragments.dialogs.LoginPasswordDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.NotificationDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.PasswordResetDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.ProgressDialogFragment

class LoginPasswordActivity : AppUpdateActivity() {

    companion object {
        /**
         * Intent extra key; only a non-null String under it starts the token login, and the screen
         * below is still built as usual.
         */
        const val ARG_AUTHENTICATION_TOKEN = "authenticationToken"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras
        if (bundle != null) {
            val authenticationToken = bundle.getString(ARG_AUTHENTICATION_TOKEN)
            if (authenticationToken != null) {
                val dialog = LoginPasswordDialogFragment(authenticationToken)
                dialog.show(supportFragmentManager, null)
            }
        }

        setContentView(R.layout.login_password)

        createBlurEffect()

        val etPassword = findViewById<EditText>(R.id.test_password_edit)
        val btnPasswordReset = findViewById<TextView>(R.id.test_btn_password_reset)
        val imgAvatar = findViewById<ImageView>(R.id.user_avatar)
        val tvWelcome = findViewById<TextView>(R.id.login_welcome)
        val btnSendEmail = findViewById<TextView>(R.id.test_btn_send_email)
        val btnLogin = findViewById<Button>(R.id.test_password_login_button)

        // The two nested dialogs read the same "tempUser" key. When nothing is stored, no
        // personalization or reset and email listeners are set up, and the login dialog gets a
        // null username.
        val user = User.load("tempUser")
        if (user != null) {
            // With a null id, the avatar and welcome text are hidden and no click listeners are
            // attached. The visibility block further down still runs, so the reset and email
            // buttons can be visible without doing anything.
            if (user.id == null) {
                imgAvatar.visibility = View.GONE
                tvWelcome.visibility = View.GONE
            } else {
                // Prefills the password for known debug accounts
                if ("PROD" == "DEVELOP") {
                    val usernames = App.instance.resources.getStringArray(R.array.debug_usernames)
                    val position = usernames.indexOfFirst { it == user.username }
                    if (position >= 0) {
                        val passwords = App.instance.resources.getStringArray(R.array.debug_passwords)
                        etPassword.setText(passwords.getOrNull(position.coerceAtMost(passwords.size-1)))
                    }
                }

                ImageUtils.loadCircleParticipantImage(user.photoUrl, imgAvatar)

                // The "%n" placeholder in both strings is replaced by the full name; when fullName
                // is null, the layout's default texts stay.
                user.fullName?.let { fullName ->
                    tvWelcome.text = getString(R.string.login_welcome_text).replace("%n", fullName)
                    btnLogin.text = getString(R.string.sign_in_as).replace("%n", fullName)
                }

                // A user without an email gets the spouse variant of the hint.
                findViewById<TextView>(R.id.hint_welcome).setText(
                    if (user.email == null)
                        R.string.password_login_info_spouse
                    else
                        R.string.password_login_info)

                btnSendEmail.setOnClickListener {
                    SendEmailDialogFragment(SendEmailDialogFragment.ASYNC_SEND_MAIL, R.string.processing).show(supportFragmentManager, null)
                }

                btnPasswordReset.setOnClickListener {
                    if (Utils.isOnline()) {
                        // Falls back to the username when there is no email; only when both are
                        // null does a tap do nothing.
                        val email = if (user.email != null) user.email else user.username
                        if (email != null) {
                            PasswordResetDialogFragment.newInstance(email).show(supportFragmentManager, null)
                        }
                    } else {
                        NotificationDialogFragment().title(getString(R.string.app_name)).message(getString(R.string.no_network_connection_message)).show(supportFragmentManager)
                    }

                }
            }

            // No email hides the send-email button, and the reset button stays only for spouse
            // accounts. With an email, both are shown.
            if (user.email == null) {
                if (user.isSpouse()) {
                    btnPasswordReset.visibility = View.VISIBLE
                } else
                    btnPasswordReset.visibility = View.GONE

                btnSendEmail.visibility = View.GONE
            } else {
                btnSendEmail.visibility = View.VISIBLE
                btnPasswordReset.visibility = View.VISIBLE
            }

        }

        // Sets the starting state from any text already in the field; after that, the listener
        // below keeps it updated.
        btnLogin.isEnabled = etPassword.text.isNotEmpty()
        btnLogin.setOnClickListener {
            if (Utils.isOnline()) {
                // The username is null when no user was stored; the password is passed as typed,
                // without trimming.
                LoginPasswordDialogFragment(user?.username, etPassword.text.toString()).show(supportFragmentManager, null)
            } else {
                NotificationDialogFragment().title(getString(R.string.app_name)).message(getString(R.string.no_network_connection_message)).show(supportFragmentManager)
            }
        }
        etPassword.addTextChangedListener(object : OnTextChangedListener() {
            override fun onTextChanged(s: Editable?) {
                // Whitespace-only input counts as empty, so the button is disabled.
                btnLogin.isEnabled = !s.isNullOrBlank()
            }
        })
    }

    private fun createBlurEffect() {
        val ivBackground = findViewById<ImageView>(R.id.background_password_image_view)

        // Decodes the full background bitmap on every onCreate and passes it to BlurBuilder with
        // the dark gradient filter and normal blur strength.
        val ori = BitmapFactory.decodeResource(resources, R.drawable.login_background_image)
        val bluredImage = BlurBuilder.blur(this, ori, BlurBuilder.GradientColorFilter.DARK, BlurBuilder.BlurEffect.NORMAL)
        ivBackground.setImageDrawable(BitmapDrawable(resources, bluredImage))
    }


    /**
     * Runs the magic-email request through ProgressDialogFragment's loader, with ASYNC_SEND_MAIL
     * as the loader id.
     */
    class SendEmailDialogFragment : ProgressDialogFragment {

        companion object {
            const val ASYNC_SEND_MAIL: Int = 1
        }

        /**
         * Fragments need a public no-arg constructor so the framework can recreate them.
         */
        constructor() : super()
        constructor(loaderId: Int, messageId: Int) : super(loaderId, messageId)

        @Throws(ConnectionException::class)
        override fun loadInBackground(args: Bundle?): Any? {
            val user = User.load("tempUser")
            if (user != null) {
                val email = user.email
                if (email != null)
                    return AuthServiceManager.instance.sendMagicEmail(email)
            }

            return null
        }

        override fun onFinishedLoading(success: Boolean, result: Any?) {
            // Only a successful load with a true result closes the progress dialog and opens the
            // confirmation; any other outcome does nothing here.
            if (success) {
                if (result as Boolean) {
                    dismiss()
                    // The manager is captured after dismiss() and checked for null, since a
                    // detached fragment has none.
                    val fragmentManager = fragmentManager
                    if (fragmentManager != null) {
                        val dialog = EmailSentDialogFragment()
                        dialog.show(fragmentManager, null)
                    }
                }
            }
        }

    }

    class EmailSentDialogFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Requires the fragment to be attached to an activity when the dialog is created.
            val builder = AlertDialog.Builder(activity!!)

            val user = User.load("tempUser")
            if (user != null) {
                val email = user.email
                if (email != null)
                    // Without an email, the dialog has no message, only its two buttons.
                    builder.setMessage(getString(R.string.email_sent_message).replace("%n", email))
            }
            builder.setPositiveButton(R.string.go_to_email) { _, _ ->
                val intent = Intent("android.intent.action.MAIN")
                intent.addCategory("android.intent.category.APP_EMAIL")
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Utils.printStackTrace(e)
                }
            }
            // A null listener means OK only closes the dialog.
            builder.setNegativeButton(android.R.string.ok, null)
            return builder.create()
        }
    }
}
