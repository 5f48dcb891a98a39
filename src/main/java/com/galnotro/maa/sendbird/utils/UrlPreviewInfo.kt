package com.galnotro.maa.sendbird.utils

import org.json.JSONException
import org.json.JSONObject

/**
 * The link preview carried as JSON in the data of a "url_preview" message.
 */
class UrlPreviewInfo @Throws(JSONException::class) constructor(jsonString: String?) {
    val url: String
    val siteName: String
    val title: String
    val description: String
    val imageUrl: String

    init {
        val json = JSONObject(jsonString ?: throw JSONException("No preview data"))
        url = json.getString("url")
        siteName = json.optString("site_name")
        title = json.optString("title")
        description = json.optString("description")
        imageUrl = json.optString("image")
    }
}
