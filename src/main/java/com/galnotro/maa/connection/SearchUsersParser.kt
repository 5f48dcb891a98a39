/*
 * Reads a JSON array of users into ArrayList<MasqueradeUser>. The TypeToken supplies the generic
 * type that erasure would drop from a Class literal.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.MasqueradeUser
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

internal class SearchUsersParser : Parser<ArrayList<MasqueradeUser>>() {
    override fun parse(inputStream: InputStream, contentLength: Long): ArrayList<MasqueradeUser> =
        Gson().fromJson(InputStreamReader(inputStream), SearchUsersTypeToken().type)
}
