/*
 * Parses a JSON array of organizations and appends them to the caller's list instead of returning
 * a value.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink.Organization

import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

class PlatformOrganizationsParser(private val organizations: ArrayList<Organization>) : Parser<Unit>() {
    override fun parse(inputStream: InputStream, size: Long) {
        val gson = Gson()
        val inputStreamReader = InputStreamReader(inputStream)
        val listType = PlatformOrganizationsTypeToken().type
        val parsedOrganizations = gson.fromJson<ArrayList<Organization>>(inputStreamReader, listType)
        // The list is never cleared here, so each parse adds to whatever entries are already in
        // it.
        organizations.addAll(parsedOrganizations)
    }
}
