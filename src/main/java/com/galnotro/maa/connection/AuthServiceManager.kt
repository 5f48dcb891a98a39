/*
 * Exchanges credentials for a signed-in User at the token endpoint, keeps that user as the current
 * one, and sends a local logout broadcast when a session can't be kept. Token requests are JSON
 * bodies that hold the companion's client id and secret, a grantType and the grant's own fields,
 * and their replies are read by AuthenticationParser. refreshAccessToken renews an existing
 * session. authenticate backs the three sign-in entry points. Callers reach the shared instance in
 * the companion, whose credentials are decoded once when the companion is first initialised.
 */
package com.galnotro.maa.connection

import android.content.Intent
import android.util.Base64

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.common.Key
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.User
import com.galnotro.maa.data.parsers.AuthenticationParser
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.parsers.SimpleParser
import com.galnotro.maa.ui.BaseActivity

import java.net.HttpURLConnection

import kotlin.jvm.JvmStatic

class AuthServiceManager : BaseConnectionManager() {
    /**
     * Renews the current user's session and does nothing when no user is current. Any of these
     * leads to a forced logout: no refresh token, a null parse result, an HTTP 401 reply, or a
     * refreshed user without permissions. Other exceptions are caught and printed, and the stored
     * user stays as it was.
     */
    @Throws(ConnectionException::class)
    fun refreshAccessToken() {
        try {
            val user = User.current
            if (user != null) {
                if (user.refreshToken == null) {
                    val res = App.instance.getString(R.string.logout_message_no_refresh_token)
                    forceLogout(res, "token expiration")
                    return
                }
                // Same endpoint as authenticate; the refresh_token grant trades the stored refresh
                // token for a newly parsed user.
                val url: String = BaseConnectionManager.Url.Companion.from(FWSEndpoints.AUTHENTICATION_OAUTH2_ENDPOINT).toString()
                val params: Map<String, String?> = mapOf(
                    "clientId" to CLIENT_ID,
                    "clientSecret" to CLIENT_SECRET,
                    "grantType" to "refresh_token",
                    "refreshToken" to user.refreshToken
                )
                val payload: String = Gson().toJson(params).toString()
                val u =
                    post(url, payload, AuthenticationParser()) as User?
                if (u == null) {
                    forceLogout(
                        "You have been disconnected due to a server error. Please log in again",
                        "token expiration"
                    )
                } else {
                    // Copies the organization, permission and follow fields from the previous user
                    // onto the refreshed one before saveCurrent stores it, so those values survive
                    // the token swap.
                    u.organizationId = user.organizationId
                    u.organization_name = user.organization_name
                    u.organization_country = user.organization_country
                    u.primary_organization = user.primary_organization
                    u.primary_organization_community_name = user.primary_organization_community_name
                    u.permissions = user.permissions
                    u.followedTopicsIds = user.followedTopicsIds
                    u.followedCommunitiesIds = user.followedCommunitiesIds
                    u.top_level_organization_id = user.top_level_organization_id
                    u.hasBilateralAccess = user.hasBilateralAccess
                    u.saveCurrent()

                    // Comes after saveCurrent, so the newly stored user is already current when it
                    // runs.
                    EventsServiceManager.instance.getMe()

                    // Log out when the refreshed user has missing or empty permissions
                    if (u.userMePermissions == null || u.userMePermissions?.permissions == null || u.userMePermissions?.permissions?.isEmpty() == true) {
                        val res = App.instance.getString(R.string.empty_permissions)
                        forceLogout(res, "empty permissions")
                        return
                    }
                }
            }
        } catch (e: ConnectionException) {
            Utils.printStackTrace(e)
            // A 401 alone is read as the refresh token being refused. Any other connection error
            // is printed and the user stays signed in.
            if (e.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                val res = App.instance.getString(R.string.logout_message_no_refresh_token)
                forceLogout(res, "token expiration")
            }
        } catch (e: Exception) {
            Utils.printStackTrace(e)
        }
    }

    /**
     * Signs in through the token endpoint with the given grant and keeps the user as the current
     * one.
     */
    @Throws(ConnectionException::class)
    private fun authenticate(grantType: String, vararg params: Pair<String, String>): User? {
        val url = Url.from(FWSEndpoints.AUTHENTICATION_OAUTH2_ENDPOINT).toString()
        // The spread adds the grant's own pairs after the shared ones. For example,
        // authenticateWithPassword sends clientId, clientSecret, grantType "password", username
        // and password.
        val payload = Gson().toJson(mapOf("clientId" to CLIENT_ID, "clientSecret" to CLIENT_SECRET, "grantType" to grantType, *params))
        // A null parse result is returned as is and nothing is stored.
        return (post(url, payload, AuthenticationParser()) as User?)?.also { it.saveCurrent() }
    }

    @Throws(ConnectionException::class)
    fun authenticateWithPassword(username: String, password: String) =
        authenticate("password", "username" to username, "password" to password)

    @Throws(ConnectionException::class)
    fun authenticateWithPasscode(passcode: String) = authenticate("passcode", "passcode" to passcode)

    @Throws(ConnectionException::class)
    fun authenticatePasswordless(authenticationToken: String) =
        authenticate("passwordless", "token" to authenticationToken)

    /**
     * Looks the username up and keeps the account found as the "tempUser" the password screen
     * shows.
     */
    @Throws(ConnectionException::class)
    fun getAuthenticationToken(username: String) {
        val url = Url.from(FWSEndpoints.AUTHENTICATION_VERIFY_ENDPOINT).toString()
        // The result is saved under Key.TEMP_USER, not as the current user. A null result saves
        // nothing.
        val payload = Gson().toJson(mapOf("username" to username))
        (post(url, payload, SimpleParser(User::class.java)) as User?)?.save(Key.TEMP_USER)
    }

    /**
     * Asks for a sign-in link by e-mail; true once the server accepted it.
     */
    @Throws(ConnectionException::class)
    fun sendMagicEmail(email: String): Boolean {
        val url = Url.from(FWSEndpoints.AUTHENTICATION_PASSWORDLESS_ENDPOINT).toString()
        // The DummyParser result is ignored. The method has no false path: it returns true unless
        // post throws.
        post(url, Gson().toJson(mapOf("email" to email)), Parser.DummyParser())
        return true
    }

    /**
     * Sends ACTION_LOGOUT with the message as a local broadcast inside the app. The type argument
     * is not put into the intent.
     */
    private fun forceLogout(message: String, type: String) {
        val intent: Intent = Intent(BaseActivity.Companion.ACTION_LOGOUT)
        intent.putExtra(BaseActivity.Companion.ARG_FORCE_LOGOUT_MESSAGE, message)
        LocalBroadcastManager.getInstance(App.instance).sendBroadcast(intent)
    }

    companion object {
        /**
         * Single shared manager, created along with the companion.
         */
        @JvmStatic
        val instance: AuthServiceManager = AuthServiceManager()

        // Client credentials are provided Base64-encoded
        private fun getClientId(): String {
            // Decodes the bytes from the native getter and turns them into a String with Kotlin's
            // default UTF-8 charset.
            return String(
                Base64.decode(
                    EventsConnectionManager.getNativeProdClientId(),
                    Base64.DEFAULT
                )
            )
        }

        private fun getClientSecret(): String {
            return String(
                Base64.decode(
                    EventsConnectionManager.getNativeProdClientSecret(),
                    Base64.DEFAULT
                )
            )
        }

        /**
         * Both values are computed once, at companion initialisation, and reused for every token
         * request.
         */
        val CLIENT_ID: String = getClientId()
        val CLIENT_SECRET: String = getClientSecret()
    }
}
