/*
 * Builds session-search URLs for the current event, fetches them through the inherited get, and
 * decodes each response into a Result. Each decode uses a Gson whose ToplinkSearchDeserializer
 * turns every search hit into a Toplink.Search.Object. Every method first loads CurrentEvent and
 * returns null if the event or its id is missing. Most queries send a timezone: the event's own,
 * or the device's default when the event format is "Virtual". Paging uses the from and size query
 * parameters, and optional filters are appended as extra key=value pairs.
 */
package com.galnotro.maa.connection

import android.net.Uri
import com.google.gson.GsonBuilder
import com.galnotro.maa.common.ConnectionException
import com.galnotro.maa.data.CurrentEvent
import com.galnotro.maa.data.parsers.ToplinkSearchParser
import com.galnotro.maa.data.toplink.Toplink
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.TimeZone

object Programme : EventsConnectionManager() {
    class Object {
        var doc_count: Int? = null
        var key: String? = null
    }

    class Result {
        /**
         * Filter groups keyed by name, each an array of string maps, exactly as Gson finds them in
         * the response.
         */
        var filters: HashMap<String, Array<HashMap<String, String>>>? = null
        var data: Array<Toplink.Search.Object>? = null
    }

    @Throws(ConnectionException::class, UnsupportedEncodingException::class)
    fun getProgramme(filters: HashMap<String, String>?, size: Int? = 0): Result? {
        val settings = CurrentEvent.load() ?: return null
        val id = settings.id ?: return null
        // Virtual events are shown in the device's timezone
        val escapedTimezone = Uri.encode(if (settings.format != "Virtual") settings.timezone else TimeZone.getDefault().id)
        var url = "$fwsUrl/search/v1/search/events/$id?objectType=session&from=0&size=$size&timezone=$escapedTimezone"
        // Keys go in as they are, while values are form-encoded, so {"track": "A B&C"} appends
        // "&track=A+B%26C".
        filters?.map { "${it.key}=" + URLEncoder.encode("${it.value}", "utf-8") }?.joinToString("&")?.let { url += "&" + it }
        // A new Gson with the custom adapter is built for each call, so no parser state is shared
        // between requests.
        return get(url, { GsonBuilder().registerTypeAdapter(Toplink.Search.Object::class.java, ToplinkSearchParser.ToplinkSearchDeserializer()).create().fromJson(InputStreamReader(it), Result::class.java) }, {})
    }

    fun getSessionsForDate(date: String, from: Int, size: Int, filters: HashMap<String, String>?): Result? {
        val settings = CurrentEvent.load() ?: return null
        val id = settings.id ?: return null
        val escapedTimezone = Uri.encode(if (settings.format != "Virtual") settings.timezone else TimeZone.getDefault().id)
        // Same as getProgramme, but with a form-encoded date filter and a caller-chosen offset.
        var url = "$fwsUrl/search/v1/search/events/$id?date=${URLEncoder.encode(date, "utf-8")}&objectType=session&from=$from&size=$size&timezone=$escapedTimezone"
        filters?.map { "${it.key}=" + URLEncoder.encode("${it.value}", "utf-8") }?.joinToString("&")?.let { url += "&" + it }
        return get(url, { GsonBuilder().registerTypeAdapter(Toplink.Search.Object::class.java, ToplinkSearchParser.ToplinkSearchDeserializer()).create().fromJson(InputStreamReader(it), Result::class.java) }, {})
    }

    fun getRoomSessions(room: String, from: Int, size: Int): Result? {
        val settings = CurrentEvent.load() ?: return null
        val id = settings.id ?: return null
        val escapedTimezone = Uri.encode(if (settings.format != "Virtual") settings.timezone else TimeZone.getDefault().id)
        // room is percent-encoded with Uri.encode before going into the query.
        val url = "$fwsUrl/search/v1/search/events/$id?locations=${Uri.encode(room)}&objectType=session&from=$from&size=$size&timezone=$escapedTimezone"
        return get(url, { GsonBuilder().registerTypeAdapter(Toplink.Search.Object::class.java, ToplinkSearchParser.ToplinkSearchDeserializer()).create().fromJson(InputStreamReader(it), Result::class.java) })
    }

    @Throws(ConnectionException::class)
    fun getLiveSessions(): Result? {
        val settings = CurrentEvent.load() ?: return null
        val id = settings.id ?: return null
        // Unlike the other queries, this one sends no timezone, from or size parameters.
        val url = "$fwsUrl/search/v1/search/events/$id?objectType=session&live=true"
        return get(url, { GsonBuilder().registerTypeAdapter(Toplink.Search.Object::class.java, ToplinkSearchParser.ToplinkSearchDeserializer()).create().fromJson(InputStreamReader(it), Result::class.java) })
    }

    fun getRelatedSessions(memberId: String, type: String, from: Int): Result? {
        val settings = CurrentEvent.load() ?: return null
        val id = settings.id ?: return null
        val escapedTimezone = Uri.encode(if (settings.format != "Virtual") settings.timezone else TimeZone.getDefault().id)
        // type is the raw parameter name and memberId is its value, neither encoded, so type "x"
        // and memberId "42" add "&x=42". The page size is fixed at 20.
        val url = "$fwsUrl/search/v1/search/events/$id?objectType=session&from=$from&size=20&timezone=$escapedTimezone&$type=$memberId&displayFilters=false"
        return get(url, { GsonBuilder().registerTypeAdapter(Toplink.Search.Object::class.java, ToplinkSearchParser.ToplinkSearchDeserializer()).create().fromJson(InputStreamReader(it), Result::class.java) })
    }
}
