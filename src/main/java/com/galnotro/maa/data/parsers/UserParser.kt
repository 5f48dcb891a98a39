/*
 * Reads a single User with plain Gson reflection and no custom adapters. Gson returns null at end
 * of input, which the nullable return allows.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.Gson
import com.galnotro.maa.data.User
import java.io.InputStream
import java.io.InputStreamReader

class UserParser : Parser<User>() {

    override fun parse(inputStream: InputStream, contentLength: Long): User? {
        return Gson().fromJson(InputStreamReader(inputStream), User::class.java)
    }

}
