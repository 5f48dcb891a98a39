package com.galnotro.maa.connection

import android.net.Uri

import com.galnotro.maa.data.User
import com.galnotro.maa.data.parsers.Parser

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

open class EventsConnectionManager : BaseConnectionManager() {

    companion object {
        // Endpoints are chosen by the build environment
        internal val fwsUrl: String
                = when ("PROD") {
            "PROD" -> "https://api.sample-org.example"
            else -> "https://api-qa.sample-org.example"
        }

        val toplinkUrl: String
                = when ("PROD") {
            "PROD" -> "https://portal.sample-org.example"
            else -> "https://portal-qa.sample-org.example"
        }

        @JvmStatic
        external fun getNativeProdClientId(): String

        @JvmStatic
        external fun getNativeProdClientSecret(): String

        @JvmStatic
        external fun getNativeStagingClientId(): String

        @JvmStatic
        external fun getNativeStagingClientSecret(): String

        @JvmStatic
        external fun getNativeQAClientId(): String

        @JvmStatic
        external fun getNativeQAClientSecret(): String
    }


    override fun <T: Any> execute(url: String,
                         method: String,
                         requestBody: RequestBody?,
                         parser: Parser<T>?,
                         linkHeaderCallback: LinkHeaderCallback?,
                         headers: HashMap<String, String>?): T? {
        // With no signed-in user or no access token, no request is made and null is returned.
        val user = User.current ?: return null

        val accessToken = user.accessToken ?: return null

        // A map passed in by the caller is changed in place, so it keeps the Authorization header
        // after the call.
        val mutableHeaders = headers ?: HashMap()
        mutableHeaders["Authorization"] = "Bearer $accessToken"

        return super.execute(url, method, requestBody, parser, linkHeaderCallback, mutableHeaders) as T?
    }

    internal fun postImage(url: String, photoUri: Uri) {
        // If rotate gives null, nothing is posted.
        rotate(photoUri)?.let {
            MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart( "image", "image",
                                      RequestBody.create(MediaType.parse("image/jpeg"), it.toByteArray()) )
                    .build()
        } ?.let {
            post(url, it)
        }
    }
}
