/*
 * Sends requests to the portal services with portal headers, turns portal web links into in-app
 * detail screens, and trades a single-sign-on token for a portal access token. execute wraps each
 * base-class request with the current user's portal token and a decoded API key, and sends nothing
 * for the guest user. getAccessToken stores the token it receives on the current user, where
 * execute reads it on later requests. The companion holds the API key lookup, the link host and
 * the content endpoints, each picked by the fixed selector "PROD".
 */
package com.galnotro.maa.connection

import android.net.Uri
import android.util.Base64

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.galnotro.maa.common.Utils
import com.galnotro.maa.common.displayAlertNoAccessForDigitalMembers
import com.galnotro.maa.data.User
import com.galnotro.maa.data.parsers.Parser
import com.galnotro.maa.data.toplink.Toplink
import com.galnotro.maa.ui.MainActivity
import com.galnotro.maa.ui.fragments.events.SessionDetailFragment
import com.galnotro.maa.ui.fragments.toplink.CommunityDetailsFragment
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment
import com.galnotro.maa.ui.fragments.toplink.ProjectDetailsFragmentNew
import com.galnotro.maa.ui.fragments.toplink.TopicDetailsFragment

import java.io.InputStreamReader

import okhttp3.RequestBody

open class ToplinkConnectionManager : BaseConnectionManager() {
    companion object {

        @JvmStatic
        private external fun getNativePRODXApiKey(): String

        @JvmStatic
        private external fun getNativeStagingXApiKey(): String

        @JvmStatic
        private external fun getNativeQAXApiKey(): String

        // The native key is stored Base64-encoded
        protected val xApiKey: String
            get() {
                // The selector is the literal "PROD", so the production native key is the one
                // read.
                val xApiKey = when ("PROD") {
                    "PROD" -> getNativePRODXApiKey()
                    else -> getNativeQAXApiKey()
                }
                        .let {
                            // The native value is Base64 text; DEFAULT flags decode it, and the
                            // bytes are read as UTF-8.
                            Base64.decode(it, Base64.DEFAULT)
                        }
                        .toString(Charsets.UTF_8)

                return xApiKey
            }

        /**
         * Links are only routed when their host equals this, ignoring case.
         */
        val navigationHost: String
            get() {
                return when ("PROD") {
                    "PROD" -> "portal.sample-org.example"
                    else -> "portal-qa.sample-org.example"
                }
            }

        /**
         * Returns true when the link was handled in the app, including when an access alert was
         * shown instead of a screen, and false when the caller should treat the URL another way.
         */
        @JvmStatic
        fun parseNavigationUrl(activity: MainActivity, url: Uri): Boolean {
            // A URL with no host compares as unequal, so it falls through to false.
            if (navigationHost.equals(url.host, true)) {
                url.pathSegments ?.let {
                    try {
                        // Missing segments throw out-of-range errors that the catch below turns
                        // into false. For example, "/sessions" alone fails on it[1], and an empty
                        // path fails on it[0].
                        when (it[0]) {
                            "sessions" -> {
                                activity.showDetail(SessionDetailFragment.newInstance(it[1], null, null), false)
                                return true
                            }

                            "communities" -> {
                                // Digital members get an alert instead of the community screen,
                                // but the link still counts as handled.
                                if (Toplink.UserDigitalMemberPermission.isDigitalMember()) {
                                    displayAlertNoAccessForDigitalMembers(activity, "Community")
                                } else {
                                    activity.showDetail(CommunityDetailsFragment.newInstance(it[1], null, null, null), false)
                                }
                                return true
                            }

                            "initiatives" -> {
                                // Only "/initiatives/explore/{id}" opens a project; any other
                                // second segment leaves the when and returns false.
                                if (it[1].equals("explore", true)) {
                                    if (Toplink.UserDigitalMemberPermission.isDigitalMember()) {
                                        displayAlertNoAccessForDigitalMembers(
                                            activity,
                                            "Initiatives"
                                        )
                                    } else {
                                        activity.showDetail(
                                            ProjectDetailsFragmentNew.newInstance(
                                                it[2],
                                                null,
                                                null,
                                                null
                                            ), false
                                        )
                                    }
                                    return true
                                }
                            }

                            "events" -> {
                                // The fourth segment is passed on when present, so
                                // "/events/42/a/b" opens event "42" with "b"; "/events/42" passes
                                // null.
                                activity.showDetail(EventDetailsFragment.newInstance(it[1], null,  null, if (it.size > 3) it[3] else null), false)
                                return true
                            }

                            "knowledge" -> {
                                // Only "/knowledge/insight/{id}" opens a topic, with true as the
                                // last argument; other knowledge paths return false.
                                if (it[1].equals("insight", true)) {
                                    activity.showDetail(TopicDetailsFragment.newInstance(it[2], null, null, true), false)
                                    return true
                                }
                            }
                        }

                    } catch (e: Exception) {
                        // The error is only logged, and the method then returns false.
                        Utils.printStackTrace(e)
                    }
                }
            }

            return false
        }


        /**
         * Each of these getters builds a new Url on every access from the production address the
         * selector picks.
         */
        internal val ciUrl
                get() = when ("PROD") {
                        "PROD" -> "https://content.sample-content.example/v1"
                        else -> "https://content-qa.sample-content.example/v1"
                    }
                    .let {
                        BaseConnectionManager.Url.from(it)
                    }

        internal val classifierCiUrl
                get() = when ("PROD") {
                        "PROD" -> "https://classifier.sample-content.example/v1/knowledge"
                        else -> "https://classifier-qa.sample-content.example/v1/knowledge"
                    }
                    .let {
                        BaseConnectionManager.Url.from(it)
                    }

        internal val toplinkCiqUrl
                get() = when ("PROD") {
                        "PROD" -> "https://portal.sample-org.example/ciq/v1/"
                        else -> "https://portal-qa.sample-org.example/ciq/v1/"
                    }
                    .let {
                        BaseConnectionManager.Url.from(it)
                    }

    }

    /**
     * The guest user gets null with no request sent. A null current user does not equal "guest",
     * so the request still goes out.
     */
    override fun <T> execute(url: String, method: String, requestBody: RequestBody?, parser: Parser<T?>?, linkHeaderCallback: LinkHeaderCallback?, headers: HashMap<String, String>?, token: String?): T? {
        if (User.current ?.id != "guest") {
            // When the caller passes a map, the headers are added to that same map, so the caller
            // sees them after the call.
            return super.execute(url, method, requestBody, parser, linkHeaderCallback, (headers ?: hashMapOf()).apply {

                // The portal token is the one getAccessToken stored on the current user.
                this.put("X-Authorization", "Bearer ${User.current?.toplinkAccessToken}")

                // The key is decoded again on every request.
                put("x-api-key", xApiKey)
            }, token)
        }
        return null
    }

    /**
     * Runs only when a single-sign-on token is available. It calls the content service's "sso"
     * path with that token as an encoded query parameter and stores the returned "access_token" on
     * the current user.
     */
    fun getAccessToken() {
        val ssoToken = EventsServiceManager.instance.getSingleSignOnToken()
        if (ssoToken != null) {
            get(ciUrl.addPath("sso").addEncodedQueryParameter("token", ssoToken).toString(), {
                // The response is parsed as a JSON object; a missing or non-string "access_token"
                // leaves the stored token unchanged.
                Gson().fromJson(InputStreamReader(it), JsonObject::class.java)
                ?.get("access_token") ?.asString?.let {
                    // With no current user, the new token is dropped; otherwise it is saved so
                    // later requests and restarts can use it.
                    User.current ?.let { user ->
                        user.toplinkAccessToken = it
                        user.saveCurrent()
                    }
                }
            })
        }
    }
}
