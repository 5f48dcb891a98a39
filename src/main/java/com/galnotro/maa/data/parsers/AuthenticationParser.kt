package com.galnotro.maa.data.parsers

import com.google.gson.JsonParser
import com.galnotro.maa.data.User
import com.galnotro.maa.ui.AuthStateManager
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Reads a token response (access_token, refresh_token, expires_in, id_token) into a user: the user
 * and permissions come from the id token's claims, the tokens from the response.
 */
class AuthenticationParser : Parser<User>() {
    override fun parse(inputStream: InputStream, size: Long): User {
        val json = JsonParser.parseReader(InputStreamReader(inputStream)).asJsonObject
        fun string(name: String) = json.get(name)?.takeUnless { it.isJsonNull }?.asString

        val user = string("id_token")?.let { AuthStateManager.getUserFromToken(it) } ?: User()
        user.accessToken = string("access_token")
        user.refreshToken = string("refresh_token")
        user.expiresAt = string("expires_in")?.toLongOrNull()?.let { System.currentTimeMillis() + it * 1000 }
        return user
    }
}
