/*
 * Shows a login screen with two pages in a ViewFlipper, one for a username and one for a passcode,
 * each with a blurred background and a terms-of-use link. Either login button checks connectivity,
 * shows a progress dialog the user cannot cancel, sets the awaiting flag and hands the input to
 * LoginUsernameOrPasscodeViewModel, which works off the main thread. The result comes back through
 * the view model's LiveData observer, which calls loginFinished only while the flag is set. The
 * visible page and the flag are saved across recreation, so the dialog is shown again and a late
 * result is still handled.
 */
package com.galnotro.maa.ui

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.OnTextChangedListener
import com.galnotro.maa.common.Tracker
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.getMainActivityClass
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.LoaderPayload
import com.galnotro.maa.data.User
import com.galnotro.maa.ui.fragments.dialogs.LoginFailedDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.NotificationDialogFragment

class LoginUsernameActivity : AppUpdateActivity() {
    /**
     * Created with the activity on the main thread, so anything posted to it runs on the UI thread
     * after the current callback returns.
     */
    private val mHandler = Handler()
    /**
     * Progress dialog shown while a login runs; it is null when none is shown, and hideLoading
     * checks that before dismissing.
     */
    private var mDlgProgress: ProgressDialog? = null
    private var mLoginViewModel: LoginUsernameOrPasscodeViewModel? = null
    /**
     * True from a login button press, or a restored pending state, until a result is delivered; it
     * gates the LiveData observer and is saved in onSaveInstanceState.
     */
    private var mAwaitingResult = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tracker.track(true, "Browse page", "page", "Login")
        setContentView(R.layout.login_username)
        createBlurEffect()
        setupTermsOfUse(R.id.test_terms_of_use_username)
        setupTermsOfUse(R.id.test_terms_of_use_passcode)
        val viewFlipper = findViewById<ViewFlipper>(R.id.view_flipper)
        // Only on recreation: restore the visible page, and if a login was pending, show the
        // progress dialog again so the flag is set and the view model's result is still handled.
        if (savedInstanceState != null) {
            val curIndex = savedInstanceState.getInt(ARG_VIEW_FLIPPER_INDEX, 0)
            viewFlipper.displayedChild = curIndex
            if (savedInstanceState.getBoolean(ARG_AWAITING_RESULT, false)) showLoading()
        }
        // The animations are set after the index is restored, so the restored page appears without
        // a fade.
        viewFlipper.setInAnimation(this, R.anim.fade_in)
        viewFlipper.setOutAnimation(this, R.anim.fade_out)
        // This is a var because another field may take its place below; the enable check and the
        // text listener use whichever field ends up here.
        var etUsername = findViewById<EditText>(R.id.test_username_edit)
        val etPasscode = findViewById<EditText>(R.id.test_passcode_edit)
        // Debug usernames and passcode are only offered in the DEVELOP environment; this build is PROD.
        if ("PROD" == "DEVELOP") {
            val usernames = App.instance.resources.getStringArray(R.array.debug_usernames)
            if (usernames.isNotEmpty()) {
                etUsername.visibility = View.GONE
                etUsername = findViewById(R.id.autocompleteUsernameEdit)
                etUsername.visibility = View.VISIBLE
                val adapter = ArrayAdapter(
                        this, android.R.layout.simple_dropdown_item_1line, usernames)
                (etUsername as AutoCompleteTextView).setAdapter(adapter)
                etUsername.setText(usernames[0])
                etUsername.setSelection(0, etUsername.text.length)
            }
            etPasscode.setText(getString(R.string.debug_passcode))
        }
        findViewById<TextView>(R.id.test_switch_to_username_login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                viewFlipper.showPrevious()
            }
        })
        findViewById<TextView>(R.id.test_switch_to_passcode_login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                viewFlipper.showNext()
            }
        })
        val btnLogin = findViewById<Button>(R.id.test_username_login_button)
        // Each button starts enabled only if its field already holds text, for example after
        // prefill; the text watchers below keep this in step afterwards.
        btnLogin.isEnabled = etUsername.text.isNotEmpty()
        btnLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // When offline, no loading state is entered and only a notice dialog appears, so
                // the awaiting flag stays false.
                if (Utils.isOnline()) {
                    showLoading()
                    // The field is looked up again by id, using the same id that onCreate shows
                    // for this build.
                    val id = if ("PROD" == "DEVELOP") R.id.autocompleteUsernameEdit else R.id.test_username_edit
                    val etUsername = findViewById<EditText>(id)
                    val username = etUsername.text.toString()
                    // A username login passes no params bundle, so the result payload has no
                    // ARG_PASSCODE_LOGIN and loginFinished treats it as a username login.
                    mLoginViewModel?.asyncLoginUsername(null, null, username)
                } else {
                    NotificationDialogFragment()
                            .title(getString(R.string.app_name))
                            .message(getString(R.string.no_network_connection_message))
                            .show(supportFragmentManager)
                }
            }
        })
        val btnPasscodeLogin = findViewById<Button>(R.id.test_passcode_login_button)
        btnPasscodeLogin.isEnabled = etPasscode.text.isNotEmpty()
        btnPasscodeLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (Utils.isOnline()) {
                    showLoading()
                    // This flag travels through the view model into the result payload, and that
                    // is how loginFinished tells a passcode result from a username one.
                    val params = Bundle()
                    params.putBoolean(ARG_PASSCODE_LOGIN, true)
                    val passcode = etPasscode.text.toString()
                    mLoginViewModel?.asyncLoginUsername(params, passcode, null)
                } else {
                    NotificationDialogFragment()
                            .title(getString(R.string.app_name))
                            .message(getString(R.string.no_network_connection_message))
                            .show(supportFragmentManager)
                }
            }
        })
        (etUsername as EditText).addTextChangedListener(object : OnTextChangedListener() {
            override fun onTextChanged(s: Editable?) {
                btnLogin.isEnabled = etUsername.length() > 0
            }
        })
        etPasscode.addTextChangedListener(object : OnTextChangedListener() {
            override fun onTextChanged(s: Editable?) {
                btnPasscodeLogin.isEnabled = s != null && s.isNotEmpty()
            }
        })
        // ViewModelProvider returns the same instance for this activity across configuration
        // changes, so a login started before rotation still posts to the view model observed here.
        if (mLoginViewModel == null) {
            mLoginViewModel = ViewModelProvider(this).get(LoginUsernameOrPasscodeViewModel::class.java)
        }
        // LiveData hands its latest value to a new observer, so a result is only handled while
        // a login is awaited.
        mLoginViewModel?.observeLoginResult(this, Observer {
            if (mAwaitingResult) {
                mAwaitingResult = false
                loginFinished(it)
            }
        })
    }

    /**
     * Saves the visible page and whether a login is pending, so that onCreate can restore both.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val viewFlipper = findViewById<ViewFlipper>(R.id.view_flipper)
        outState.putInt(ARG_VIEW_FLIPPER_INDEX, viewFlipper.displayedChild)
        outState.putBoolean(ARG_AWAITING_RESULT, mAwaitingResult)
    }

    /**
     * Sets the flag that lets the observer pass the next result to loginFinished; only hideLoading
     * can dismiss the dialog, because the user cannot cancel it.
     */
    private fun showLoading() {
        mAwaitingResult = true
        val dlg = ProgressDialog(this)
        dlg.setMessage(getString(R.string.authenticating))
        dlg.setCancelable(false)
        dlg.show()
        mDlgProgress = dlg
    }

    /**
     * Dismissal is posted to the main queue and the field is checked again there, so a dialog
     * already cleared by an earlier post is not dismissed twice.
     */
    private fun hideLoading() {
        mDlgProgress?.let { _ ->
            Handler().post {
                mDlgProgress?.let {
                    it.dismiss()
                    mDlgProgress = null
                }
            }
        }
    }

    /**
     * Builds the text as the first part, a space, then the second part as the only clickable span;
     * clicking the span opens the terms page through ACTION_VIEW instead of treating the span's
     * own text as a URL.
     */
    private fun setupTermsOfUse(id: Int) {
        val tvTermsOfUse = findViewById<TextView>(id)
        val p1 = getString(R.string.terms_of_use_1)
        val p2 = getString(R.string.terms_of_use_2)
        val span = object : URLSpan(p2) {
            override fun onClick(view: View) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/page/terms")))
            }
        }
        val spanText = SpannableString.valueOf(p2)
        spanText.setSpan(span, 0, p2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvTermsOfUse.text = SpannableStringBuilder(p1).append(" ").append(spanText)
        val movementMethod = tvTermsOfUse.movementMethod
        // The span receives clicks only under LinkMovementMethod, so it is set here unless the
        // view already uses it.
        if (movementMethod == null || movementMethod !is LinkMovementMethod) {
            tvTermsOfUse.movementMethod = LinkMovementMethod.getInstance()
        }
        // onCreate calls this method twice, but the first call removes the message extra, so the
        // dialog appears only once per intent.
        val intent = intent
        val args = intent.extras
        if (null != args) {
            val message = args.getString(BaseActivity.ARG_MESSAGE, null)
            if (message != null) {
                intent.removeExtra(BaseActivity.ARG_MESSAGE)
                NotificationDialogFragment()
                        .message(message)
                        .show(supportFragmentManager)
            }
        }
    }

    /**
     * Decodes the background once and shares one blurred bitmap between the image views of both
     * pages.
     */
    private fun createBlurEffect() {
        val ivBackgroundUsername = findViewById<ImageView>(R.id.background_username_image_view)
        val ivBackgroundPasscode = findViewById<ImageView>(R.id.background_passcode_image_view)
        val originalBitmap = BitmapFactory.decodeResource(resources, R.drawable.login_background_image)
        val blurredBitmap = BlurBuilder.blur(this, originalBitmap, BlurBuilder.GradientColorFilter.DARK, BlurBuilder.BlurEffect.NORMAL)
        ivBackgroundUsername.setImageDrawable(BitmapDrawable(resources, blurredBitmap))
        ivBackgroundPasscode.setImageDrawable(BitmapDrawable(resources, blurredBitmap))
    }

    /**
     * Called only from the observer while a login is awaited; the payload's bundle decides which
     * login mode the result belongs to.
     */
    private fun loginFinished(payload: LoaderPayload?) {
        hideLoading()
        // Null when the payload or its data is missing, as for a username login, which passes no
        // bundle; only true counts as a passcode login below.
        val passcodeLogin = (payload?.data as Bundle?)?.getBoolean(ARG_PASSCODE_LOGIN, false)
        if (payload != null && payload.status == LoaderPayload.STATUS_OK) {
            hideKeyboard()
            // On passcode success, starts loading all app data, picks the main activity for the
            // current user (params may collect extras for it), clears the activities above it and
            // closes this screen.
            if (passcodeLogin == true) {
                AppDataLoader.instance.load(AppDataLoader.ALL)
                val params = Bundle()
                val mainActivity = getMainActivityClass(User.current, params)
                val intent = Intent(application, mainActivity)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtras(params)
                startActivity(intent)
                finish()
                return
            }
            // On username success, moves on to the password screen; this activity stays in the
            // back stack.
            startActivity(Intent(application, LoginPasswordActivity::class.java))
        } else {
            if (passcodeLogin == true) {
                NotificationDialogFragment()
                        .title(getString(R.string.app_name))
                        .message(getString(R.string.login_failed_invalid_passcode_message))
                        .show(supportFragmentManager)
            } else {
                // Null if the payload or its data is missing, and then no branch of the when
                // matches and no dialog appears; for example, a ConnectionException gives 0 and
                // shows the login-failed dialog.
                val loginErrorField = (payload?.data as Bundle?)?.getInt(ARG_LOGIN_FAILED)
                when (loginErrorField) {
                    // Posted to the same main looper after hideLoading's post, so the progress
                    // dialog is dismissed before this dialog shows.
                    LOGIN_FAILED -> mHandler.post { LoginFailedDialogFragment().show(supportFragmentManager, null) }
                    INVALID_USER_TYPE -> NotificationDialogFragment()
                            .title(getString(R.string.app_name))
                            .message(getString(R.string.invalid_user_type_message))
                            .show(supportFragmentManager)
                    TM_USER_TYPE -> NotificationDialogFragment()
                            .title(getString(R.string.app_name))
                            .message(getString(R.string.tm_user_error_message))
                            .show(supportFragmentManager)
                }
            }
        }
    }

    /**
     * Keys and codes shared with LoginUsernameOrPasscodeViewModel, which puts ARG_LOGIN_FAILED
     * with one of the three codes into every error payload.
     */
    companion object {
        const val ARG_PASSCODE_LOGIN = "passcodeLogin"
        const val ARG_VIEW_FLIPPER_INDEX = "viewFlipperIndex"
        private const val ARG_AWAITING_RESULT = "awaitingLoginResult"
        const val ARG_LOGIN_FAILED = "login_failed"
        const val INVALID_USER_TYPE = 1
        const val TM_USER_TYPE = 2
        const val LOGIN_FAILED = 0
    }
}
