/*
 * Runs sign-in through AppAuth's authorization-code flow and shows the dialogs that come with
 * logging out. onCreate takes one of three paths: a logout dialog for ACTION_LOGOUT, a
 * notification dialog that leads to login when it closes, or login right away through showLogin.
 * showLogin opens the main screen if a saved auth state loads. Otherwise it fetches the issuer
 * configuration, sets a new shared AuthState and starts the browser request through launcher. The
 * launcher callback exchanges the code for tokens, checks the user's permissions, and then either
 * opens the main screen or broadcasts a forced logout.
 */
package com.galnotro.maa.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.whenStarted
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.getMainActivityClass
import com.galnotro.maa.common.print
import com.galnotro.maa.connection.AuthServiceManager
import com.galnotro.maa.connection.EventsConnectionManager
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.connection.ToplinkServiceManager
import com.galnotro.maa.data.AppDataLoader
import com.galnotro.maa.data.User
import com.galnotro.maa.ui.fragments.dialogs.LogoutDialogFragment
import com.galnotro.maa.ui.fragments.dialogs.NotificationDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse

class AuthActivity : BaseActivity() {
    /**
     * Set only on the non-logout path of onCreate, so onDestroy checks isInitialized before
     * disposing it.
     */
    private lateinit var authService: AuthorizationService
    /**
     * Registered as a property initializer so the registration happens before the activity starts,
     * as the Activity Result API requires.
     */
    private val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            // Only RESULT_OK results are handled; a cancelled browser flow does nothing and leaves
            // this activity open.
            val data = result.data
            if (data != null) {
                val resp = AuthorizationResponse.fromIntent(data)
                val ex = AuthorizationException.fromIntent(data)
                // One of resp and ex is normally null, and update records whichever is set; if no
                // shared AuthState exists, the result is dropped.
                AuthStateManager.authState?.update(resp, ex)
                lifecycleScope.launch(Dispatchers.IO) {
                    if (resp != null) {
                        authService.performTokenRequest(resp.createTokenExchangeRequest()) { tokenResponse: TokenResponse?, authException: AuthorizationException? ->
                            AuthStateManager.authState?.update(tokenResponse, authException)
                            // Saved after the token update so the stored state includes the new
                            // tokens or the error.
                            AuthStateManager.saveAuthState()

                            // The result is compared with == true, so a null result counts as
                            // failure just like false.
                            val resultIntent = AuthStateManager.authRun(this@AuthActivity) {
                                val user = AuthStateManager.getUserFromToken(it!!)
                                val permissions = user?.userMePermissions?.permissions
                                // A null user also gives null permissions, so it takes the same
                                // error path as an empty permission list.
                                val errorMessage = if (permissions.isNullOrEmpty())
                                    App.instance.getString(R.string.empty_permissions)
                                else {
                                    user?.saveCurrent()
                                    try {
                                        // Failures here and in the portal token fetch are printed
                                        // and swallowed so they never block a sign-in that passed
                                        // the permission check.
                                        EventsServiceManager.instance.getCurrentEvent()?.save()
                                    } catch (e: Exception){
                                        e.print()
                                    }
                                    // As after the password sign-in, the portal's token is fetched too.
                                    try {
                                        ToplinkServiceManager.instance.getAccessToken()
                                    } catch (e: Exception) {
                                        e.print()
                                    }
                                    null
                                }

                                if (errorMessage == null) {
                                    true
                                } else {
                                    // Broadcasts a forced logout with the message; no navigation
                                    // happens for this result.
                                    forceLogout(errorMessage)
                                    false
                                }
                            }
                            if (resultIntent == true)
                                lifecycleScope.launch(Dispatchers.Main) {
                                    // All app data is loaded before the main screen opens.
                                    AppDataLoader.instance.load(AppDataLoader.ALL)
                                    val extras = Bundle()

                                    // getMainActivityClass may add entries to extras, and they are
                                    // passed on to the started activity.
                                    val targetClass = getMainActivityClass(User.current, extras)
                                    val intent = Intent(this@AuthActivity, targetClass).apply {
                                        // NEW_TASK with CLEAR_TASK removes this activity and any
                                        // older back stack, so Back cannot return to login.
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        putExtras(extras)
                                    }
                                    startActivity(intent)
                                    finish()
                                }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras

        // The logout path never creates authService, so login cannot be started from this
        // instance.
        if (intent.action == ACTION_LOGOUT)
            logout(extras?.getString(ARG_FORCE_LOGOUT_MESSAGE))
        else {
            authService = AuthorizationService(this)
            // With a message, login is deferred: return skips showLogin, and
            // LogoutNotificationDialogFragment.onCLose calls it when the dialog closes.
            extras?.getString(ARG_MESSAGE)?.also {
                lifecycleScope.launch {
                    // whenStarted suspends until the activity is started, so the fragment
                    // transaction is not committed too early.
                    whenStarted {
                        LogoutNotificationDialogFragment().message(it).show(supportFragmentManager, null)
                    }
                }
                return
            }
            showLogin(this)
        }
    }

    override fun onDestroy() {
        if (::authService.isInitialized) authService.dispose()
        super.onDestroy()
    }

    private fun logout(message: String? = null) {
        lifecycleScope.launch {
            // The dialog is shown once the activity is started.
            whenStarted {
                LogoutDialogFragment().apply {
                    arguments?.putString(ARG_MESSAGE, message)
                }.show(supportFragmentManager, null)
            }
        }
    }

    class LogoutNotificationDialogFragment : NotificationDialogFragment() {
        override fun onCLose() {
            activity?.let {
                // The cast assumes the dialog is hosted by an AuthActivity.
                showLogin(it as AuthActivity)
            }
        }
    }

    companion object {
        private fun showLogin(activity: AuthActivity) {
            // A stored auth state skips a new authorization and goes straight to the main screen.
            if (AuthStateManager.loadAuthState() != null) {
                val extras = Bundle()

                val targetClass = getMainActivityClass(User.current, extras)
                val intent = Intent(activity, targetClass).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    putExtras(extras)
                }

                activity.startActivity(intent)
                activity.finish()
            } else {
                AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse("${EventsConnectionManager.fwsUrl}/authentication/v1/sso")) { serviceConfiguration: AuthorizationServiceConfiguration?, ex: AuthorizationException? ->
                    // The login only goes on when no error was reported by print()
                    val filterResult = ex?.print() != null
                    serviceConfiguration?.also {
                        if (!filterResult) {
                            // Replaces the shared AuthState so the launcher callback updates the
                            // state built from this configuration.
                            AuthStateManager.authState = AuthState(it)
                            val clientId = AuthServiceManager.CLIENT_ID
                            val redirectUri =
                                Uri.parse("${activity.getString(R.string.toplink_auth_scheme)}://oauth2redirect")
                            val task = AuthorizationRequest.Builder(
                                it, clientId, ResponseTypeValues.CODE, redirectUri
                            )
                                .setScopes("openid", "email", "profile", "api")
                                .build()

                            // Needs activity.authService, which onCreate only creates on the
                            // non-logout path.
                            activity.launcher.launch(activity.authService.getAuthorizationRequestIntent(task))
                        }
                    }
                }
            }
        }

        fun forceLogout(message: String) {
            // Uses the application context, so this can be called from background callbacks
            // without holding an activity.
            val intent = Intent(ACTION_LOGOUT).putExtra(ARG_FORCE_LOGOUT_MESSAGE, message)
            LocalBroadcastManager.getInstance(App.instance).sendBroadcast(intent)
        }
    }
}
