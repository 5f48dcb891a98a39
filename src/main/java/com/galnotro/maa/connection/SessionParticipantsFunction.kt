/*
 * Function object that reads a JSON array from the stream into an ArrayList of Toplink.Member.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

object SessionParticipantsFunction : (InputStream) -> ArrayList<Toplink.Member> {

    override fun invoke(inputStream: InputStream) : ArrayList<Toplink.Member> {
        val type = SessionParticipantsTypeToken().type

        // Reading from a plain Reader, Gson throws if more text follows the array.
        return Gson().fromJson<ArrayList<Toplink.Member>>(InputStreamReader(inputStream), type)
    }
}
