/*
 * Function object reading a JSON array from the stream into an ArrayList of
 * Toplink.SessionTeamMember.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

object TeamMembersFunction : (InputStream) -> ArrayList<Toplink.SessionTeamMember> {

    override fun invoke(inputStream: InputStream) : ArrayList<Toplink.SessionTeamMember> {
        // The token keeps the element type, so Gson builds SessionTeamMember objects.
        val type = TeamMembersTypeToken().type

        return Gson().fromJson<ArrayList<Toplink.SessionTeamMember>>(InputStreamReader(inputStream), type)
    }
}
