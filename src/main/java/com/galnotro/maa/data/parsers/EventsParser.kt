/*
 * Turns a JSON array of tagged event wrappers into Event and Session objects and keeps them in
 * events. Each wrapper has a type string, event or session, and a data object. Deserializer picks
 * the class from type and lets Gson read data, while Serializer writes the same shape back out.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import com.galnotro.maa.data.toplink.Toplink.BaseEvent
import com.galnotro.maa.data.toplink.Toplink.Event
import com.galnotro.maa.data.toplink.Toplink.Session
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type

/**
 * This parser parses events.
 *
 * The response is a list of [Event]s.
 *
 * */
class EventsParser : Parser<ArrayList<BaseEvent>>() {

    val events = ArrayList<BaseEvent>()

    override fun parse(inputStream: InputStream, size: Long): ArrayList<BaseEvent>? {
        val type = object : TypeToken<ArrayList<BaseEvent>>() {}.type
        val gson = GsonBuilder()
                .registerTypeAdapter(BaseEvent::class.java, Deserializer())
                .create()
        var parsedEvents = (gson.fromJson(InputStreamReader(inputStream), type) as? ArrayList<BaseEvent>)
        // An empty array becomes null, so a null result means nothing usable was read, whether the
        // body was empty or [].
        parsedEvents = parsedEvents?.takeIf { it.isNotEmpty() }
        parsedEvents?.let {
            // events is never cleared, so it accumulates across parse calls on one instance.
            events.addAll(it)
        }
        return parsedEvents
    }

    class Serializer : JsonSerializer<BaseEvent> {
        override fun serialize(src: BaseEvent?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
            val jsonObject = JsonObject()
            val (type, eventClass) = if (src is Event)
                "event" to Event::class.java
            else if (src is Session)
                "session" to Session::class.java
            else
                null to null
            // Any other BaseEvent type yields an empty object {}.
            type?.apply {
                jsonObject.addProperty("type", this)
                jsonObject.add("data", context?.serialize(src, eventClass))
            }
            return jsonObject
        }
    }

    class Deserializer : JsonDeserializer<BaseEvent> {
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): BaseEvent? {
            return json?.asJsonObject?.let {
                // For example, {"type":"session","data":{...}} has its data read as a Session.
                val eventDataClass = when (it["type"].asString) {
                    "event" -> Event::class.java
                    "session" -> Session::class.java
                    else -> null
                }
                // An unknown type string makes this element null.
                eventDataClass?.let {
                    context?.deserialize(json.asJsonObject["data"].asJsonObject, eventDataClass)
                }
            }
        }
    }
}
