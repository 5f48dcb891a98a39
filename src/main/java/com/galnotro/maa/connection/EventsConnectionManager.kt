package com.galnotro.maa.connection

import android.net.Uri

import com.galnotro.maa.data.User
import com.galnotro.maa.data.parsers.Parser

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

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

        /**
         * The help center pages on the portal. A document link that contains this gets the
         * member's login token.
         */
        val kSalesforceHelpCenterUrlString = "$toplinkUrl/helpcenter"

        /**
         * The help center, opened through the sign-in server's single sign-on redirect.
         */
        val HELPCENTER_SSO = "$fwsUrl/authentication/v1/sso/sso_redirect?ssoRedirectionUrl=$kSalesforceHelpCenterUrlString"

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


    override fun <T> execute(url: String,
                         method: String,
                         requestBody: RequestBody?,
                         parser: Parser<T?>?,
                         linkHeaderCallback: LinkHeaderCallback?,
                         headers: HashMap<String, String>?,
                         token: String?): T? {
        // A map passed in by the caller is changed in place, so it keeps the Authorization header
        // after the call. With no signed-in user or no access token, the request goes without it.
        val mutableHeaders = headers ?: HashMap()
        User.current?.accessToken?.let { mutableHeaders["Authorization"] = "Bearer $it" }

        return super.execute(url, method, requestBody, parser, linkHeaderCallback, mutableHeaders, token)
    }

    internal fun postImage(url: String, photoUri: Uri) {
        // If rotate gives null, nothing is posted.
        rotate(photoUri)?.let {
            MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart( "image", "image",
                                      it.toByteArray().toRequestBody("image/jpeg".toMediaTypeOrNull()) )
                    .build()
        } ?.let {
            post<Unit>(url, it)
        }
    }
}
