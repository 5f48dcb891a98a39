/*
 * Reads one JSON object of organization fields, keeps four of them and copies them onto the
 * current user, which is then saved. parse hands straight to parseOrganisationInfo, which walks
 * the object with a streaming JsonReader, so the body must start with an object. With no current
 * user the parsed values are dropped.
 */
package com.galnotro.maa.connection

import com.google.gson.stream.JsonReader
import com.galnotro.maa.data.User
import com.galnotro.maa.data.parsers.Parser
import java.io.InputStream
import java.io.InputStreamReader

class OrganisationInfoParser() : Parser<Unit>() {

    override fun parse(stream: InputStream, size: Long) {
        return parseOrganisationInfo(stream, size)
    }

    protected fun parseOrganisationInfo(inputStream: InputStream, size: Long) {
        val reader = JsonReader(InputStreamReader(inputStream))
        reader.beginObject()
        // Fields missing from the JSON stay null and still overwrite the user's stored values; a
        // body of only {"organizationName":"X"} clears the other three.
        var organizationId: String? = null
        var organization_name: String? = null
        var organization_country: String? = null
        var top_level_organization_id: String? = null
        while (reader.hasNext()) {
            when (reader.nextName()) {
                ORGANISATION_NAME -> {
                    organization_name = nextValueAsString(reader)
                }
                ORGANISATION_COUNTRY -> {
                    organization_country = nextValueAsString(reader)
                }
                ORGANISATION_ID -> {
                    organizationId = nextValueAsString(reader)
                }
                TOP_LEVEL_ORGANISATION_ID -> {
                    top_level_organization_id = nextValueAsString(reader)
                }
                else -> {
                    // Unknown keys must be skipped so the reader sits on the next name before
                    // nextName is called again.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        reader.close()
        User.getCurrent()?.apply {
            this.organizationId = organizationId
            this.organization_name = organization_name
            this.organization_country = organization_country
            this.top_level_organization_id = top_level_organization_id
            saveCurrent()
        }
    }

    companion object {
        private const val ORGANISATION_NAME = "organizationName"
        private const val ORGANISATION_COUNTRY = "organizationCountry"
        private const val ORGANISATION_ID = "organizationId"
        private const val TOP_LEVEL_ORGANISATION_ID = "topLevelOrganizationId"
    }
}
