/*
 * Parses a search response into Toplink.Search.Result, rebuilding each entry of data from its
 * metadata. ToplinkSearchDeserializer picks the document class from metadata.type and is also used
 * by ToplinkSearchTrendingParser. Entries that it rejects become nulls, which parse strips before
 * returning.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type

class ToplinkSearchParser : Parser<Toplink.Search.Result>() {
    override fun parse(inputStream: InputStream, contentLength: Long): Toplink.Search.Result {
        val result = GsonBuilder()
                .registerTypeAdapter(Toplink.Search.Object::class.java, ToplinkSearchDeserializer())
                .create().fromJson(InputStreamReader(inputStream), Toplink.Search.Result::class.java)
        // The unchecked cast lets a set holding null reach removeAll on a list typed as non-null.
        // Every null entry goes, so [a, null, b] becomes [a, b].
        result.data?.removeAll(setOf<Toplink.Search.Object?>(null) as Set<Toplink.Search.Object>)
        return result
    }


    class ToplinkSearchDeserializer : JsonDeserializer<Toplink.Search.Object> {

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Toplink.Search.Object? {
            val jsonObject = json.asJsonObject
            // Metadata is read first because its type decides how "document" is parsed.
            val metadata = context.deserialize<Toplink.Search.Metadata>(jsonObject.get("metadata"), Toplink.Search.Metadata::class.java)
            // The when covers every enum constant, so only a null type reaches the return null.
            // Note that insightArea maps to Topic.
            val clazz = metadata.type?.let {
                when (it) {
                    Toplink.Search.Object.Type.article -> Toplink.Article::class.java
                    Toplink.Search.Object.Type.community -> Toplink.Community::class.java
                    Toplink.Search.Object.Type.document -> Toplink.Document::class.java
                    Toplink.Search.Object.Type.event -> Toplink.Event::class.java
                    Toplink.Search.Object.Type.insightArea -> Toplink.Topic::class.java
                    Toplink.Search.Object.Type.member -> Toplink.Member::class.java
                    Toplink.Search.Object.Type.project -> Toplink.Project::class.java
                    Toplink.Search.Object.Type.organization -> Toplink.Organization::class.java
                    Toplink.Search.Object.Type.session -> Toplink.Session::class.java
                }
            } ?: return null
            // A missing "document" key gives a null document while the object keeps its metadata.
            val document = context.deserialize<Toplink.Search.Document?>(jsonObject.get("document"), clazz)
            return Toplink.Search.Object(metadata, document)
        }
    }
}
