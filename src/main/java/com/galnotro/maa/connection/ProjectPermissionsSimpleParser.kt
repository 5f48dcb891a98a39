/*
 * Converts an input stream into CommunityOrProjectPermissions with Gson, optionally letting the
 * supplied block extract the JSON text first.
 */
package com.galnotro.maa.connection

import com.google.gson.Gson
import com.galnotro.maa.data.toplink.Toplink.CommunityOrProjectPermissions

import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class ProjectPermissionsSimpleParser(private val block: ((inputStream: InputStream) -> String?)?) : (InputStream) -> CommunityOrProjectPermissions? {
    override operator fun invoke(inputStream: InputStream): CommunityOrProjectPermissions? {
        val json = block?.invoke(inputStream)
        // A non-null string from block is parsed instead of the stream; otherwise Gson reads the
        // stream directly.
        val reader = json?.let { StringReader(json) } ?: InputStreamReader(inputStream)
        return Gson().fromJson(reader, CommunityOrProjectPermissions::class.java)
    }
}
