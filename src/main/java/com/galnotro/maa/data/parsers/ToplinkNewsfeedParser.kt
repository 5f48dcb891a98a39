/*
 * Turns a JSON array of newsfeed items into NewsfeedObject instances, choosing the concrete class
 * of each polymorphic value from a tag in the JSON. parse registers three deserializers with Gson:
 * one picks the subclass of each feed item by type, one does the same for containers, and one
 * builds point content by mime_type. An element whose tag is missing, null or unknown becomes null
 * rather than an error, so the returned array can hold null entries.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.galnotro.maa.common.Utils
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type

class ToplinkNewsfeedParser : Parser<Array<Toplink.NewsfeedObject>>() {

    override fun parse(inputStream: InputStream, size: Long): Array<Toplink.NewsfeedObject> {
        // registerTypeAdapter matches only the exact registered type. When a deserializer hands a
        // value to context as a subclass such as Discussion, Gson uses its normal reflective
        // handling and does not call the same deserializer again.
        var news =
            GsonBuilder().registerTypeAdapter(Toplink.NewsfeedObject::class.java, FeedObjectDeserializer())
                .registerTypeAdapter(Toplink.Container::class.java, ContainerDeserializer())
                .registerTypeAdapter(Toplink.Point.Content::class.java, PointContentDeserializer())
                .create().fromJson<Array<Toplink.NewsfeedObject>>(
                InputStreamReader(inputStream),
                Array<Toplink.NewsfeedObject>::class.java
            )
        return news
    }

    class ContainerDeserializer : JsonDeserializer<Toplink.Container> {
        @Throws(JsonParseException::class)
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Toplink.Container? {
            val jsonObject = json.asJsonObject
            // Maps the type tag to a Container subclass: community, event, project or topic. Any
            // other tag yields null.
            if (jsonObject.has("type")) {
                val typeName = jsonObject["type"]
                if (typeName.isJsonNull) return null
                val type = when (typeName.asString) {
                    "community" -> Toplink.Community::class.java
                    "event" ->Toplink.Event::class.java
                    "project" -> Toplink.Project::class.java
                    "topic" -> Toplink.Topic::class.java
                    else -> return  null
                }
                return context.deserialize<Toplink.Container>(jsonObject, type)
            }
            return null
        }
    }

    class FeedObjectDeserializer : JsonDeserializer<Toplink.NewsfeedObject> {
        @Throws(JsonParseException::class)
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Toplink.NewsfeedObject? {
            val jsonObject = json.asJsonObject
            // point becomes a Discussion and knowledge becomes an Article; other tags yield null.
            if (jsonObject.has("type")) {
                val typeName = jsonObject["type"]
                if (typeName.isJsonNull) return null
                val type = when (typeName.asString) {
                    "point" -> Toplink.Discussion::class.java
                    "knowledge" -> Toplink.Article::class.java
                    else -> return null
                }
                return context.deserialize<Toplink.NewsfeedObject>(jsonObject, type)
            }
            return null
        }
    }

    class PointContentDeserializer : JsonDeserializer<Toplink.Point.Content> {
        @Throws(JsonParseException::class)
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Toplink.Point.Content? {
            val jsonObject = json.asJsonObject
            if (jsonObject.has("mime_type")) {
                val mimeElement = jsonObject["mime_type"]
                if (mimeElement.isJsonNull) return null
                val mime = mimeElement.asString
                // The content keeps its mime_type, and its body is filled only for the two mime
                // types below.
                val content = Toplink.Point.Content()
                content.mime_type = mime;
                when (mime) {
                    "toplink/project" -> {
                        val projectBody = jsonObject["body"]
                        // The body may be a JSON object or a string holding JSON text, which is
                        // then parsed a second time. A missing or null body leaves body unset.
                        if (projectBody != null && projectBody.isJsonObject)
                            // A fresh Gson is used, so the deserializers registered in parse do
                            // not apply inside the body.
                            content.body = Gson().fromJson(projectBody, Toplink.Project::class.java)
                        else if (projectBody != null && !projectBody.isJsonNull)
                            content.body = Gson().fromJson(projectBody.asString, Toplink.Project::class.java)
                    }
                    "toplink/session" -> {
                        val sessionBody = jsonObject["body"]
                        // The element is tried first. If that throws, it is read as a string of
                        // JSON text. A second failure is only logged, and the content is returned
                        // without a body.
                        try {
                            content.body = Gson().fromJson(sessionBody, Toplink.Session::class.java)
                        } catch (e: Throwable) {
                            try {
                            content.body = Gson().fromJson(sessionBody.asString, Toplink.Session::class.java)
                            } catch (e2: Throwable) {
                                Utils.printStackTrace(e2)
                            }
                        }
                    }
                    else -> {
                        // Any other mime type drops the whole content, not just its body.
                        return null
                    }
                }
                return content
            }
            return null
        }
    }

}
