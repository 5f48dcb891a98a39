/*
 * Lets a user choose a new password, but only when the launching intent carries an
 * authenticationToken string; without one it sends the user to the username login screen. setupUI
 * attaches text watchers to the two password fields. Each edit to the new-password field re-checks
 * four rules, updates four indicator icons and decides whether the reset button is enabled. Each
 * edit to the confirm field decides the button state only. The button enables when all rules pass
 * and both entries match. Tapping it queues the network call on a single-thread executor owned by
 * a nested view model. It then returns to the UI thread to either go to login or show an alert.
 */
package com.galnotro.maa.ui

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.Utils
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.ui.widgets.textview.MediumFontButton
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern

class ChooseNewPasswordActivity : AppUpdateActivity() {

    /**
     * The layout is inflated only on the token path, so setupUI runs only after the views it looks
     * up have been set as content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        if (extras != null) {
            val authenticationToken = extras.getString("authenticationToken")
            if (authenticationToken != null) {
                setContentView(R.layout.choose_new_password)
                setupUI(authenticationToken)
            } else {
                finishActivityAndGoToLoginPage()
            }
        } else {
            finishActivityAndGoToLoginPage()
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts the login screen as the root of a fresh task, so
     * Back cannot return here; finish() also closes this activity.
     */
    internal fun finishActivityAndGoToLoginPage() {
        val startIntent = Intent(App.instance, LoginUsernameActivity::class.java)
        startIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(startIntent)
        finish()
    }

    /**
     * The token is captured by the click listener below and sent with the new password when the
     * button is tapped.
     */
    private fun setupUI(authenticationToken: String) {

        createBlurEffectOnBackgroundImage()

        val newPassword = findViewById<EditText>(R.id.test_new_password)
        // If the view were missing, the safe call gives null, and Kotlin's toString() on null
        // yields the text "null" rather than throwing.
        val newPasswordText = newPassword?.text.toString()

        val confirmNewPassword = findViewById<EditText>(R.id.test_confirm_password)
        val confirmNewPasswordText = confirmNewPassword?.text.toString()

        val resetPasswordButton = findViewById<MediumFontButton>(R.id.test_button_reset_password)
        // With both fields empty the length rule fails (0 < 6), so the button starts disabled.
        resetPasswordButton.isEnabled = passwordRespectsAllConditions(newPasswordText)
                && arePasswordsTheSame(newPasswordText, confirmNewPasswordText)

        newPassword?.addTextChangedListener(object : TextWatcher {

            // The confirm text is read fresh here because the values captured in setupUI are stale
            // once the user types.
            override fun afterTextChanged(s: Editable?) {

                val newPasswordText = s.toString()

                val confirmNewPasswordText = findViewById<EditText>(R.id.test_confirm_password)?.text.toString()
                val resetPasswordButton = findViewById<MediumFontButton>(R.id.test_button_reset_password)
                resetPasswordButton.isEnabled = passwordRespectsAllConditions(newPasswordText)
                        && arePasswordsTheSame(newPasswordText, confirmNewPasswordText)

                // Example: "Abc12" has an uppercase letter, a lowercase letter and a digit but
                // only 5 chars. Icon 1 shows the white close_button while icons 2 to 4 show green
                // checkmarks, and the button stays disabled.
                if (passwordHasAtLeast6Chars(newPasswordText)) {
                    findViewById<AppCompatImageView>(R.id.test_check_condition_icon_1)
                        .setImageResource(R.drawable.icon_checkmark_thin)

                    val view = findViewById<AppCompatImageView>(R.id.test_check_condition_icon_1)
                    view.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.session_state_green))
                } else {
                    val view = findViewById<AppCompatImageView>(R.id.test_check_condition_icon_1)
                    view.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.white))
                    findViewById<AppCompatImageView>(R.id.test_check_condition_icon_1).setImageResource(R.drawable.close_button)
                }

                if (passwordHasOneUppercaseLetter(newPasswordText)) {
                    findViewById<AppCompatImageView>(R.id.test_check_condition_icon_2)
                        .setImageResource(R.drawable.icon_checkmark_thin)

                    val view = findViewById<AppCompatImageView>(R.id.test_check_condition_icon_2)
                    view.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.session_state_green))
                } else {
                    val view = findViewById<AppCompatImageView>(R.id.test_check_condition_icon_2)
                    view.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.white))
                    findViewById<AppCompatImageView>(R.id.test_check_condition_icon_2).setImageResource(R.drawable.close_button)
                }

                if (passwordHasOneLowercaseLetter(newPasswordText)) {
                    findViewById<AppCompatImageView>(R.id.test_check_condition_icon_3)
                        .setImageResource(R.drawable.icon_checkmark_thin)
                    val view = findViewById<AppCompatImageView>(R.id.test_check_condition_icon_3)
                    view.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.session_state_green))
                } else {
                    val view = findViewById<AppCompatImageView>(R.id.test_check_condition_icon_3)
                    view.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.white))
                    findViewById<AppCompatImageView>(R.id.test_check_condition_icon_3).setImageResource(R.drawable.close_button)
                }

                if (passwordHasOneNumber(newPasswordText)) {
                    findViewById<AppCompatImageView>(R.id.test_check_condition_icon_4)
                        .setImageResource(R.drawable.icon_checkmark_thin)
                    val view = findViewById<AppCompatImageView>(R.id.test_check_condition_icon_4)
                    view.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.session_state_green))
                } else {
                    val view = findViewById<AppCompatImageView>(R.id.test_check_condition_icon_4)
                    view.imageTintList = ColorStateList.valueOf(App.instance.resources.getColor(R.color.white))
                    findViewById<AppCompatImageView>(R.id.test_check_condition_icon_4).setImageResource(R.drawable.close_button)
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        // This watcher only toggles the button; the rule icons follow the new-password field
        // alone.
        confirmNewPassword?.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {

                val confirmNewPasswordText = s.toString()
                val newPasswordText = findViewById<EditText>(R.id.test_new_password)?.text.toString()
                val resetPasswordButton = findViewById<MediumFontButton>(R.id.test_button_reset_password)
                // The arguments are in the opposite order from the other watcher; TextUtils.equals
                // is symmetric, so the result is the same.
                resetPasswordButton.isEnabled = passwordRespectsAllConditions(newPasswordText)
                        && arePasswordsTheSame(confirmNewPasswordText, newPasswordText)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        val changePasswordButton = findViewById<MediumFontButton>(R.id.test_button_reset_password)
        changePasswordButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                //edit user password
                val newPassword = findViewById<EditText>(R.id.test_new_password) as EditText
                val password = newPassword.text.toString()

                // ViewModelProvider returns the same view model for this activity on every tap, so
                // repeated taps queue onto one worker thread and run one after another.
                val model = ViewModelProvider(this@ChooseNewPasswordActivity).get(ChooseNewPasswordViewModel::class.java)
                model.executeAsync(Runnable {
                    try {
                        // This runs on the executor's thread, off the main thread; any exception
                        // it throws is handled by the catch below.
                        EventsServiceManager.instance.setNewPassword(password, authenticationToken)
                        runOnUiThread {
                            finishActivityAndGoToLoginPage()
                        }
                    } catch (e: Exception) {
                        Utils.printStackTrace(e)
                        runOnUiThread {
                            try {
                                // The text goes in as the title with no message. Only the dialog's
                                // "Go to login" button runs this lambda, and the lambda ignores
                                // the string it receives.
                                displayAlertWithTitleMessageAndAction("Unable to reset password. Please try again later", null
                                ) {
                                    finishActivityAndGoToLoginPage()
                                }
                            } catch (e: Exception) {
                                // A failure while building or showing the dialog is logged and
                                // swallowed, so it does not escape the UI-thread runnable.
                                Utils.printStackTrace(e)
                            }
                        }
                    }

                })
            }
        })
    }

    /**
     * Decodes the whole background drawable into a bitmap, passes it to BlurBuilder.blur with the
     * DARK filter and NORMAL effect, and shows the returned bitmap.
     */
    private fun createBlurEffectOnBackgroundImage() {
        val backgroundImage: ImageView = findViewById(R.id.test_background_imageview)
        var bitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.login_background_image)
        bitmap = BlurBuilder.blur(this, bitmap, BlurBuilder.GradientColorFilter.DARK, BlurBuilder.BlurEffect.NORMAL)
        backgroundImage.setImageDrawable(BitmapDrawable(resources, bitmap))
    }

    /**
     * matches() must cover the whole string, so the leading and trailing .* turn it into a
     * contains check. Only ASCII A to Z counts, and the pattern is compiled again on every call,
     * which means every keystroke.
     */
    private fun passwordHasOneUppercaseLetter(password: String?): Boolean {
        val uppercaseRegex = Pattern.compile(".*[A-Z].*")
        if (password != null) {
            return uppercaseRegex.matcher(password).matches()
        }
        return false
    }

    private fun passwordHasOneLowercaseLetter(password: String?): Boolean {
        val lowercaseRegex = Pattern.compile(".*[a-z].*")
        if (password != null) {
            return lowercaseRegex.matcher(password).matches()
        }
        return false
    }

    /**
     * Without the UNICODE_CHARACTER_CLASS flag, \d in Java regex matches only the digits 0 to 9.
     */
    private fun passwordHasOneNumber(password: String?): Boolean {
        val numberRegex = Pattern.compile(".*\\d.*")
        if (password != null) {
            return numberRegex.matcher(password).matches()
        }
        return false
    }

    /**
     * length counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts
     * as 2.
     */
    private fun passwordHasAtLeast6Chars(password: String?): Boolean {
        if (password != null) {
            return password.length >= 6
        }
        return false
    }

    /**
     * The checks short-circuit in this order: length, lowercase, number, uppercase. A null
     * password fails the first check and so returns false.
     */
    private fun passwordRespectsAllConditions(password: String?): Boolean {
        return passwordHasAtLeast6Chars(password)
                && passwordHasOneLowercaseLetter(password)
                && passwordHasOneNumber(password)
                && passwordHasOneUppercaseLetter(password)
    }

    /**
     * Compares the contents of the two strings. Because of the null guard, two nulls give false
     * here, where TextUtils.equals alone would return true.
     */
    private fun arePasswordsTheSame(password1: String?, password2: String?): Boolean {
        if (password1 != null && password2 != null) {
            return TextUtils.equals(password1, password2)
        }
        return false
    }

    /**
     * Owns one worker thread for the password request. It lives as long as the activity's
     * ViewModelStore, and onCleared shuts it down so queued tasks finish but new ones are
     * rejected.
     */
    class ChooseNewPasswordViewModel(application: Application) : AndroidViewModel(application) {

        private val mExecutorService: ExecutorService

        init {
            mExecutorService = Executors.newSingleThreadExecutor()
        }

        fun executeAsync(task: Runnable) {
            mExecutorService.execute(task)
        }

        override fun onCleared() {
            super.onCleared()
            mExecutorService.shutdown()
        }

    }

    /**
     * The negative "Ok" button only dismisses the dialog. The positive "Go to login" button calls
     * actionOnOkClick with a fixed string before dismissing. A null title or message is simply not
     * set.
     */
    internal fun displayAlertWithTitleMessageAndAction(title: String?, message: String?, actionOnOkClick: (String) -> Unit) {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setIcon(R.drawable.icon_also_recommended)
        if (title != null) {
            alertDialog.setTitle(title)
        }
        if (message != null) {
            alertDialog.setMessage(message)
        }
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok") { dialog, _ -> dialog.dismiss() }
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Go to login") { dialog, _ ->
            actionOnOkClick("Action executed")
            dialog.dismiss()
        }
        alertDialog.show()
    }

}
