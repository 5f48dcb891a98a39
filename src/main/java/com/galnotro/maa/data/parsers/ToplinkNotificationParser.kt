/*
 * Turns a JSON array of notifications into Toplink.Notification objects through Gson with custom
 * deserializers, two of them taken from ToplinkNewsfeedParser. NotificationDeserializer reads the
 * top-level "resourceType", picks a concrete class for the nested "resource" object and passes the
 * remaining fields to getNotificationFromJsonObject. ResourceDeserializer runs wherever Gson meets
 * the declared type Toplink.Notification.Resource. It picks a class from "resourceType" or, if
 * that key is absent, from a lowercase "type". Neither deserializer keeps state, so a new Gson per
 * call shares nothing between parses.
 */
package com.galnotro.maa.data.parsers

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type

class ToplinkNotificationParser : Parser<Array<Toplink.Notification>>() {

    /**
     * Gson is built on each call, with one adapter per registered type. Any element that
     * NotificationDeserializer rejects by returning null stays in the returned array as a null
     * entry.
     */
    override fun parse(inputStream: InputStream, contentLength: Long): Array<Toplink.Notification> = GsonBuilder()
            .registerTypeAdapter(Toplink.Container::class.java, ToplinkNewsfeedParser.ContainerDeserializer())
            .registerTypeAdapter(Toplink.Notification::class.java, NotificationDeserializer())
            .registerTypeAdapter(Toplink.Notification.Resource::class.java, ResourceDeserializer())
            .registerTypeAdapter(Toplink.Point.Content::class.java, ToplinkNewsfeedParser.PointContentDeserializer())
            .create()
            .fromJson(InputStreamReader(inputStream), Array<Toplink.Notification>::class.java)


    class NotificationDeserializer : JsonDeserializer<Toplink.Notification> {

        companion object {
            /**
             * Missing "acknowledged" or "seen" become false, and missing "to", "from" and
             * "aggregators" stay null. The nested members go through the context, so any adapter
             * registered for Toplink.Member also applies to them.
             */
            fun getNotificationFromJsonObject(context: JsonDeserializationContext, jsonObject: JsonObject,
                                              resourceType: Toplink.Notification.ResourceType,
                                              resource: Toplink.Notification.Resource?): Toplink.Notification {
                return Toplink.Notification().apply {
                    this.resourceType = resourceType
                    id = jsonObject.get("id")?.asString
                    name = jsonObject.get("text")?.asString
                    // The label is needed because the bare name resource refers to the parameter,
                    // which would shadow the notification's property.
                    this@apply.resource = resource
                    acknowledged = if (jsonObject.has("acknowledged")) jsonObject.get("acknowledged").asBoolean else false
                    seen = if (jsonObject.has("seen")) jsonObject.get("seen").asBoolean else false

                    to = if (jsonObject.has("to")) context.deserialize(jsonObject.get("to"), Toplink.Member::class.java) else null
                    from = if (jsonObject.has("from")) context.deserialize(jsonObject.get("from"), Toplink.Member::class.java) else null

                    actionType = jsonObject.get("actionType")?.asString
                    creationDate = jsonObject.get("creationDate")?.asString
                    source = jsonObject.get("source")?.asString

                    aggregators = if (jsonObject.has("aggregators")) context.deserialize(jsonObject.get("aggregators"), Array<Toplink.Member>::class.java) else null
                }
            }
        }

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Toplink.Notification? {
            val jsonObject = json.asJsonObject

            // A missing or JSON-null "resourceType" rejects the whole notification rather than
            // giving it the Unknown type.
            val notificationResourceType: String = jsonObject.get("resourceType")?.takeUnless { it.isJsonNull }?.asString
                    ?: return null

            // Stays Unknown only for a string that matches no branch and does not contain
            // "Bilateral", and then the resource class is null.
            var resourceType = Toplink.Notification.ResourceType.Unknown
            // Each branch sets the enum and returns the class used for "resource". "SessionList"
            // gets its own type but no class, so its resource is always null.
            val clazz: Class<*>? = when (notificationResourceType) {
                "Bilateral" -> {
                    resourceType = Toplink.Notification.ResourceType.Bilateral
                    Toplink.BilateralSession::class.java
                }
                "Engagement" -> {
                    resourceType = Toplink.Notification.ResourceType.Engagement
                    Toplink.ProjectEngagement::class.java
                }
                "Community" -> {
                    resourceType = Toplink.Notification.ResourceType.Community
                    Toplink.Community::class.java
                }
                "Point" -> {
                    resourceType = Toplink.Notification.ResourceType.Point
                    Toplink.Discussion::class.java
                }
                "User" -> {
                    resourceType = Toplink.Notification.ResourceType.User
                    Toplink.Member::class.java
                }
                "Event" -> {
                    resourceType = Toplink.Notification.ResourceType.Event
                    Toplink.Event::class.java
                }
                "Session" -> {
                    resourceType = Toplink.Notification.ResourceType.Session
                    Toplink.Session::class.java
                }
                "SessionList" -> {
                    resourceType = Toplink.Notification.ResourceType.SessionList
                    null
                }
                // any other type naming a bilateral is treated as one
                else -> (if (notificationResourceType.contains("Bilateral")) {
                    // For example, "BilateralRequest" lands here because it contains the
                    // substring, but "bilateral" does not, since contains is case-sensitive.
                    resourceType = Toplink.Notification.ResourceType.Bilateral
                    Toplink.BilateralSession::class.java
                } else {
                    null
                })
            }

            // A resource is built only when a class was chosen and "resource" is a JSON object. A
            // string, array or null there gives null. The concrete class is passed, so that
            // class's handling applies, not ResourceDeserializer.
            val resource = clazz?.let {
                jsonObject.get("resource")?.takeIf { it is JsonObject }
                        ?.let { context.deserialize<Toplink.Notification.Resource?>(it, clazz) }
            }

            return getNotificationFromJsonObject(context, jsonObject, resourceType, resource)
        }
    }

    /**
     * Resolves a Resource value from fields inside the object itself, since the declared type
     * alone does not say which subclass to build.
     */
    class ResourceDeserializer : JsonDeserializer<Toplink.Notification.Resource> {

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext):
                Toplink.Notification.Resource? {

            val jsonObject = json.asJsonObject

            // When both keys are present, "resourceType" wins and "type" is never read. A
            // JSON-null "resourceType" returns null without falling back to "type".
            if (jsonObject.has("resourceType")) {
                val element = jsonObject.get("resourceType").takeUnless { it.isJsonNull } ?: return null
                // Same mapping as NotificationDeserializer minus "SessionList", which has no
                // branch here and, lacking "Bilateral", yields null.
                return when (element.asString) {
                    "Bilateral" -> context.deserialize<Toplink.Notification.Resource?>(json, Toplink.BilateralSession::class.java)
                    "Engagement" -> context.deserialize<Toplink.Notification.Resource?>(json, Toplink.ProjectEngagement::class.java)
                    "Community" -> context.deserialize<Toplink.Notification.Resource?>(json, Toplink.Community::class.java)
                    "Point" -> context.deserialize<Toplink.Notification.Resource?>(json, Toplink.Discussion::class.java)
                    "User" -> context.deserialize<Toplink.Notification.Resource?>(json, Toplink.Member::class.java)
                    "Event" -> context.deserialize<Toplink.Notification.Resource?>(json, Toplink.Event::class.java)
                    "Session" -> context.deserialize<Toplink.Notification.Resource?>(json, Toplink.Session::class.java)
                    else -> if (element.asString.contains("Bilateral")) context.deserialize<Toplink.Notification.Resource?>(json, Toplink.BilateralSession::class.java) else null

                }
            } else if (jsonObject.has("type")) {
                // This lowercase scheme is the only path to Project and Topic. Any other value,
                // such as "session", gives null.
                val element = jsonObject.get("type").takeUnless { it.isJsonNull } ?: return null
                return when (element.asString) {
                    "community" -> context.deserialize<Toplink.Notification.Resource?>(json, Toplink.Community::class.java)
                    "project" -> context.deserialize<Toplink.Notification.Resource?>(json, Toplink.Project::class.java)
                    "event" -> context.deserialize<Toplink.Notification.Resource?>(json, Toplink.Event::class.java)
                    "topic" -> context.deserialize<Toplink.Notification.Resource?>(json, Toplink.Topic::class.java)
                    else -> null
                }
            } else
                return null
        }
    }
}
