/*
 * Keeps the AppAuth AuthState in memory and stores it as JSON in private shared preferences.
 * authRun refreshes the tokens, then compares the id token last stored on disk with the fresh one.
 * When they differ, it either masquerades again for the delegate or rebuilds the current user from
 * the new token's claims. It then passes the delegate or fresh id token to the caller's block.
 * loadAuthState has to fill authState first: while it is null, authRun only disposes the service
 * and returns null.
 */
package com.galnotro.maa.ui

import android.content.Context
import com.auth0.android.jwt.JWT
import com.galnotro.maa.App
import com.galnotro.maa.R
import com.galnotro.maa.common.print
import com.galnotro.maa.common.toArrayList
import com.galnotro.maa.connection.EventsServiceManager
import com.galnotro.maa.data.User
import com.galnotro.maa.data.UserMePermissions
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationService

object AuthStateManager {

    private const val AUTH = "AUTH"
    private const val AUTH_STATE = "AUTH_STATE"
    /**
     * Null until loadAuthState or a caller sets it; saveAuthState with null writes a null string,
     * which SharedPreferences treats as removing the key.
     */
    var authState: AuthState? = null

    fun loadAuthState(): AuthState? {
        authState =
            App.instance.getSharedPreferences(AUTH, Context.MODE_PRIVATE).getString(AUTH_STATE, null)
                ?.let { AuthState.jsonDeserialize(it) }
        return authState
    }

    fun saveAuthState() {
        App.instance.getSharedPreferences(AUTH, Context.MODE_PRIVATE).edit()
            .putString(AUTH_STATE, authState?.jsonSerializeString()).apply()
    }

    /**
     * Reads the state persisted on disk, not the in-memory authState, so it yields the id token as
     * it stood before the next saveAuthState.
     */
    private val oldToken: String?
        get() = App.instance.getSharedPreferences(AUTH, Context.MODE_PRIVATE).getString(AUTH_STATE, null)
            ?.let {
                AuthState.jsonDeserialize(it)
            }?.idToken

    @JvmName("authRunIn")
    fun <T> authRun(context: Context, block: (String?) -> T?): T? = context.authRun(block)

    fun <T> Context.authRun(block: (String?) -> T?): T? {
        val authService = AuthorizationService(this)
        var result: T? = null
        //get current user
        val user = User.getCurrent()
        var delegateIdToken: String? = user?.delegateIdToken

        // If authState is null the safe call yields null, the elvis branch disposes the service,
        // and result stays null.
        authState?.performActionWithFreshTokens(authService, { accessToken, idToken, ex ->
            authService.dispose()
            // Both failure branches force a logout and leave the callback without calling block,
            // so result stays null.
            val newToken = when {
                ex != null -> {
                    print(ex)
                    //when any server side error occurs logout user with forcing without any server checks
                    AuthActivity.forceLogout(
                        this@authRun.getString(R.string.force_logout_server_error)
                    )

                    return@performActionWithFreshTokens
                }
                idToken == null -> {
                    //when any server side error occurs logout user with forcing without any server checks
                    AuthActivity.forceLogout(
                        this@authRun.getString(R.string.force_logout_server_error)
                    )

                    return@performActionWithFreshTokens
                }
                else -> idToken
            }

            // Reading before saving captures the previous token; e.g. stored A and fresh B give
            // currentToken A and persist B, so a later call with B again skips the user rebuild.
            // Locking on the Context keeps this read and save from interleaving between callbacks
            // that share it.
            val currentToken = synchronized(this@authRun) {
                val oldToken = oldToken
                saveAuthState()
                return@synchronized oldToken
            }

            // A null currentToken (nothing stored yet) or an unchanged token skips both the
            // masquerade and the user rebuild.
            if (currentToken != null && currentToken != newToken) {
                if (delegateIdToken != null) {
                    try {
                        val masqueradeUser =
                            EventsServiceManager.instance.masquerade(user?.id, newToken!!)
                        // A null masquerade result clears delegateIdToken, so block then receives
                        // newToken instead; a thrown exception keeps the old delegate token.
                        delegateIdToken = masqueradeUser?.delegateIdToken
                    } catch (ex: Exception) {
                        print(ex)
                    }
                } else {
                    //get user and permissions from new token and save it as current user
                    val userFromToken = getUserFromToken(newToken!!)?.also {
                        //restore permissions from the current user
                        it.permissions = user?.permissions
                        // Permissions are copied from the previous user before saving, so the
                        // saved user keeps them even though its userMePermissions come from the
                        // new token.
                        it.saveCurrent()
                    }

                    //force logout if user has empty permissions
                    if (userFromToken?.userMePermissions?.permissions.isNullOrEmpty()) {
                        AuthActivity.forceLogout(
                            App.instance.getString(R.string.empty_permissions)
                        )
                    }
                }
            }

            // The delegate token wins when present; result is whatever this assignment has set by
            // the time authRun returns.
            result = block(delegateIdToken ?: newToken)
        }) ?: authService.dispose()

        return result
    }

    /**
     * Builds a User from the JWT's "user" claim and fills in picture, tokens and claim
     * permissions; returns null when the claim is missing or any step throws.
     */
    fun getUserFromToken(idToken: String): User? {
        return try {
            val jwt = JWT(idToken)

            //extract user object from token
            jwt.getClaim("user").asObject(User::class.java)?.let {
                // A guest token without an id gets the fixed id "guest".
                if (it.id == null && it.roles?.contains("event_guest") == true) {
                    it.id = "guest"
                }
                //extract avatar from token
                it.picture = jwt.getClaim("picture").asObject(String::class.java)

                // Gateway requests send the access token of the current user (the signed-in one when
                // acting for a delegator).
                it.accessToken = authState?.accessToken ?: User.current?.accessToken
                // The refresh token comes only from authState, with no fallback to the current
                // user.
                it.refreshToken = authState?.refreshToken

                //extract unsafe notation permissions to old userMe permissions object
                it.userMePermissions = UserMePermissions(
                    jwt.getClaim("permissions").asObject(Array<String>::class.java)?.toArrayList()
                )

                it
            }
        } catch (ex: Exception) {
            print(ex)
            // Malformed tokens and claim conversion errors are printed and reported as null
            // instead of thrown.
            null
        }
    }

}
